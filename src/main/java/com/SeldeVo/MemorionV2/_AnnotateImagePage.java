/*
 * Provides the editor screen for three kinds of content, chosen by the imageType extra: annotated
 * images, occlusion cards and mind maps. All three are edited through one AnnotateImage model,
 * which is built from the intent text and rebuilt to text on save. onCreate wires the inflated
 * title bar and bottom bar stubs and shows the buttons for the page type. onTouch turns the codes
 * from Tools.onTouch into drags, pinches, selections and new items, and onClick and onLongClick
 * run button commands. Any step that needs an answer sets mComCode and mComStage and opens an
 * Alerts dialog with this activity as listener; onDismiss then dispatches on those two fields, and
 * chains further steps by changing them and calling itself with a null dialog. After each change,
 * updateImageView redraws the image, and updateButtonVisibility and updateBubbleGroup refresh the
 * tools and the hint bubble.
 */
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
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import java.util.ArrayList;
import android.content.Context;
import android.os.Build;
import java.io.File;

/**
 * Implements the click, long-click, dismiss and touch listener interfaces itself, so every widget
 * and every Alerts dialog on the page reports back to this one object, and the command state in
 * mComCode and mComStage is shared between all of them.
 */
public class _AnnotateImagePage extends MemoActivity implements
    View.OnClickListener,
    View.OnLongClickListener,
    DialogInterface.OnDismissListener,
    View.OnTouchListener
{
    /**
     * Per page type flag, indexed by mImageType, that keeps the hint bubble hidden. It is static
     * and created lazily by updateBubbleGroup from the persistent initial context help flags 134,
     * 135 and 136. Case 400 sets an entry, and the touch handlers clear it again when the user
     * asks for the hints back.
     */
    private static boolean[] sHideQuickStart;
    /**
     * Static per page type count of automatic hint updates. updateBubbleGroup raises it while
     * items are selected or selectable, resets it while fewer than three items exist, and hides
     * the automatic hint once it reaches 10, 10 or 20 for types 0, 1 and 2. Because it is static,
     * the counts carry over between openings of this page in one process.
     */
    static int[] sUpdates = new int[]{0, 0, 0};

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

  /**
   * Bottom bar buttons taken from the inflated functions stub. onCreate hides some of them per
   * page type, and updateButtonVisibility enables, highlights or temporarily hides them according
   * to the selection and the number of items.
   */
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

  /**
   * Inflated title bar and bottom functions bar. The functions bar is passed to
   * Alerts.prepareDialogPosition for the tool dialogs. It is switched to GONE for mind maps with
   * at most two base items and while an image page has no background image.
   */
  private ViewGroup
      mTitlebar,
      mFunctionsGroup;

    // annotation page specific variables
    private AnnotateImage mAnnotateImage;
	// UI elements
	private ImageButton mImageView;

  /**
   * Dismiss listener handed to the Alerts dialogs. onCreate sets it to this activity, so every
   * dialog result ends in onDismiss and is routed by the pending mComCode.
   */
  private DialogInterface.OnDismissListener mOnDismissListener;


  /**
   * Text being edited, as handed in by the intent or the saved state. onCreate prefixes a bare
   * image file name with -im: before building the model, and case 36 refreshes this field from
   * rebuildInit after a background image is picked.
   */
  private String mText = "";

  // keep track of original text when opening edit page
  private String mOrgText = "";

  /**
   * Directory handed in with the intent. AnnotateImage receives it, the image file selector starts
   * in it, and an image picked from this same directory is stored by name alone.
   */
  private String mPath = "";

  /**
   * Also picks the title, the visible buttons, the help texts and the hints, and indexes the
   * static sUpdates and sHideQuickStart arrays, so it has to stay within 0..2.
   */
  private int mImageType = 0; // 0: annotate images; 1: occlusion cards, 2: mind map memo

    /**
     * Command whose result is pending; onDismiss switches on it. It must be set before the dialog
     * that reports to onDismiss is opened, because onDismiss reads only this field and mComStage
     * to decide what a result means.
     */
    private int mComCode;
  /**
   * Step within the pending command. For multi-step commands onDismiss advances it and opens the
   * next dialog; for example, the cloze command goes from stage 10 to 12 and, with more than ten
   * clozes, on to 13.
   */
  private int mComStage;
  /**
   * Marker put in front of the text copied to the clipboard when the page cannot return its text.
   * onCreate offers recovery when the intent's clipboard extra starts with this marker followed by
   * the digit of this page's type.
   */
  private final String RECOVER_START = "ReCoverStart";
  private final int MIN_ITEMS_TO_ZOOM = 6;

  /**
   * Cloze instruction handed back on save. The cloze dialog in case 302 sets operation 1 with the
   * chosen index on its positive button, and operation 3 with index -1 on its neutral button. Case
   * 141 forces operation 1 at index 0 when mClozesHaveChanged, and otherwise leaves 0 when nothing
   * was chosen.
   */
  private int mAutoClozeOperation = 0, mAutoClozeIdx = -1;
  /**
   * Limits the order toast. A toast is shown on each switch until the first time order is switched
   * off; after that this flag stays true and no further order toasts appear.
   */
  private Boolean mOrderToastShown = false;

  /**
   * Zoom slider positions in 0..1. ZoomRunnable moves mCurrZoomPos towards mTargetZoomPos.
   * mFirstTargetZoomPos, when not -1, is the position the slider is set to once the animation that
   * starts a new zoom range ends.
   */
  private float mTargetZoomPos = 0, mFirstTargetZoomPos = -1, mCurrZoomPos = 0;


  /**
   * Annotation kind chosen in the Add Annotation dialog, or -1 when none is pending. It indexes
   * AnnotateImage.ANNOTATION_ICON_IDS for the add button and decides how a touch in the image
   * creates the next annotation. resetAddButton returns it to -1, and it survives recreation
   * through the saved state.
   */
  private int mAddAnnotationType = -1;

  /**
   * Guards for one gesture, cleared in the gesture-start branch of onTouch. mMultiSelectProcessed
   * stops one gesture from toggling the multi-selection twice. mCloneProcessed is set when the
   * start of the gesture already created a clone.
   */
  private boolean mMultiSelectProcessed = false, mCloneProcessed = false;

  /**
   * While true, onClick, onLongClick and onTouch show help for the touched control instead of
   * acting; only the more menu button still opens its menu on click.
   */
  private boolean mEnableContextHelp = false;
  /**
   * True when the page opened on blank text. The first time the hint is chosen for a single-item
   * mind map, it asks for a root item instead of a selection, and the flag is then cleared.
   */
  private boolean mHasEmptyAnnotationStartUp = false;

  // navigation help, blinking help panel
  private Handler mHandler = new Handler();
  /**
   * Makes mUpdateTimeTask blink the hint bubble and frame the image. Every call to
   * updateBubbleGroup and clearBlinking clears it; the add annotation and label edit results set
   * it again.
   */
  private boolean mBlinkHelpPanel = false;

  /**
   * Common font size tracked during a pinch with nothing selected. The first pinch event of a
   * gesture copies the model's size, each later event multiplies it by the incremental scale
   * factor, and the result is clamped before being applied.
   */
  private float mPinchFontSizeSc = 1;

  /**
   * True when an image page opened on a bare image file name. onResume then shows the image-set
   * hint instead of the automatic one and clears the flag, so this happens on the first resume
   * only.
   */
  boolean mHasPresetImage = false;


  /**
   * Set when a cloze command changed the number of clozes. On save, case 141 then forces cloze
   * operation 1 from index 0. The flag is part of the saved instance state.
   */
  private boolean mClozesHaveChanged = false;

  /**
   * Intent flag that allows clozes. Without it the cloze button stays hidden, except while context
   * help mode is on.
   */
  private boolean mIsClozeable = false;

  /**
   * Mind map layout picked in the layout dialog. Values above 2 make every full redraw in
   * updateImageView reapply the layout; case 444 applies smaller values once.
   */
  private int mLayoutType = 0;
  /**
   * Toggled by the zoom selection buttons, which pick setZoom 4 or 0, and by case 445.
   */
  private boolean mIsZoomedOut = false;
  /**
   * Interpolation table from getZoomRange; rows 0, 1 and 2 hold font sizes, first-item X and
   * first-item Y. It is null outside a slider gesture, which tells the slider tap handler to start
   * a new range. The gesture-start and move branches for the image view clear it.
   */
  private float[][] mZoomRange = null;


  /**
   * True from the first pinch or multi-finger move of a gesture until the next gesture starts. The
   * first such event seeds mPinchFontSizeSc and saves one undo step for the whole pinch.
   */
  private boolean mHasPinchGesture = false;
  /**
   * Time between the last two gestures that began directly on an item. A second tap within 500 ms
   * on a reselected item opens the label editor, and the large start value keeps the first tap
   * from counting as a double tap.
   */
  private long mTapInterval = 10000, mLastTapTime = 0;
  /**
   * Milliseconds a finger must stay down before the drag magnifier appears. The fade-in in onTouch
   * also takes this long, and hideZooms clears the magnifier after the same delay.
   */
  private long DELAY_TO_ZOOM = 300;
  /**
   * On a mind map, while this is set, moves in the gesture pan the whole map instead of moving the
   * item.
   */
  private boolean mIsFirstTouchDownOnItem = false; // first touch is on annotate item


  /**
   * Whether the drag magnifier is on. Each move decides it from the hold time, and both gesture
   * start and hideZooms turn it off.
   */
  private boolean mZoomIsVisible = false;

  /**
   * Item positions read with getPositions() on each drag move. At the end of the gesture they are
   * passed back to getPositions(int[]), and gesture start clears them.
   */
  private int[] mLastPosSc = null;

  /**
   * Start time of the last zoom step, used to space the ZoomRunnable steps about 20 ms apart.
   */
  long mLastRunnableStart = 0;


  /**
   * The single pending zoom step. startRunnableDelayed removes it before posting a replacement, so
   * at most one zoom animation runs at a time.
   */
  private Runnable mRunnable = null;

  private final float ZOOM_STEPS_SIZE = .1f;

  // applies the line properties chosen in the dialog to the current item
  public Runnable runnablePropsPerItem = new Runnable() {
    @Override
    public void run() {
      // Each of the first five Alerts.sCheckedResults flags guards one property. The matching
      // Alerts.sIntResults entry indexes a resource value array, and the first character of that
      // value is stored as the property code. Entry 5 is the line parameter itself. Line width and
      // border width both index the border width values.
      AnnotateImage image = mAnnotateImage;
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
      if (Alerts.sCheckedResults[5])
        image.setThisLineParam(Alerts.sIntResults[5]);
      updateImageView();
    }
  };

  // applies the line properties chosen in the dialog as common defaults
  public Runnable runnablePropsCommon = new Runnable() {
    @Override
    public void run() {
      // Writes the same dialog choices as common defaults. Unlike the per-item runnable it has no
      // line parameter, so flag 5 is not read.
      AnnotateImage image = mAnnotateImage;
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
  /**
   * Indexes of the more menu entries, in the order of the more_items_annotate_map resource and of
   * mMtViewIds.
   */
  private final int MT_STYLE = 0,
      MT_LAYOUT = 1,
      MT_WIDTH = 2,
      MT_WIDTH2 = 3,
      MT_DAY_NIGHT = 4,
      MT_CROP = 5,
      MT_VM_BOTH = 6,
      MT_VM_ANSWER = 7,
      MT_MANAGE_COMMONS = 8;
  /**
   * Click id for each entry of the more menu resource, rebuilt each time the menu opens.
   * comMoreMenu finds the chosen entry by its text and replays the id at the same index through
   * onClick.
   */
  private int[] mMtViewIds = null;

  // blinking accent on the control the user should use next
  private Handler mAccentHandler = new Handler();
  /**
   * Blink phase. A run with the flag false shows the plain look, and the next run follows after
   * 1000 ms; a run with it true shows the accent, which lasts 300 ms.
   */
  private boolean mAccentToggle = false;

  /**
   * Blink loop that highlights what the user should do next, checked in this order: the add image
   * button while pages of types 0 and 1 have no image, the add button while there are no items,
   * and then, with mBlinkHelpPanel, the hint bubble and a framed copy of the image. It reposts
   * itself after each run and stops only through removeCallbacks, as called by clearBlinking and
   * updateBubbleGroup.
   */
  private Runnable mUpdateTimeTask = new Runnable() {
    @Override
    public void run() {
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
              // The framed copy is made once and kept in mCurrResultAccentBitmap; later accent
              // phases reuse it while that field is set.
              if (image.mCurrResultAccentBitmap == null) {
                // frame the image area on a copy of the current result
                image.mCurrResultAccentBitmap = mAnnotateImage.mCurrResultBitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(image.mCurrResultAccentBitmap);
                Paint paint = new Paint();
                // Half-transparent grey, 5 dp wide scaled by dip, stroked around the image
                // rectangle imX..imX2 by imY..imY2 in view pixels.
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
      mAccentHandler.postDelayed(this, mAccentToggle ? 1000 : 300);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.annotate_image_page);

    mOnDismissListener = this;

    Tools.isLargeScreenWidth(mActivity);

    // Loads the settings when they have not been read yet, because later code here reads Settings
    // fields such as the default annotation and expert mode.
    if (Settings.mSdPath == null)
      Settings.readSettingsFromContext(this);

    Intent i = getIntent();

    mImageType = i.getIntExtra("imageType", 0);

    // Text and path come from the intent first. On recreation the saved state replaces them,
    // together with the undo and redo lists, the pending annotation kind and the cloze change
    // flag.
    mText = getIntent().getStringExtra("text");

    mPath = getIntent().getStringExtra("path");

    mIsClozeable = getIntent().getBooleanExtra("isClozeable", false);

    String undoList = "";
    String redoList = "";
    if (savedInstanceState != null){
      mText = savedInstanceState.getString("text", "");
      mPath = savedInstanceState.getString("path", "");
      undoList = savedInstanceState.getString("undoList", "");
      redoList = savedInstanceState.getString("redoList", "");
      mAddAnnotationType = savedInstanceState.getInt("addAnnotationType", -1);
      mClozesHaveChanged = savedInstanceState.getBoolean("clozesHaveChanged", false);
    }

    // getStringExtra gives null when the caller passed no text; null is treated as a new, empty
    // item.
    if (mText == null) // new
      mText = "";
    mOrgText = mText;
    // Blank original text marks a new item, which updateBubbleGroup uses for its first mind map
    // hint.
    mHasEmptyAnnotationStartUp = "".equals(mOrgText.trim());
    // On pages of types 0 and 1, text that is only an image file name is taken as a preset
    // background image.
    if ((mImageType == 0 || mImageType == 1) && Tools.isImageFileName(mText.trim())){
      mHasPresetImage = true;
    }

    // Adds the -im: prefix before the model is built, unless the text already has it; for example,
    // photo.png becomes -im:photo.png.
    if (mHasPresetImage && !mText.startsWith("-im:")){
      mText = "-im:" + mText.trim();
    }


    mAnnotateImage = new AnnotateImage(this, mText, mPath,
        Tools.sDm.density, mImageType
    );

    // Undo and redo lists are restored only after the model exists, since they are stored on it;
    // empty strings mean nothing was saved.
    if (!"".equals(undoList)){
      mAnnotateImage.restoreUndoList(undoList);
    }

    if (!"".equals(redoList)){
      mAnnotateImage.restoreRedoList(redoList);
    }

    if (savedInstanceState != null){
      mAnnotateImage.mOrderEnabled = savedInstanceState.getBoolean("orderEnabled", false);
    }

    // The default annotation kind comes from the settings; case 434 stage 10 changes both the
    // model and the setting.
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

    titleView.setText(mImageType == 0 ? "Annotation Edit" :
      (mImageType == 1 ? "Occlusion Edit" : "MindMap Edit"));

    // Undo, redo, add image and day/night come from a second stub inside the title bar. Undo and
    // day/night are shown at once and add image only on pages of types 0 and 1; redo is left to
    // updateButtonVisibility.
    ViewGroup extraGroup = (ViewGroup) ((ViewStub)mTitlebar.findViewById(R.id.titlebar_extra_stub)).inflate();
    mUndoButton = (ImageButton)extraGroup.findViewById(R.id.undo_button);
    mUndoButton.setVisibility(View.VISIBLE);
    mRedoButton = (ImageButton)extraGroup.findViewById(R.id.redo_button);
    mAddImageButton = (ImageButton)extraGroup.findViewById(R.id.add_image_button);
    if (mImageType == 0 || mImageType == 1)
      mAddImageButton.setVisibility(View.VISIBLE);
    mDayNightButton = (ImageButton)extraGroup.findViewById(R.id.day_night_button);
    mDayNightButton.setVisibility(View.VISIBLE);
    mDayNightButton.setImageResource( R.drawable.ic_button_day);

    mMoreMenuButton = (ImageButton)mTitlebar.findViewById(R.id.more_menu_button);

    mZoomSelectionButton = (ImageButton)findViewById(R.id.zoom_selection_right_button);

    // The zoom slider button takes raw touches rather than clicks, because onTouch reads the
    // finger position along it.
    mZoomSelectionButton.setOnTouchListener(this);

    // The title image gets both listeners. A click offers to save and leave; a long click returns
    // the text without asking.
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

    // After recreation with a pending annotation kind, the add button shows that kind's icon and
    // its highlight again.
    if (mAddAnnotationType != -1){
      mAddButton.setCompoundDrawablesWithIntrinsicBounds(0, AnnotateImage.ANNOTATION_ICON_IDS[mAddAnnotationType],0,0);
      mAddButton.setBackgroundResource(Tools.sButtonColorId);
    }

    // Only the annotate page has the long-click default annotation dialog on the add button.
    if (mImageType == 0) {
      mAddButton.setOnLongClickListener(this);
    }

    // The clone button starts hidden on every page type; copies are still made through touch modes
    // 10 and 11 and by replaying the clone id through onClick.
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

      if (Settings.isExpertMode){
        mClozeButton.setOnLongClickListener(this);
      }
    }

    else if (mImageType == 2){
      // turn off add button
      mAddButton.setVisibility(View.GONE);

      Tools.setZoomSelectIcon(mZoomSelectionButton, 0, mAnnotateImage.nightMode);
      mVisibilityModeButton.setVisibility(View.GONE);

      if (Settings.isExpertMode){
        mClozeButton.setOnLongClickListener(this);
      }
    }

    // The cloze button needs the caller's permission. Outside expert mode, the original text must
    // also already contain "[c1::".
    if (!mIsClozeable || (Settings.notExpertMode && !mOrgText.contains("[c1::")))
      mClozeButton.setVisibility(View.GONE);

    updateButtonVisibility();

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
       // Recovery is offered only when the clipboard extra starts with ReCoverStart followed by
       // this page's type digit, for example ReCoverStart1 on an occlusion page. Case 446 handles
       // the answer and parses the text after the first newline.
       if (ClipBoard != null && ClipBoard.startsWith(RECOVER_START) && ClipBoard.charAt(RECOVER_START.length()) == (mImageType + '0')){
         mComCode = 446;
         Alerts.threeButtons(this, this, R.string.annotate_recover, R.string.recover_button,
           R.string.empty_button,
           R.string.cancel_button);
       }

  }

  /**
   * Refreshes buttons and hints whenever the page comes forward. The preset image hint appears on
   * the first resume only, because the flag is cleared afterwards.
   */
  @Override
  public void onResume() {
    super.onResume();

    updateButtonVisibility();

    if (mHasPresetImage) {

      updateBubbleGroup(true, mImageType == 0 ?
        R.string.hint_add_image_to_annotate_w_image_set :
          R.string.hint_add_image_to_occlude_w_image_set);
    } else {
      updateBubbleGroup(true);
    }

    mHasPresetImage = false;
  }

   /**
    * Stops the blink loop while the page is not in front.
    */
   @Override
   public void onPause() {
      super.onPause();

     clearBlinking();
   }

  /**
   * Saves the rebuilt text rather than mText, so recreation starts from the current edits; the
   * other keys match those read back in onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {

    outState.putString("text", mAnnotateImage.rebuildInit());

    outState.putString("path", mPath);

    outState.putString("undoList", mAnnotateImage.getUndoListString());

    outState.putString("redoList", mAnnotateImage.getRedoListString());

    outState.putInt("addAnnotationType", mAddAnnotationType);

    outState.putBoolean("orderEnabled", mAnnotateImage.mOrderEnabled);

    outState.putBoolean("clozesHaveChanged", mClozesHaveChanged);

    super.onSaveInstanceState(outState);
  }

   /**
    * Back goes through the same path as tapping the title image, so changed text always leads to
    * the save prompt or the recovery notice. The 600 ms click guard of onClick applies here as
    * well.
    */
   @Override
   public void onBackPressed() {

     onClick(R.id.title_image);
   }

  /**************************************************************************************************
   * event handling
   */
  @Override
  public void onClick(View v) {

    // Logs the view and forwards to the id-based handler, which other code also calls directly to
    // replay button actions.
    Tools.logProg("_AnnotateImagePage.onClick", this, v);

    int vId = v.getId();

    onClick(vId);
  }

	/**
	 * Central command handler keyed by view id. Most cases set mComCode and mComStage and open a
	 * dialog, and the change itself is made when the result reaches onDismiss; cases without a
	 * dialog edit the model and redraw directly.
	 */
	public void onClick(int id) {
		// Drops calls within 600 ms of the previous click or long click. Internal callers that
		// must not be dropped set Settings.sLastClickTime to 0 first.
		if (SystemClock.elapsedRealtime() - Settings.sLastClickTime < 600L)
			return;  // Too soon
		Settings.sLastClickTime = SystemClock.elapsedRealtime();

		// In help mode every id except the more menu shows its help instead of acting.
		if (mEnableContextHelp && id != R.id.more_menu_button) {
			showContextHelp(id);
			return;
		}

		AnnotateImage pa = mAnnotateImage;
		AnnotateItem selItem = pa.selectedItem;
		switch (id) {
			// Leaving the page: recentres a mind map if needed, then compares the rebuilt text
			// with the text the page opened with.
			case R.id.title_image: {
				mComCode = 141;
				pa.recenterIfDragMapAndNeeded(true);
				String newText = pa.rebuildInit();
				// Unchanged text closes through case 141 with a forced positive result, which
				// still hands the text back with RESULT_OK.
				if (mOrgText.equals(newText)) {
					onDismiss(null);

					Alerts.shortToast(mContext, R.string.info_nothing_to_save);
				} else {
					// When _ItemListPage.sTopNode is null, the text is not returned: it goes to
					// the clipboard with a recovery marker, and the page finishes when the notice
					// is dismissed. Otherwise the user is asked to save, discard or cancel, and
					// case 141 handles the answer.
					if (_ItemListPage.sTopNode == null) {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						// The clipboard text is the marker, the type digit, a colon and a newline,
						// then the text; onCreate recognises this form on a later open.
						clipboard.setText("ReCoverStart" + mImageType + ":\n" + pa.rebuildInit());

						Alerts.oneButton(_AnnotateImagePage.this, new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								_AnnotateImagePage.this.finish();
							}
						}, R.string.annotate_missing_topnode, R.string.ok_button);
					} else {
						Alerts.threeButtons(mContext, mOnDismissListener, R.string.question_save_changes, R.string.save_button, R.string.discard_button, R.string.cancel_button);
					}
				}
				break;
			}
			case R.id.title_view:
				int question;
				if (mImageType == 2)
					question = R.string.text_blocks_drag_map_button_help;
				else
					question = R.string.annotation_page_help;
				Alerts.showHelpText(_AnnotateImagePage.this, question);
				break;
			// Asks whether to hide the quick start panel temporarily or permanently; case 400 acts
			// on the answer.
			case R.id.plots_group:
				mComCode = 400;
				Alerts.threeButtons(mContext, mOnDismissListener,
						R.string.dlg_annotate_quick_help_exit,
						R.string.temporarily_button,
						R.string.permanently_button,
						R.string.cancel_button);
				break;
			case R.id.plots_text: {
				Alerts.oneButton(this, R.string.dlg_image_view_short_help);
			}
			break;
			// Saves an undo step, toggles between setZoom 0 and 4, recomputes the zoom range for
			// the view's current size and draws at that size. The timing only goes to the log.
			case R.id.zoom_selection_left_button:
			case R.id.zoom_selection_right_button:
				pa.addCurrentToUndoList();

				mIsZoomedOut = !mIsZoomedOut;
				pa.setZoom(mIsZoomedOut ? 0 : 4);
				{
					Tools.tic();
					mZoomRange = pa.getZoomRange(mImageView.getWidth(), mImageView.getHeight(), 0, 4, 1);
					Log.v("AnnotateImage", "Draw: " + Tools.toc());
				}
				mImageView.setImageBitmap(pa.draw(mImageView.getWidth(), mImageView.getHeight()));
				break;
			// Switches between day and night. Tools.mZoomSelectIcon is cleared so the slider icon
			// is rebuilt in the new colours; the extra icons and the button image follow.
			case R.id.day_night_button:
				pa.setNightMode(!pa.nightMode);
				Tools.mZoomSelectIcon = null;
				Tools.setZoomSelectIcon(mZoomSelectionButton, mCurrZoomPos, pa.nightMode);

				pa.setExtraIcons();
				mDayNightButton.setImageResource(pa.nightMode ? R.drawable.ic_button_night : R.drawable.ic_button_day);
				updateImageView();
				break;
			// Opens the style dialog with the page's own prefs when set, otherwise the global mind
			// map prefs, together with the current text and colours. Case 450 applies the result
			// after this undo step.
			case R.id.style_button:
				mComCode = 450;
				pa.addCurrentToUndoList();
				Alerts.selectDragMapStyle(this, this, pa.mPrefsSet ? pa.genPrefs() : Settings.sDragMapPrefs, pa.rebuildInit(), pa.nightMode, pa.mEffectiveBG);
				break;
			// Shape list, handled in case 440. With nothing selected, the built-in default is
			// marked (Default) and the common shape is checked. With a selection, the common shape
			// is marked (Common) and the item's shape is checked, or the common one when the item
			// has none.
			case R.id.shape_button: {
				mComCode = 440;
				String[] entries_orig = getResources().getStringArray(Settings.isExpertMode ? R.array.annotate_shape_entries : R.array.annotate_shape_reduced_entries);
				// Occlusion pages drop the last two entries; the remaining entries keep their
				// positions, so indexes into the value array still match.
				if (mImageType == 1)
					entries_orig = Tools.removeLastString(Tools.removeLastString(entries_orig));
				String[] values = getResources().getStringArray(Settings.isExpertMode ? R.array.annotate_shape_values : R.array.annotate_shape_reduced_values);

				char newItemShape;
				int askItemShape;
				boolean setWidth = false;

				Spanned title;
				if (selItem == null) {
					title = Html.fromHtml("Shape <small>(Common)</small>");
					newItemShape = pa.mShape;
					askItemShape = Tools.findInStrings(values, String.valueOf(pa.mDefShape));
					setWidth = !pa.mShapeSet;
				} else {
					title = Html.fromHtml("Shape <small>(per Item)</small>");

					newItemShape = selItem.shape;
					askItemShape = Tools.findInStrings(values, String.valueOf(pa.mShape));

					// Fall back to the common shape if not set per item
					if (newItemShape == ' ') {
						newItemShape = pa.mShape;
						setWidth = true;
					}
				}

				int newIndex = Tools.findInStrings(values, String.valueOf(newItemShape));

				CharSequence[] entries = new CharSequence[entries_orig.length];
				for (int i = 0; i < entries_orig.length; i++) {
					entries[i] = Tools.enrichHtmlText(mContext, entries_orig[i], false);
				}

				if (selItem == null && Settings.sColorDlgs)
					Alerts.prepareDialogPosition(mFunctionsGroup, 5, mEnableContextHelp, R.style.pull_up_animation);

				// The marked entry gets a smaller suffix, and the whole entry turns italic when
				// the shown value is inherited: an unset common shape, or an item without its own
				// shape. The mark is added in expert mode or whenever an item is selected.
				if (askItemShape >= 0 && (Settings.isExpertMode || selItem != null)) {
					SpannableStringBuilder sb = new SpannableStringBuilder(entries[askItemShape]);
					int len = sb.length();
					sb.append(selItem == null ? " (Default)" : " (Common)");
					sb.setSpan(new RelativeSizeSpan(0.7f), len, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					if (setWidth)
						sb.setSpan(new StyleSpan(Typeface.ITALIC), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					entries[askItemShape] = sb;
				}

				if (Settings.sColorDlgs) {
					Alerts.prepareDialogPosition(mFunctionsGroup, 1, 1, 5, mEnableContextHelp, R.style.pull_up_animation);
				}
				Alerts.sUseSingleSelectHighlights = true;   // Enable highlights
				Alerts.selectSingleItemDialog(mContext, mOnDismissListener, title, entries, newIndex);
			}
			break;
			// Insert texts live in one Settings string: fields joined by cxg, the sixth of which
			// holds the icon list joined by </].
			case R.id.icon_button: {
				mComCode = 441;
				mComStage = 0;

				String str = Settings.sInsertTexts;
				String[] strs = str.split("cxg", -1);
				// Pads the string to six fields, empty ones first and the resource icon list as
				// field 5, and saves the result, so inserts[5] exists when case 441 reads it.
				while (strs.length < 6) {
					if (strs.length < 5)
						strs = Tools.appendStrings(strs, "");
					else
						strs = Tools.appendStrings(strs,
								Tools.concatStrings(getResources().getStringArray(R.array.annotate_icon_entries), "</]"));
				}
				// Store default values
				str = Tools.concatStrings(strs, "cxg");
				Settings.setInsertTexts(str);

				// The picker lists the icons, then [None], then an edit entry. With n icons, index
				// n gives an empty icon and index n+1 opens the editor, as case 441 expects.
				strs = Tools.appendStrings(strs[5].split("</]", -1), new String[]{"[None]", getString(R.string.edit_insert_texts)});
				CharSequence[] items = new CharSequence[strs.length];
				for (int i = 0; i < strs.length; i++) {
					// Center text and enlarge if too small
					SpannableString item = new SpannableString(strs[i]);
					// Entries shorter than four characters are enlarged 1.6 times; all entries are
					// centred.
					if (strs[i].length() < 4)
						item.setSpan(new RelativeSizeSpan(1.6f), 0, item.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					item.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, item.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					items[i] = item;
				}
				// The picker opens only for a selected mind map item; otherwise only the padding
				// above takes effect.
				if (selItem != null && mImageType == 2) {
					Spanned title = Html.fromHtml("Icon <small>(per Item)</small>");

					int index = Tools.findInStrings(strs, selItem.icon);
					if (selItem.icon.isEmpty())
						index = Tools.findInStrings(strs, "[None]");
					Alerts.sUseSingleSelectHighlights = true;   // Enable highlights
					Alerts.showTablePicker(mContext, mOnDismissListener, title, 0, items, 6, 0, 0, 0, index);
				}
				break;
			}
			// Line properties dialog, resolved in case 449 at stage 30 for common values or 31 per
			// item. The values are indexes into the width, arrow and type arrays; -1000 marks a
			// missing line parameter and -2 disables a row.
			case R.id.line_props_button: {
				pa.addCurrentToUndoList();
				resetAddButton();
				mComCode = 449;
				mComStage = -1;
				boolean[] defaultValuesFlags = null;

				final String[] texts = new String[]{"Line Width", "Border Width", "Arrow Start", "Arrow End", "Line Type"};
				Spanned text = Html.fromHtml("Line Properties <small>(per\u00a0Item)</small>");
				String[] widths = getResources().getStringArray(R.array.annotate_border_width_values);
				String[] types = getResources().getStringArray(R.array.annotate_line_type_values);
				String[] arrows = getResources().getStringArray(R.array.annotate_arrow_values);
				char lineWidth = pa.mLineWidth;
				char borderWidth = pa.mBorderWidth;
				char arrowStart = pa.mArrowStart;
				char arrowEnd = pa.mArrowEnd;
				char lineType = pa.mLineType;

				// Current common values. The built-in defaults follow in the same layout and are
				// shown as the reference in common mode.
				int[] commonValues = {
						Tools.findInStrings(widths, String.valueOf(lineWidth)),
						Tools.findInStrings(widths, String.valueOf(borderWidth)),
						Tools.findInStrings(arrows, String.valueOf(arrowStart)),
						Tools.findInStrings(arrows, String.valueOf(arrowEnd)),
						Tools.findInStrings(types, String.valueOf(lineType)),
						-1000};   // Line Param

				int[] defaultValues = {Tools.findInStrings(widths, String.valueOf(pa.mDefLineWidth)),
						Tools.findInStrings(widths, String.valueOf(pa.mDefBorderWidth)),
						Tools.findInStrings(arrows, String.valueOf(pa.mDefArrowStart)),
						Tools.findInStrings(arrows, String.valueOf(pa.mDefArrowEnd)),
						Tools.findInStrings(types, String.valueOf(pa.mDefLineType)),
						-1000};
				int[] actualValues;

				// Common mode flags the properties whose common value was never set. Per-item mode
				// shows the common value for each property the item leaves blank (a space), flags
				// it as inherited and uses the common values as the reference.
				if (selItem == null) {
					text = Html.fromHtml("Line Properties <small>(Common)</small>");
					defaultValuesFlags = new boolean[]{
							!pa.mLineWidthSet, !pa.mBorderWidthSet, !pa.mArrowStartSet, !pa.mArrowEndSet, !pa.mLineTypeSet
					};
					actualValues = commonValues;
				} else {
					// Six flags for five properties plus the line parameter, whose flag stays
					// false.
					defaultValuesFlags = new boolean[6];
					lineWidth = selItem.lineWidth;
					borderWidth = selItem.borderWidth;
					arrowStart = selItem.arrowStart;
					arrowEnd = selItem.arrowEnd;
					lineType = selItem.lineType;

					if (lineWidth == ' ') {
						lineWidth = pa.mLineWidth;
						defaultValuesFlags[0] = true;
					}
					if (borderWidth == ' ') {
						borderWidth = pa.mBorderWidth;
						defaultValuesFlags[1] = true;
					}
					if (arrowStart == ' ') {
						arrowStart = pa.mArrowStart;
						defaultValuesFlags[2] = true;
					}
					if (arrowEnd == ' ') {
						arrowEnd = pa.mArrowEnd;
						defaultValuesFlags[3] = true;
					}
					if (lineType == ' ') {
						lineType = pa.mLineType;
						defaultValuesFlags[4] = true;
					}

					actualValues = new int[]{
							Tools.findInStrings(widths, String.valueOf(lineWidth)),
							Tools.findInStrings(widths, String.valueOf(borderWidth)),
							Tools.findInStrings(arrows, String.valueOf(arrowStart)),
							Tools.findInStrings(arrows, String.valueOf(arrowEnd)),
							Tools.findInStrings(types, String.valueOf(lineType)),
							selItem.lineParam};   // Line Param
					defaultValues = commonValues;
				}
				// Pages other than annotate skip this dialog. Title and row name are faked, and
				// onDismiss is called with mComCode 449 and stage -1, which opens the border width
				// list directly.
				if (mImageType != 0) {
					Alerts.sTitle = "Border Properties";
					Alerts.sTitle += selItem != null ? " (per Item)" : " (Common)";
					Alerts.sTextResult = texts[1];
					onDismiss(null);
					break;
				}

				// A single label without a vector has only a border width, and label type 3 only a
				// line width, so both go straight to that list in the same way.
				if (selItem != null && !pa.realMultiSelect()) {
					LabelItem selLabItem = ((LabelItem) selItem);
					if (!((LabelItem) selItem).hasVector) {
						Alerts.sTitle = text.toString();
						Alerts.sTextResult = texts[1];
						onDismiss(null);
						break;
					}
					if (selLabItem.labelType == 3) {
						Alerts.sTitle = text.toString();
						Alerts.sTextResult = texts[0];
						onDismiss(null);
						break;
					}
					// dis/enable separate properties
					if (selLabItem.hasVector && !selLabItem.hasLabel)
						actualValues[1] = -2;
				}
				// when not in expert mode, don't touch these
				if (Settings.notExpertMode) {
					// Outside expert mode the line type row is disabled and the line parameter is
					// hidden.
					actualValues[4] = -2;
					actualValues[5] = -1000;
				}
				// A label with text gets no arrows. It also gets no border width row when its
				// border colour resolves to none, whether set on the item or left empty while the
				// common border is none.
				if (selItem != null && ((LabelItem) selItem).hasLabel) {
					LabelItem selLabItem = ((LabelItem) selItem);   // label
					actualValues[2] = -2;   // disable arrows
					if (selLabItem.borderColor.equals(AnnotateItem.EQ_NONE) || (
							selLabItem.borderColor.isEmpty() &&
									pa.mBorderColor.equals(AnnotateItem.EQ_NONE)))
						actualValues[1] = -2;   // disable border width
				}
				if (Settings.sColorDlgs)
					Alerts.prepareDialogPosition(mFunctionsGroup, 4, mEnableContextHelp, R.style.pull_up_animation);

				// case 449 first restores this bookmarked state, then reapplies the runnable only
				// on the positive button, so any other exit leaves the state as it was bookmarked.
				mComStage = selItem == null ? 30 : 31;
				pa.bookmarkCurrentState();
				Runnable runnable = selItem == null ? runnablePropsCommon : runnablePropsPerItem;

				// when not in expert mode, don't touch these
				if (Settings.notExpertMode) {
					// Outside expert mode, common mode shows no inherited markers.
					if (selItem == null)
						defaultValuesFlags = null;
				}

				Alerts.linePropsDialog(mContext, mOnDismissListener, runnable, text, actualValues, defaultValues, defaultValuesFlags, selItem != null,
						R.string.line_props_button_help);
			}
			break;
			// Font size list, handled in case 207. The checked entry is the size value closest to
			// the item's own size when that is non-negative, otherwise to the common size.
			case R.id.font_size_button: {
				pa.addCurrentToUndoList();
				resetAddButton();
				mComCode = 207;
				float size = selItem != null && selItem.fontSizeDp >= 0 ? selItem.fontSizeDp : pa.mFontSizeDp;

				String[] strsSize = getResources().getStringArray(R.array.annotate_font_size_values);
				int asksize = Tools.findClosestIdx(strsSize, size);

				// List
				String[] items = getResources().getStringArray(R.array.node_list_font_size_entries);
				// Entry 4 of the shared font size list is relabelled Normal for this page.
				items[4] = "Normal";
				CharSequence[] newItems = new CharSequence[items.length];
				for (int i = 0; i < items.length; i++) {
					newItems[i] = Tools.enrichHtmlText(mContext, items[i], false);
				}

				// In expert mode, common mode marks the built-in default with (Default), shown in
				// italic while the common size is unset.
				if (selItem == null) {
					Spanned text = Html.fromHtml("Font Size <small>(Common)</small>");

					int defaultIdx = Tools.findClosestIdx(strsSize, pa.mDefFontSizeDp);
					if (defaultIdx >= 0 && Settings.isExpertMode) {
						SpannableStringBuilder sb = new SpannableStringBuilder(newItems[defaultIdx]);
						int len = sb.length();
						sb.append(" (Default)");
						if (!pa.mFontSizeDpSet)
							sb.setSpan(new StyleSpan(Typeface.ITALIC), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						sb.setSpan(new RelativeSizeSpan(0.7f), len, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						newItems[defaultIdx] = sb;
					}
					if (Settings.sColorDlgs)
						Alerts.prepareDialogPosition(mFunctionsGroup, 1, 1, 3, mEnableContextHelp, R.style.pull_up_animation);

					Alerts.sUseSingleSelectHighlights = true;    // Enable highlights
					Alerts.selectSingleItemDialog(mContext, mOnDismissListener, text, newItems, asksize);
				} else {
					// Labels of a type above 1 and occlusions have no font size, so only a toast
					// appears.
					if (selItem instanceof LabelItem && ((LabelItem) selItem).labelType > 1
					|| selItem instanceof OccludeItem)
						Alerts.longToast(mContext, R.string.toast_no_element_font_size_possible);
					else {
						Spanned text = Html.fromHtml("Font Size <small>(per Item)</small>");

						// Per item, the mark still sits on the built-in default entry but reads
						// (Common), in italic when the item has no size of its own.
						int defaultIdx = Tools.findClosestIdx(strsSize, pa.mDefFontSizeDp);
						if (defaultIdx >= 0) {
							SpannableStringBuilder sb = new SpannableStringBuilder(newItems[defaultIdx]);
							int len = sb.length();
							sb.append(" (Common)");
							if (selItem.fontSizeDp < 0)
								sb.setSpan(new StyleSpan(Typeface.ITALIC), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							sb.setSpan(new RelativeSizeSpan(0.7f), len, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							newItems[defaultIdx] = sb;
						}
						if (Settings.sColorDlgs)
							Alerts.prepareDialogPosition(mFunctionsGroup, 1, 1, 3, mEnableContextHelp, R.style.pull_up_animation);

						Alerts.sUseSingleSelectHighlights = true;    // Enable highlights
						Alerts.selectSingleItemDialog(mContext, mOnDismissListener, text, newItems, asksize, 0, 0, 0, 0);
					}
				}
			}
			break;
			// Undo and redo clear the selection and refresh the image and buttons; a toast reports
			// an empty list.
			case R.id.undo_button:
				if (!pa.undoLastAction())
					Alerts.shortToast(mContext, R.string.toast_no_undo_available, Gravity.CENTER);
				pa.clearSelection();
				updateImageView();
				updateButtonVisibility();
				break;
			case R.id.redo_button:
				if (!pa.redoLastAction())
					Alerts.shortToast(mContext, R.string.toast_no_redo_available, Gravity.CENTER);
				pa.clearSelection();
				updateImageView();
				updateButtonVisibility();
				break;
			case R.id.help_button:
				setEnableContextHelp(true, false);
				break;
			// Colour rows dialog built from parallel arrays of row names, current colours and
			// inherited flags. The chosen row reaches case 381 at stage -1, which opens a picker
			// for it.
			case R.id.color_button: {
				pa.addCurrentToUndoList();

				resetAddButton();
				mComCode = 381;
				mComStage = -1;

				Spanned spanned;
				String[] colorNames;
				String[] colors;
				boolean[] defaultValuesFlags = null;

				// With nothing selected, the type-specific rows come first and Background and
				// Highlight are appended; occlusion pages outside expert mode offer only Fill.
				if (pa.selectedItem == null) {
					spanned = Html.fromHtml("Color <small>(Common)</small>");
					colorNames = new String[0];
					colors = new String[0];
					defaultValuesFlags = new boolean[0];

					String[] commonNames = {"Background", "Highlight"};
					String[] commonColors = {
							pa.mBackgroundColor, pa.mHighlightColor
					};
					boolean[] commonBools = {!pa.mBackgroundColorSet, !pa.mHighlightColorSet};
					switch (mImageType) {
						case 1:
							if (Settings.isExpertMode) {
								final String[] names = {"Fill", "Border"};
								final String[] values = {
										pa.mShapeColor, pa.mBorderColor
								};
								boolean[] bools = {
										!pa.mShapeColorSet, !pa.mBorderColorSet
								};
								colorNames = Tools.appendStrings(names, commonNames);
								colors = Tools.appendStrings(values, commonColors);
								defaultValuesFlags = Tools.appendBooleans(bools, commonBools);
							} else {
								final String[] names = {"Fill"};
								final String[] values = {
										pa.mShapeColor
								};
								boolean[] bools = {
										!pa.mShapeColorSet
								};
								colorNames = Tools.appendStrings(names, commonNames);
								colors = Tools.appendStrings(values, commonColors);
								defaultValuesFlags = Tools.appendBooleans(bools, commonBools);
							}
							break;
						case 2:
							final String[] names = {"Border"};
							final String[] values = {
									pa.mBorderColor
							};
							boolean[] bools = {!pa.mBorderColorSet};
							colorNames = Tools.appendStrings(names, commonNames);
							colors = Tools.appendStrings(values, commonColors);
							defaultValuesFlags = Tools.appendBooleans(bools, commonBools);
							break;
						default:
							final String[] names2 = {"Fill", "Border", "Text", "Line"};
							final String[] values2 = {
									pa.mShapeColor, pa.mBorderColor, pa.mTextColor, pa.mLineColor
							};
							boolean[] bools2 = {
									!pa.mShapeColorSet, !pa.mBorderColorSet, !pa.mTextColorSet, !pa.mLineColorSet
							};
							colorNames = Tools.appendStrings(names2, commonNames);
							colors = Tools.appendStrings(values2, commonColors);
							defaultValuesFlags = Tools.appendBooleans(bools2, commonBools);
							break;
					}
				} else {
					spanned = Html.fromHtml("Color <small>(per Item)</small>");
					colorNames = new String[0];
					colors = new String[0];
					defaultValuesFlags = new boolean[0];

					// Each item colour falls back to the common colour when empty, and that
					// fallback is flagged as inherited.
					String vShape = pa.selectedItem.shapeColor;
					boolean aShape = vShape.isEmpty();
					if (aShape) vShape = pa.mShapeColor;
					String vBorder = pa.selectedItem.borderColor;
					boolean aBorder = vBorder.isEmpty();
					if (aBorder) vBorder = pa.mBorderColor;
					String vText = pa.selectedItem.textColor;
					boolean aText = vText.isEmpty();
					if (aText) vText = pa.mTextColor;
					String vLine = pa.selectedItem.lineColor;
					boolean aLine = vLine.isEmpty();
					if (aLine) vLine = pa.mLineColor;

					switch (mImageType) {
						case 1:
							if (Settings.isExpertMode) {
								final String[] names = {"Fill", "Border"};
								final String[] values = {vShape, vBorder};
								final boolean[] areDefault = {aShape, aBorder};
								colorNames = Tools.appendStrings(colorNames, names);
								colors = Tools.appendStrings(colors, values);
								defaultValuesFlags = Tools.appendBooleans(defaultValuesFlags, areDefault);
							} else {
								final String[] names = {"Fill"};
								final String[] values = {vShape};
								final boolean[] areDefault = {aShape};
								colorNames = Tools.appendStrings(colorNames, names);
								colors = Tools.appendStrings(colors, values);
								defaultValuesFlags = Tools.appendBooleans(defaultValuesFlags, areDefault);
							}
							break;
						case 2:
							final String[] names = {"Fill", "Border", "Text"};
							final String[] values = {vShape, vBorder, vText};
							final boolean[] areDefault = {aShape, aBorder, aText};
							colorNames = Tools.appendStrings(colorNames, names);
							colors = Tools.appendStrings(colors, values);
							defaultValuesFlags = Tools.appendBooleans(defaultValuesFlags, areDefault);
							break;
						default:
							// On the annotate page, a multi-selection gets all four rows. A single
							// label gets rows for what it has: text rows for a label, Line for a
							// vector, Border for a frame.
							if (pa.realMultiSelect()) {
								final String[] names2 = {"Fill", "Border", "Text", "Line"};
								final String[] values2 = {vShape, vBorder, vText, vLine};
								final boolean[] areDefault2 = {aShape, aBorder, aText, aLine};
								colorNames = Tools.appendStrings(colorNames, names2);
								colors = Tools.appendStrings(colors, values2);
								defaultValuesFlags = Tools.appendBooleans(defaultValuesFlags, areDefault2);
							} else {    // depending on element
								LabelItem selLabItem = (LabelItem) pa.selectedItem;
								if (selLabItem.hasLabel) {
									final String[] names2 = {"Fill", "Border", "Text"};
									final String[] values2 = {vShape, vBorder, vText};
									final boolean[] areDefault2 = {aShape, aBorder, aText};
									colorNames = Tools.appendStrings(colorNames, names2);
									colors = Tools.appendStrings(colors, values2);
									defaultValuesFlags = Tools.appendBooleans(defaultValuesFlags, areDefault2);
								}
								if (selLabItem.hasVector) {
									final String[] names3 = {"Line"};
									final String[] values3 = {vLine};
									final boolean[] areDefault3 = {aLine};
									colorNames = Tools.appendStrings(colorNames, names3);
									colors = Tools.appendStrings(colors, values3);
									defaultValuesFlags = Tools.appendBooleans(defaultValuesFlags, areDefault3);
								}
								if (selLabItem.isFrame) {
									final String[] names3 = {"Border"};
									final String[] values3 = {vBorder};
									final boolean[] areDefault3 = {aBorder};
									colorNames = Tools.appendStrings(colorNames, names3);
									colors = Tools.appendStrings(colors, values3);
									defaultValuesFlags = Tools.appendBooleans(defaultValuesFlags, areDefault3);
								}
							}
							break;
					}
				}
				if (Settings.sColorDlgs) {
					// The dialog's x offset shrinks with the row count: 1 for up to two rows, 0
					// for three or four, 3 for five or more.
					int xOff = colorNames.length < 3 ? 1 : colorNames.length < 5 ? 0 : 3;
					Alerts.prepareDialogPosition(mFunctionsGroup, 1, xOff, 3, mEnableContextHelp, R.style.pull_up_animation);
				}

				// Outside expert mode, the common dialog shows no inherited markers.
				if (Settings.notExpertMode && pa.selectedItem == null)
					defaultValuesFlags = null;

				Alerts.horButtonsDialog(mContext, mOnDismissListener,
						spanned, colorNames, colors, null, defaultValuesFlags, R.string.color_button_help);
			}
			break;
			// Cycles through both sides, answer only and question only, back to both; the button
			// label and the toast follow the new mode.
			case R.id.visibility_mode_button:
				pa.setVisibilityMode(pa.mVisibilityMode == 'b' ? 'a' : pa.mVisibilityMode == 'a' ? 'q' : 'b');
				mVisibilityModeButton.setText(pa.mVisibilityMode == 'b' ? "Q & A" : pa.mVisibilityMode == 'a' ? "A only" : "Q only");
				Alerts.shortToast(mContext, pa.mVisibilityMode == 'b' ? R.string.toast_show_annotations_on_both_sides :
						pa.mVisibilityMode == 'a' ? R.string.toast_show_annotations_on_answer_side_only :
								R.string.toast_show_annotations_on_question_side_only, Gravity.CENTER);
				updateImageView();
				break;
			// Layout list with the last chosen layout checked; case 444 at stage 0 applies the
			// choice once.
			case R.id.layout_button:
				pa.addCurrentToUndoList();
				mComCode = 444;
				mComStage = 0;

				CharSequence[] layouts = getResources().getTextArray(R.array.drag_map_layout_entries);
				int layoutType = mLayoutType;

				if (Settings.sColorDlgs && mMoreMenuButton.getVisibility() == View.GONE) {
					Alerts.prepareDialogPosition(mTitlebar, 1, mEnableContextHelp, R.style.pull_down_animation);
				}

				Alerts.selectSingleItemDialog(this, this,
						"Select Layout", layouts, layoutType);
				break;
			// Adding depends on the page. Annotate opens the kind list (case 434), occlusion adds
			// a box at once through case 435 stage 0, and a mind map asks for the text of a child
			// of the selected item, or of the first item.
			case R.id.add_button:
				mComStage = 0;
				switch (mImageType) {
					case 0: { // Annotate Image
						resetAddButton();
						mComCode = 434;
						mComStage = 0;
						String[] items_orig = getResources().getStringArray(R.array.annotate_item_entries);
						// Outside expert mode the last annotation kind is left out.
						if (Settings.notExpertMode)
							items_orig = Tools.removeLastString(items_orig);

						CharSequence[] items = Tools.enrichHtmlText(mContext, items_orig, false);

						if (Settings.sColorDlgs) {
							Alerts.prepareDialogPosition(mFunctionsGroup, 5, mEnableContextHelp, R.style.pull_up_animation);
						}

						Alerts.selectionDialog(mContext, mOnDismissListener, "Add Annotation", items, false);
					}
					break;
					case 1:  // Bounding Boxes
						mComCode = 435;
						onDismiss(null);
						break;
					case 2:  // Text Blocks (Mindmap / Drag Map)
						mComCode = 438;
						String txt = "";
						if (selItem != null) txt = selItem.label;
						else if (pa.mItems.size() > 0) txt = pa.mItems.get(0).label;

						// Parent labels longer than 20 characters are cut; a 30 character label,
						// for example, shows its first 20 characters plus ...
						if (txt.length() > 20)
							txt = txt.substring(0, 20) + "...";
						// The sibling button id is replaced by 0 while the map has no items.
						Alerts.editInputDialog(this, this, "Add Child Item",
								txt.isEmpty() ? "Add new root item" : "Parent: " + txt.replace("//", " "),
								"", R.string.ok_button,
								pa.hasItems() ? R.string.add_sibling_button : 0,
								R.string.add_child_button,
								InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE,
								null,
								true, R.string.add_child_drag_map_button_help, R.string.hint_mindmap_item_text);
				}
				break;
			// Copying depends on the page. Annotate asks for the copy's text for labels of type 0
			// or 1 and copies other labels directly through stage 4. Occlusion copies through case
			// 435 stage 2. A mind map asks for a sibling of the selected item.
			case R.id.clone_button:
				mComStage = 3;
				switch (mImageType) {
					case 0:    // Annotate Image
						mComCode = 434;
						String txt = selItem != null ? selItem.label : "";
						if (((LabelItem) selItem).labelType <= 1)
							Alerts.editInputDialog(this, this, "Add Label", "", txt,
									R.string.ok_button, 0, R.string.cancel_button,
									InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE,
									null,
									true, R.string.annotate_clone_button_help, R.string.hint_label_text);
						else {
							// clone picture
							mComStage = 4;
							// Stage 4 of case 434 centres the copy on the touch-down point and
							// takes its text from sTextResult.
							Alerts.sTextResult = txt;
							onDismiss(null);
						}
						break;
					case 1:  // Bounding Boxes
						mComCode = 435;
						mComStage = 2;
						onDismiss(null);
						break;
					case 2:  // Text Blocks
						if (selItem != null) {
							// The selection moves to the item's parent, whose label is shown as
							// the parent in the dialog; an item without a parent stays selected.
							selItem.isSelected = false;
							DragMapItem selDmItem = (DragMapItem) selItem;
							if (selDmItem.parent != null)
								selDmItem = selDmItem.parent;
							pa.selectedItem = selDmItem;
							selDmItem.isSelected = true;

							mComCode = 438;
							txt = selDmItem.label;
							if (txt.length() > 20)
								txt = txt.substring(0, 20) + "...";
							Alerts.editInputDialog(this, this, "Add Sibling Item",
									"Parent: " + txt,
									"", R.string.ok_button,
									R.string.add_sibling_button,
									R.string.add_child_button,
									InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE,
									null,
									true, R.string.add_sibling_drag_map_button_help, R.string.hint_mindmap_item_text);
						} else
							Alerts.shortToast(mContext, R.string.toast_cannot_clone_root);
				}
				break;
			// Mind maps confirm first when at most two base items remain or when the item has
			// children; every other delete goes straight to case 4 with a forced positive result.
			case R.id.delete_button:
				resetAddButton();
				if (selItem != null) {
					mComCode = 4;
					if (pa.imageType == 2) {   // Text Blocks
						if (pa.mBaseItems.size() <= 2)
							Alerts.twoButtons(mContext, mOnDismissListener,
									R.string.dlg_delete_first_drag_map_items_branch,
									R.string.delete_button,
									R.string.cancel_button);
						else {
							DragMapItem dmItem = (DragMapItem) selItem;
							if (dmItem.nChildren > 0)
								Alerts.twoButtons(mContext, mOnDismissListener,
										R.string.dlg_delete_drag_map_branch,
										R.string.ok_button,
										R.string.cancel_button);
							else
								onDismiss(null);
						}
					} else
						onDismiss(null);
				}
				break;
			// Toggles ordering on the model and highlights the button. The toast rule is described
			// at mOrderToastShown, and mind maps never show it.
			case R.id.change_order_button:
				resetAddButton();
				boolean oo = pa.mOrderEnabled = !pa.mOrderEnabled;
				if (!mOrderToastShown) {
					if (mImageType != 2)    // Drag Map
						Alerts.shortToast(mContext, oo ? R.string.toast_order_enabled : R.string.toast_order_disabled, Gravity.CENTER);
					mOrderToastShown = !oo;
				}
				mOrderButton.setBackgroundResource(oo ? Tools.sButtonColorId : 0);
				updateImageView();
				break;
			// Cloze command, chosen by the selection: none goes to stage 10 (annotate) or 11
			// (other pages) for all clozes, several items to stage 20 for their index, and one
			// item to stage 30 to toggle it.
			case R.id.cloze_button:
				if (selItem == null) {
					mComCode = 302;
					mComStage = mImageType == 0 ? 10 : 11;    // page / bounding boxes
					onDismiss(null);
				} else if (pa.mMultiSel.size() > 1) {
					mComCode = 302;
					mComStage = 20;
					onDismiss(null);
				} else {
					mComCode = 302;
					mComStage = 30;
					onDismiss(null);
				}
				break;
			// An undo step is saved before the file selector opens. onActivityResult request 0
			// stores the name and path in Alerts and calls onDismiss, where mComCode 36 sets the
			// image.
			case R.id.add_image_button: {
				mComCode = 36;
				pa.addCurrentToUndoList();
				Alerts.fileSelector(mActivity, R.string.title_select_image, mPath, "", 9, mPath, false, false, 0, false, 0);
			}
			break;
			// Saves, restores or makes local the common properties; case 451 stage 0 acts on the
			// answer.
			case R.id.manage_common_button:
				mComCode = 451;
				mComStage = 0;

				Alerts.threeButtonsWithHelp(mContext, mOnDismissListener,
						R.string.annotate_manage_annotation_defaults_button_help,
						R.drawable.ic_simple_prefs,
						R.string.save_button, R.string.restore_button,
						R.string.make_local_button);
				break;
			// Opens the more menu through comMoreMenu stage 0, which this forced-positive
			// onDismiss call reaches.
			case R.id.more_menu_button:
				mComCode = 274;
				mComStage = 0;
				onDismiss(null);
				break;
			// Width and landscape width are set in two steps through case 437.
			case R.id.set_width_button:
				pa.addCurrentToUndoList();
				mComCode = 437;
				mComStage = 0;
				Alerts.threeButtonsWithHelp(mContext, mOnDismissListener,
						R.string.set_width_button_help,
						0,
						R.string.set_width_button, R.string.set_landscape_button, R.string.cancel_button);
				break;
			default:
				Alerts.oneButton(this, R.string.info_under_construction);
				break;
		}
	}

    /**
     * Long clicks mostly reset a property to inherited, either on the selected item or, with
     * nothing selected, on the common values. The unset value is a space, a null colour, an empty
     * icon or a size of -1. Handled buttons return true; the title image case leaves the page and
     * then returns false.
     */
    @Override
    public boolean onLongClick(View v)
    {
        Tools.logProg("_AnnotateImagePage.onLongClick", this, v);

        long currentTime = SystemClock.elapsedRealtime();
        // Shares the 600 ms guard and its time stamp with onClick.
        if (currentTime - Settings.sLastClickTime < 600)     // Ignore clicks that follow too closely
            return true;
        Settings.sLastClickTime = SystemClock.elapsedRealtime();

        if (mEnableContextHelp)
        {
            showContextHelp(v.getId());
            return true;
        }

        AnnotateItem mode = mAnnotateImage.selectedItem;
        switch (v.getId())
        {
            case R.id.shape_button:
                if (mode == null)
                    mAnnotateImage.setShape(' ');
                else
                    mAnnotateImage.setThisShape(' ');
                updateButtonVisibility();
                updateImageView();
                return true;

            // With a selection, the item's four colours are cleared; without one, the common
            // background and highlight are cleared too.
            case R.id.color_button:
                if (mode != null)
                {
                    mAnnotateImage.setThisShapeColor(null);
                    mAnnotateImage.setThisBorderColor(null, null);
                    mAnnotateImage.setThisTextColor(null);
                    mAnnotateImage.setThisLineColor(null);
                }
                else
                {
                    mAnnotateImage.setShapeColor(null);
                    mAnnotateImage.setTextColor(null);
                    mAnnotateImage.setLineColor(null);
                    mAnnotateImage.setBorderColor(null, null);
                    mAnnotateImage.setBackgroundColor(null);
                    mAnnotateImage.setHighlightColor(null);
                }
                updateButtonVisibility();
                updateImageView();
                return true;

            // Per item, the line parameter is also reset to 0.
            case R.id.line_props_button:
                if (mode == null)
                {
                    mAnnotateImage.setLineWidth(' ');
                    mAnnotateImage.setBorderWidth(' ');
                    mAnnotateImage.setArrowStart(' ');
                    mAnnotateImage.setArrowEnd(' ');
                    mAnnotateImage.setLineType(' ');
                }
                else
                {
                    mAnnotateImage.setThisLineWidth(' ');
                    mAnnotateImage.setThisBorderWidth(' ');
                    mAnnotateImage.setThisArrowStart(' ');
                    mAnnotateImage.setThisArrowEnd(' ');
                    mAnnotateImage.setThisLineType(' ');
                    mAnnotateImage.setThisLineParam(0);
                }
                updateButtonVisibility();
                updateImageView();
                return true;

            // Returns the current text without asking, because the null-dialog call to onDismiss
            // counts as positive; case 302 uses this to save and leave after a cloze choice.
            case R.id.title_image:
                mComCode = 141;
                onDismiss(null);
                break;

            // Default annotation dialog: the annotation kinds plus a None entry, handled in case
            // 434 stage 10.
            case R.id.add_button:
                if (mImageType == 0)
                {
                    mComCode = 434;
                    mComStage = 10;
                    String[] entries = getResources().getStringArray(R.array.annotate_item_entries);
                    if (Settings.notExpertMode)
                        entries = Tools.removeLastString(entries);
                    entries = Tools.appendStrings(entries, "[[R.ic_button_empty]] < None >");
                    CharSequence[] contentText = Tools.enrichHtmlText(mContext, entries, false);
                    if (Settings.sColorDlgs)
                        Alerts.prepareDialogPosition(mFunctionsGroup, 5, mEnableContextHelp, R.style.pull_up_animation);
                    Alerts.sUseSingleSelectHighlights = true;

                    // The last entry ("None") stands for no default annotation
                    int defAnnotation = mAnnotateImage.mDefaultAnnotation;
                    if (defAnnotation == -1)
                        defAnnotation = entries.length - 1;
                    Alerts.selectSingleItemDialog(mContext, mOnDismissListener, "Default Annotation", contentText, defAnnotation);
                }
                return true;

            // Without a selection there is no common icon to reset, so only the buttons and the
            // image refresh.
            case R.id.icon_button:
                if (mode != null)
                    mAnnotateImage.setThisIcon("");
                updateButtonVisibility();
                updateImageView();
                return true;

            case R.id.font_size_button:
                if (mode != null)
                    mAnnotateImage.setThisFontSize(-1);
                else
                    mAnnotateImage.setFontSize(-1);
                updateButtonVisibility();
                updateImageView();
                return true;

            // Same as the cloze click, except that with nothing selected it enters stage 0 or 1,
            // the auto cloze dialog, instead of 10 or 11.
            case R.id.cloze_button:
                if (mode == null)
                {
                    mComCode = 302;
                    mComStage = (mImageType == 0) ? 0 : 1;
                    onDismiss(null);
                }
                else if (mAnnotateImage.mMultiSel.size() > 1)
                {
                    mComCode = 302;
                    mComStage = 20;
                    onDismiss(null);
                }
                else
                {
                    mComCode = 302;
                    mComStage = 30;
                    onDismiss(null);
                }
                return true;
        }
        return false;
    }
  
  /**
   * Handles touches on the image, the zoom slider and the title image. Tools.onTouch turns each
   * event into a code: -1 is ignored, 16 to 19 run the move and pinch branch, 20 starts a gesture,
   * and the other codes from 0 to 28, plus 32, end a one-finger gesture. As the title image
   * mapping shows, 0 acts as a click and 1 as a long click. Item positions use a 0..999 scale
   * across the image rectangle, marked Sc.
   */
  @Override
  public boolean onTouch(View ctrl, MotionEvent m)
  {
    int touchCode = Tools.onTouch(this.mContext, ctrl, m);
    if (touchCode != -1) {
      Tools.logProg("_AnnotateImagePage.onTouch: " + touchCode, this, ctrl);
      Log.v("_AnnotateImagePage", String.valueOf(touchCode));
    }
    // Help mode consumes every touch. Help opens on the gesture-start code only, so one gesture
    // gives one help dialog.
    if (this.mEnableContextHelp)
    {
      if (touchCode == 20) {
        showContextHelp(ctrl.getId());
      }
      return true;
    }
    // Title image codes 0 and 1 are passed to onClick and onLongClick.
    if ((!this.mEnableContextHelp) && (ctrl.getId() == R.id.title_image)) {
      if (touchCode == 0) {
        onClick(ctrl);
        return true;
      }
      if (touchCode == 1) {
        onLongClick(ctrl);
      }
    }
    // Reset on every event; only a label drag in touch mode 3 with the magnifier on sets it again.
    this.mAnnotateImage.mZoomOnRight = false;
    
    AnnotateItem li = this.mAnnotateImage.selectedItem;
    if (touchCode == -1) {
      return false;
    }
    switch (touchCode)
    {
    // Move and pinch branch. On the image it recomputes the magnifier, then either drags (no pinch
    // and at most one finger) or scales; on the zoom slider it follows the finger.
    case 16: 
    case 17: 
    case 18: 
    case 19: 
      if (ctrl == this.mImageView)
      {
        this.mZoomRange = null;
        // The magnifier shows only after the finger has been down longer than DELAY_TO_ZOOM. All
        // magnifier points are reset here and set again by whichever drag case applies.
        this.mZoomIsVisible = System.currentTimeMillis() - Tools.sLastDownTime > this.DELAY_TO_ZOOM;
        this.mAnnotateImage.mZoomInXSc = -1;
        this.mAnnotateImage.mZoomInYSc = -1;
        this.mAnnotateImage.mZoomInXSc2 = -1;
        this.mAnnotateImage.mZoomInYSc2 = -1;
        this.mAnnotateImage.mZoomInXSc3 = -1;
        this.mAnnotateImage.mZoomInYSc3 = -1;
        // the zoom fades in once the finger has been down longer than DELAY_TO_ZOOM
        long heldTime = System.currentTimeMillis() - Tools.sLastDownTime;
        // Fade-in over a second DELAY_TO_ZOOM. With 300 ms, a finger down for 450 ms gives (450 -
        // 300) * 255 / 300 = 127, and 600 ms or more gives 255.
        this.mAnnotateImage.mZoomAlpha = (int)Math.min(255L, Math.max(0L, (heldTime - this.DELAY_TO_ZOOM) * 255L / this.DELAY_TO_ZOOM));
        if ((!this.mHasPinchGesture) && (Tools.sNFingers <= 1))
        {
          // Touch mode 13, set at gesture start on an occlusion page, plus a drag longer than 3000
          // in Tools.sLengthMu creates a box. Its centre is the midpoint of the down point and the
          // finger, and the closed pair holds twice their distance as the size; for example, down
          // at 300 and finger at 400 give centre 350 and size 200.
          if ((this.mAnnotateImage.touchMode == 13) && (Tools.sLengthMu > 3000))
          {
            // Converts the finger's raw position to the 0..1000 scale of the image rectangle; for
            // example, 150 px into a 600 px wide image is 250.
            int xSc = Math.round(Tools.sCurrRawX - this.mAnnotateImage.imX) * 1000 / (this.mAnnotateImage.imX2 - this.mAnnotateImage.imX);
            int ySc = Math.round(Tools.sCurrRawY - this.mAnnotateImage.imY) * 1000 / (this.mAnnotateImage.imY2 - this.mAnnotateImage.imY);
            this.mAnnotateImage.orgDragOpenXSc = (this.mAnnotateImage.touchDownXSc + xSc) / 2;
            this.mAnnotateImage.orgDragOpenYSc = (this.mAnnotateImage.touchDownYSc + ySc) / 2;
            this.mAnnotateImage.orgDragClosedXSc = Math.abs(xSc - this.mAnnotateImage.touchDownXSc) * 2;
            this.mAnnotateImage.orgDragClosedYSc = Math.abs(ySc - this.mAnnotateImage.touchDownYSc) * 2;
            this.mAnnotateImage.selectedItem = this.mAnnotateImage.addOcclude(this.mAnnotateImage.orgDragOpenXSc, 
              this.mAnnotateImage.orgDragOpenYSc, this.mAnnotateImage.orgDragClosedXSc, 
              this.mAnnotateImage.orgDragClosedYSc, "", "", -1.0F, ' ', ' ', false, "");
            this.mAnnotateImage.directTouch = true;
            // Switches to resize mode 5, so the rest of the gesture resizes the new box starting
            // from this size.
            this.mAnnotateImage.touchMode = 5;
            this.mAnnotateImage.touchDownInImage = false;
            this.mAnnotateImage.touchDownOpenCross = false;
            this.mAnnotateImage.touchDownClosedCross = false;
            break;
          }
          // Touch mode 14, armed at gesture start on the annotate page, plus a long drag creates
          // the pending annotation kind, or the default kind when none is pending. With neither,
          // the touch is consumed and nothing is created.
          if ((this.mAnnotateImage.touchMode == 14) && (Tools.sLengthMu > 3000))
          {
            if (this.mAddAnnotationType < 0) {
              this.mAddAnnotationType = this.mAnnotateImage.mDefaultAnnotation;
            }
            if (this.mAddAnnotationType < 0) {
              return true;
            }
            int type = Math.max(0, this.mAddAnnotationType);
            // One character of a fixed symbol string, picked by kind index, becomes the new
            // label's text.
            String symbol = "  \u2500\u25ac\u25ca\u2704".substring(type, type + 1);
            this.mAnnotateImage.clearSelection();
            // Kinds other than 1 create a label one unit away from the down point and continue in
            // mode 2, which drags the target end. Kind 1 creates a zero-size label in mode 0 with
            // the closed cross flagged.
            if (this.mAddAnnotationType != 1)
            {
              this.mAnnotateImage.selectedItem = this.mAnnotateImage.addLabel(symbol, 
                this.mAnnotateImage.touchDownXSc, this.mAnnotateImage.touchDownYSc, 
                this.mAnnotateImage.touchDownXSc + 1, this.mAnnotateImage.touchDownYSc + 1, "", "", 
                "", -1.0F, ' ', ' ', ' ', ' ', ' ', 0, ' ', false, "");
              this.mAnnotateImage.touchMode = 2;
              this.mAnnotateImage.orgDragOpenXSc = this.mAnnotateImage.touchDownXSc + 1;
              this.mAnnotateImage.orgDragOpenYSc = this.mAnnotateImage.touchDownYSc + 1;
              this.mAnnotateImage.orgDragClosedXSc = this.mAnnotateImage.touchDownXSc;
              this.mAnnotateImage.orgDragClosedYSc = this.mAnnotateImage.touchDownYSc;
              this.mAnnotateImage.directTouch = true;
              this.mAnnotateImage.touchDownInImage = false;
              this.mAnnotateImage.touchDownOpenCross = true;
              this.mAnnotateImage.touchDownClosedCross = false;
              this.mAnnotateImage.touchDownLineParamArrow = false;
              break;
            }
            LabelItem label = this.mAnnotateImage.addLabel(symbol, this.mAnnotateImage.touchDownXSc, 
              this.mAnnotateImage.touchDownYSc, 0, 0, "", "", "", -1.0F, ' ', ' ', ' ', ' ', ' ', 
              0, ' ', false, "");
            this.mAnnotateImage.touchMode = 0;
            this.mAnnotateImage.directTouch = true;
            this.mAnnotateImage.selectedItem = label;
            this.mAnnotateImage.touchDownClosedCross = true;
            break;
          }
          // Mind map pan, either in touch mode 7 with a long drag or in any drag whose gesture
          // selected a new item. The first item moves by the finger delta from its saved position,
          // clamped to -9999..9999, and the image redraws without a layout pass.
          if (((this.mAnnotateImage.touchMode == 7) && (Tools.sLengthMu > 3000)) || 
            ((this.mImageType == 2) && (this.mIsFirstTouchDownOnItem)))
          {
            // Deltas are in thousandths of the image size; for example, 40 px on an 800 px wide
            // image is 50.
            int dxSc = Math.round(Tools.sDeltaRawX * 1000.0F / this.mAnnotateImage.imWidth);
            int dySc = Math.round(Tools.sDeltaRawY * 1000.0F / this.mAnnotateImage.imHeight);
            int newXSc = this.mAnnotateImage.orgDragClosedXSc + dxSc;
            int newYSc = this.mAnnotateImage.orgDragClosedYSc - dySc;
            DragMapItem root = (DragMapItem)this.mAnnotateImage.mItems.get(0);
            root.targetXSc = Math.min(9999, Math.max(-9999, newXSc));
            root.targetYSc = Math.min(9999, Math.max(-9999, newYSc));
            updateImageView(false);
            break;
          }
          // Drags the selected item according to the current touch mode, starting from the
          // positions saved at gesture start.
          if (li != null)
          {
            // drags not started directly on the item move it five times slower
            float divisor = this.mAnnotateImage.directTouch ? 1.0F : 5.0F;
            // For example, 30 px on a 600 px wide image is 50 units, or 10 once the divisor of 5
            // applies.
            int dxSc = Math.round(Tools.sDeltaRawX * 1000.0F / this.mAnnotateImage.imWidth / divisor);
            int dySc = Math.round(Tools.sDeltaRawY * 1000.0F / this.mAnnotateImage.imHeight / divisor);
            // Positions are read before each change; the end-of-gesture branch passes them back.
            this.mLastPosSc = li.getPositions();
            // Mode 2 moves the target point, clamped to 1..999. The Y delta is subtracted, as in
            // the other one-finger cases here.
            if (this.mAnnotateImage.touchMode == 2)
            {
              if ((li instanceof DragMapItem))
              {
                li.targetXSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragOpenXSc + dxSc));
                li.targetYSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragOpenYSc - dySc));
              }
              else
              {
                li.targetXSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragOpenXSc + dxSc));
                li.targetYSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragOpenYSc - dySc));
                // Outside mind maps the magnifier follows the target. For frames other than type
                // 4, and for occlusions, it also shows the opposite corner or corners.
                if (this.mZoomIsVisible)
                {
                  this.mAnnotateImage.mZoomInXSc = li.targetXSc;
                  this.mAnnotateImage.mZoomInYSc = li.targetYSc;
                  if ((li instanceof LabelItem))
                  {
                    LabelItem label = (LabelItem)li;
                    if ((label.isFrame) && (label.labelType != 4))
                    {
                      this.mAnnotateImage.mZoomInXSc2 = li.labelXSc;
                      this.mAnnotateImage.mZoomInYSc2 = li.labelYSc;
                    }
                  }
                  if ((li instanceof OccludeItem))
                  {
                    OccludeItem occlude = (OccludeItem)li;
                    // Corners are the centre minus and plus half the size; for example, centre 500
                    // and width 100 give 450 and 550.
                    this.mAnnotateImage.mZoomInXSc2 = li.targetXSc - occlude.targetWidthSc / 2;
                    this.mAnnotateImage.mZoomInYSc2 = li.targetYSc - occlude.targetHeightSc / 2;
                    this.mAnnotateImage.mZoomInXSc3 = li.targetXSc + occlude.targetWidthSc / 2;
                    this.mAnnotateImage.mZoomInYSc3 = li.targetYSc + occlude.targetHeightSc / 2;
                  }
                }
              }
            }
            else if ((this.mAnnotateImage.touchMode == 4) && (!this.mAnnotateImage.touchDownLineParamArrow))
            {
              if ((!this.mAnnotateImage.mMoveCenter) && (!this.mAnnotateImage.touchDownOpenCross))
              {
                LabelItem label = (LabelItem)li;
                // Bends the line. (ux, uy) is the unit vector from the label's bottom centre to
                // the target in pixels. Types d and s take the drag across that direction, h a
                // quarter of the horizontal drag and v a quarter of the vertical drag. d, h and v
                // add to the parameter saved at gesture start, s replaces it, and all of them
                // clamp to -99..99.
                float vx = label.targetX - label.labelCX;
                float vy = label.targetY - label.labelBY;
                float len = (float)Math.sqrt(vx * vx + vy * vy);
                float ux = vx / len;
                float uy = vy / len;
                char lineType = li.lineType;
                if (lineType == ' ') {
                  lineType = this.mAnnotateImage.mLineType;
                }
                if (lineType == 'd')
                {
                  // ux*ux + uy*uy is 1 for a unit vector, so this is half the drag across the
                  // line; for example, a line along x (ux 1, uy 0) with dySc 20 gives 10.
                  int delta = Math.round((dxSc * uy + dySc * ux) * 0.5F / (ux * ux + uy * uy));
                  label.lineParam = Math.min(99, Math.max(-99, this.mAnnotateImage.orgDragLineParamSc + delta));
                }
                else if (lineType == 'h')
                {
                  label.lineParam = Math.min(99, Math.max(-99, this.mAnnotateImage.orgDragLineParamSc + dxSc / 4));
                }
                else if (lineType == 's')
                {
                  label.lineParam = Math.min(99, Math.max(-99, 
                    Math.round((dxSc * uy + dySc * ux) * 0.5F / (ux * ux + uy * uy))));
                }
                else if (lineType == 'v')
                {
                  label.lineParam = Math.min(99, Math.max(-99, this.mAnnotateImage.orgDragLineParamSc - dySc / 4));
                }
              }
              else
              {
                // Otherwise the label end and the target move together by the same delta.
                LabelItem label = (LabelItem)li;
                label.labelXSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragClosedXSc + dxSc));
                label.labelYSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragClosedYSc - dySc));
                li.targetXSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragOpenXSc + dxSc));
                li.targetYSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragOpenYSc - dySc));
                if ((this.mZoomIsVisible) && (label.isFrame) && (label.labelType != 4))
                {
                  this.mAnnotateImage.mZoomInXSc = li.targetXSc;
                  this.mAnnotateImage.mZoomInYSc = li.targetYSc;
                  this.mAnnotateImage.mZoomInXSc2 = li.labelXSc;
                  this.mAnnotateImage.mZoomInYSc2 = li.labelYSc;
                }
              }
            }
            else if (this.mAnnotateImage.touchMode == 3)
            {
              // Mode 3 moves only the label end; the magnifier shows it on the right side, and for
              // frames also shows the target.
              LabelItem label = (LabelItem)li;
              label.labelXSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragClosedXSc + dxSc));
              label.labelYSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragClosedYSc - dySc));
              if (this.mZoomIsVisible)
              {
                this.mAnnotateImage.mZoomInXSc = li.labelXSc;
                this.mAnnotateImage.mZoomInYSc = li.labelYSc;
                this.mAnnotateImage.mZoomOnRight = true;
                if (((li instanceof LabelItem)) && (label.isFrame) && (label.labelType != 4))
                {
                  this.mAnnotateImage.mZoomInXSc2 = li.targetXSc;
                  this.mAnnotateImage.mZoomInYSc2 = li.targetYSc;
                }
              }
            }
            else if (this.mAnnotateImage.touchMode == 5)
            {
              // Mode 5 resizes an occlusion with the opposite corner fixed: the size changes by
              // the full delta, never below 20, and the centre by half of it. For example, centre
              // 500, width 100 and dxSc 40 give centre 520 and width 140, so the left edge stays
              // at 450.
              if (li.touchBottomRight)
              {
                li.targetXSc = Math.max(0, Math.min(999, this.mAnnotateImage.orgDragOpenXSc + dxSc / 2));
                li.targetYSc = Math.max(0, Math.min(999, this.mAnnotateImage.orgDragOpenYSc - dySc / 2));
                OccludeItem occlude = (OccludeItem)li;
                occlude.targetWidthSc = Math.max(20, this.mAnnotateImage.orgDragClosedXSc + dxSc);
                occlude.targetHeightSc = Math.max(20, this.mAnnotateImage.orgDragClosedYSc - dySc);
                if (this.mZoomIsVisible)
                {
                  this.mAnnotateImage.mZoomInXSc = li.targetXSc + occlude.targetWidthSc / 2;
                  this.mAnnotateImage.mZoomInYSc = li.targetYSc + occlude.targetHeightSc / 2;
                  this.mAnnotateImage.mZoomInXSc2 = li.targetXSc - occlude.targetWidthSc / 2;
                  this.mAnnotateImage.mZoomInYSc2 = li.targetYSc - occlude.targetHeightSc / 2;
                }
              }
              else
              {
                // Here the other corner follows the finger, so the signs of the size change flip.
                li.targetXSc = Math.max(0, Math.min(999, this.mAnnotateImage.orgDragOpenXSc + dxSc / 2));
                li.targetYSc = Math.max(0, Math.min(999, this.mAnnotateImage.orgDragOpenYSc - dySc / 2));
                OccludeItem occlude = (OccludeItem)li;
                occlude.targetWidthSc = Math.max(20, this.mAnnotateImage.orgDragClosedXSc - dxSc);
                occlude.targetHeightSc = Math.max(20, this.mAnnotateImage.orgDragClosedYSc + dySc);
                if (this.mZoomIsVisible)
                {
                  this.mAnnotateImage.mZoomInXSc = li.targetXSc - occlude.targetWidthSc / 2;
                  this.mAnnotateImage.mZoomInYSc = li.targetYSc - occlude.targetHeightSc / 2;
                  this.mAnnotateImage.mZoomInXSc2 = li.targetXSc + occlude.targetWidthSc / 2;
                  this.mAnnotateImage.mZoomInYSc2 = li.targetYSc + occlude.targetHeightSc / 2;
                }
              }
            }
            else if ((this.mAnnotateImage.touchMode != 6) && (this.mAnnotateImage.touchMode != 12))
            {
              // Outside modes 6 and 12, a drag that started on the line parameter arrow changes
              // the parameter by the vertical drag. A long drag in mode 1 positions the selected
              // label at the finger and calls addNullLabelAtDragPos.
              if (this.mAnnotateImage.touchDownLineParamArrow)
              {
                int lineParam = this.mAnnotateImage.orgDragLineParamSc - dySc;
                ((LabelItem)li).lineParam = Math.min(99, Math.max(-99, lineParam));
              }
              else if ((this.mAnnotateImage.touchMode == 1) && (Tools.sLengthMu > 3000))
              {
                this.mAnnotateImage.draggingLabel = true;
                this.mAnnotateImage.positionSelectedItem((int)Tools.sCurrRawX, (int)Tools.sCurrRawY);
                this.mAnnotateImage.addNullLabelAtDragPos();
              }
            }
            else
            {
              // Modes 6 and 12 drag a mind map item from its saved position. Items with a parent
              // may go to -1999..1999; items without one only to -999..1999, and moving such an
              // item triggers recentring.
              int newXSc = this.mAnnotateImage.orgDragClosedXSc + dxSc;
              int newYSc = this.mAnnotateImage.orgDragClosedYSc - dySc;
              DragMapItem item = (DragMapItem)li;
              if (item.parent != null)
              {
                item.targetXSc = Math.min(1999, Math.max(-1999, newXSc));
                item.targetYSc = Math.min(1999, Math.max(-1999, newYSc));
              }
              else
              {
                item.targetXSc = Math.min(1999, Math.max(-999, newXSc));
                item.targetYSc = Math.min(1999, Math.max(-999, newYSc));
                this.mAnnotateImage.recenterIfDragMapAndNeeded(false);
              }
              this.mAnnotateImage.clearHalo();
              // Another item under the finger that is neither this item's parent nor its child
              // gets a halo; the end of the gesture moves the dragged item below an item that
              // meets the same test.
              DragMapItem ki = (DragMapItem)item.getOthersItemAt(Tools.sCurrRawX, Tools.sCurrRawY);
              if ((ki != null) && (item.parent != ki) && (ki.parent != li)) {
                ki.showHalo = true;
              }
            }
            updateImageView(false);
          }
          break;
        }
        // Pinch path, reached while a pinch is on or more than one finger is down. The first event
        // of a pinch seeds the font size and saves one undo step for the whole pinch.
        if (!this.mHasPinchGesture)
        {
          this.mPinchFontSizeSc = this.mAnnotateImage.mFontSizeDp;
          this.mAnnotateImage.addCurrentToUndoList();
        }
        this.mHasPinchGesture = true;
        this.mAnnotateImage.hasPinch = true;
        // Occlusion pages move and resize the selected box from the focus and span changes since
        // the pinch began, five times slower when the pinch did not start in the image; without a
        // selection they only redraw.
        if ((this.mImageType != 2) && (this.mImageType != 0))
        {
          if ((this.mImageType == 1) && (this.mAnnotateImage.selectedItem != null))
          {
            OccludeItem occlude = (OccludeItem)this.mAnnotateImage.selectedItem;
            float divisor = this.mAnnotateImage.touchDownInImage ? 1.0F : 5.0F;
            int dxSc = Math.round((Tools.sFocusX - Tools.sDownFocusX) * 1000.0F / this.mAnnotateImage.imWidth / divisor);
            int dySc = Math.round((Tools.sFocusY - Tools.sDownFocusY) * 1000.0F / this.mAnnotateImage.imHeight / divisor);
            int dwSc = Math.round((Tools.sSpanX - Tools.sDownSpanX) * 1000.0F / this.mAnnotateImage.imWidth / divisor);
            int dhSc = Math.round((Tools.sSpanY - Tools.sDownSpanY) * 1000.0F / this.mAnnotateImage.imHeight / divisor);
            occlude.targetXSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragOpenXSc + dxSc));
            occlude.targetYSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragOpenYSc + dySc));
            occlude.targetWidthSc = Math.max(1, this.mAnnotateImage.orgDragClosedXSc + dwSc);
            occlude.targetHeightSc = Math.max(1, this.mAnnotateImage.orgDragClosedYSc + dhSc);
            this.mImageView.setImageBitmap(this.mAnnotateImage.draw(this.mImageView.getWidth(), 
              this.mImageView.getHeight()));
            return true;
          }
          updateImageView(false);
          break;
        }
        if (li == null)
        {
          // With nothing selected, the common font size scales, clamped to 5..30 on the annotate
          // page and 1..40 on mind maps; for example, 12 with factor 1.1 becomes 13.2.
          this.mPinchFontSizeSc *= Tools.sIncrementalScalingFactor;
          float minSize = (this.mImageType == 2) ? 1.0F : 5.0F;
          float maxSize = (this.mImageType == 2) ? 40.0F : 30.0F;
          this.mPinchFontSizeSc = Math.max(minSize, Math.min(this.mPinchFontSizeSc, maxSize));
          this.mAnnotateImage.setFontSize(this.mPinchFontSizeSc, false);
          // On a mind map, while inside those limits, the first item shifts by the focus change
          // minus (focus - first item) * (factor - 1). For example, focus at 600, first item at
          // 500, factor 1.1 and no focus movement move the first item by -10.
          if ((this.mImageType == 2) && (this.mAnnotateImage.hasItems()) && 
            (this.mPinchFontSizeSc > minSize) && (this.mPinchFontSizeSc < maxSize))
          {
            // keep the pinch focus point in place while the map scales
            float focusXSc = (Tools.sDownFocusX - this.mAnnotateImage.imX) * 1000.0F / 
              (this.mAnnotateImage.imX2 - this.mAnnotateImage.imX);
            float focusYSc = (Tools.sDownFocusY - this.mAnnotateImage.imY) * 1000.0F / 
              (this.mAnnotateImage.imY2 - this.mAnnotateImage.imY);
            float shiftXSc = Tools.sFocusXChange * 1.0F * 1000.0F / (this.mAnnotateImage.imX2 - this.mAnnotateImage.imX);
            float shiftYSc = Tools.sFocusYChange * 1.0F * 1000.0F / (this.mAnnotateImage.imY2 - this.mAnnotateImage.imY);
            this.mAnnotateImage.mItems.get(0).targetXSc += Math.round(shiftXSc - (focusXSc - 
              this.mAnnotateImage.mItems.get(0).targetXSc) * 1.0F * (Tools.sIncrementalScalingFactor - 1.0F));
            this.mAnnotateImage.mItems.get(0).targetYSc += Math.round(shiftYSc - (focusYSc - 
              this.mAnnotateImage.mItems.get(0).targetYSc) * 1.0F * (Tools.sIncrementalScalingFactor - 1.0F));
          }
        }
        else if (this.mImageType == 2)
        {
          // A selected mind map item, or each item of a multi-selection, has its distances and
          // font sizes scaled and is rotated by the span angle change.
          if (this.mAnnotateImage.noMultiSelect())
          {
            DragMapItem item = (DragMapItem)li;
            item.scaleAllDistancesAndFontSizes(Tools.sIncrementalScalingFactor);
            this.mAnnotateImage.rotateDragMap(item, Tools.sSpanAngleChange, true);
          }
          else
          {
            for (AnnotateItem ki : this.mAnnotateImage.mMultiSel)
            {
              DragMapItem item = (DragMapItem)ki;
              item.scaleAllDistancesAndFontSizes(Tools.sIncrementalScalingFactor);
              this.mAnnotateImage.rotateDragMap(item, Tools.sSpanAngleChange, true);
            }
          }
        }
        else
        {
          // An annotate item's own font size scales, clamped to 10..30.
          float fontSize = Math.max(10.0F, Math.min(li.getFontSizeDp() * Tools.sIncrementalScalingFactor, 30.0F));
          this.mAnnotateImage.setThisFontSize(fontSize, false);
        }
        this.mImageView.setImageBitmap(this.mAnnotateImage.draw(this.mImageView.getWidth(), 
          this.mImageView.getHeight()));
        return true;
      }
      // Slider moves: the finger's Y maps to a position, with 20 px giving 1, 80 px giving 0 and,
      // for example, 50 px giving 0.5. Positions outside 0..1, or moves before a tap has set up a
      // range, are ignored.
      if (ctrl == this.mZoomSelectionButton)
      {
        float zoomPos = 1.0F - (Tools.sCurrPosY - 20) / 60.0F;
        if ((!(zoomPos > 1.0F)) && (!(zoomPos < 0.0F)) && (this.mZoomRange != null))
        {
          // Clearing the first target keeps the slider where the finger puts it when the animation
          // ends.
          this.mFirstTargetZoomPos = -1.0F;
          gotoClozeZoomPos(zoomPos);
        }
        return true;
      }
      break;
    // Gesture start: clears the pinch, magnifier and drag state left by the previous gesture.
    case 20: 
      this.mHasPinchGesture = false;
      this.mIsFirstTouchDownOnItem = false;
      
      this.mAnnotateImage.hasPinch = false;
      this.mZoomIsVisible = false;
      
      this.mLastPosSc = null;
      
      if (ctrl == this.mImageView)
      {
        // On the image, the current state is remembered and the item at the down point is
        // selected. The gesture counts as a first touch on an item when that selects a different
        // item.
        AnnotateItem prevSelectedItem = this.mAnnotateImage.selectedItem;
        
        this.mZoomRange = null;
        this.mCloneProcessed = false;
        

        this.mAnnotateImage.rememberCurrentState();
        
        this.mAnnotateImage.draggingLabel = false;
        this.mAnnotateImage.selectItemAt((int)Tools.sDownRawX, (int)Tools.sDownRawY);
        this.mIsFirstTouchDownOnItem = ((this.mAnnotateImage.selectedItem != null) && (this.mAnnotateImage.selectedItem != prevSelectedItem));
        // For mind maps, the first base item's positions are saved as the start of a possible pan.
        if ((this.mIsFirstTouchDownOnItem) && (this.mImageType == 2)) {
          this.mAnnotateImage.saveOrgPositions(this.mAnnotateImage.mBaseItems.get(0));
        }
        // A gesture that starts directly on an item records the tap interval and clears the
        // pending annotation kind.
        if (this.mAnnotateImage.directTouch)
        {
          this.mTapInterval = (System.currentTimeMillis() - this.mLastTapTime);
          this.mLastTapTime = System.currentTimeMillis();
          resetAddButton();
        }
        // On the annotate page, a down in the image with an image set and outside mode 11 works as
        // follows: kind 1 creates a zero-size label at the down point at once, and any other
        // pending value, including -1, arms mode 14 so that a long drag creates the annotation.
        if ((this.mImageType == 0) && (this.mAnnotateImage.touchDownInImage) && 
          (this.mAnnotateImage.mFilenameSet) && 
          (this.mAnnotateImage.touchMode != 11))
        {
          if (this.mAddAnnotationType != 1)
          {
            this.mAnnotateImage.touchMode = 14;
          }
          else
          {
            LabelItem label = this.mAnnotateImage.addLabel("", this.mAnnotateImage.touchDownXSc, this.mAnnotateImage.touchDownYSc, 0, 0, "", "", "", -1.0F, ' ', ' ', ' ', ' ', ' ', 0, ' ', false, "");
            
            this.mAnnotateImage.touchMode = 0;
            this.mAnnotateImage.directTouch = true;
            this.mAnnotateImage.selectedItem = label;
            this.mAnnotateImage.touchDownClosedCross = true;
          }
        }
        else if ((this.mImageType == 2) && (this.mAnnotateImage.hasItems()))
        {
          // Mind maps first validate the child positions of the previously selected item. A down
          // in the empty image, outside mode 15, arms the pan in mode 7 from the first item's
          // saved position.
          if (li != null)
          {
            DragMapItem item = ((DragMapItem)li);
            item.validateChildPositions();
          }
          if ((this.mAnnotateImage.touchDownInImage) && 
            (this.mAnnotateImage.touchMode != 15))
          {
            this.mAnnotateImage.touchMode = 7;
            this.mAnnotateImage.saveOrgPositions(this.mAnnotateImage.mItems.get(0));
          }
        }
        else if (((this.mImageType == 0) || (this.mImageType == 1)) && 
          (this.mAnnotateImage.touchMode == 11) && (this.mAnnotateImage.mFilenameSet))
        {
          // Mode 11 on an image page clones at once through the clone command. A copy of a picture
          // label is then dragged in mode 4 with its centre grabbed, and an occlusion copy in mode
          // 2.
          this.mAnnotateImage.addCurrentToUndoList();
          onClick(R.id.clone_button);
          if (this.mImageType == 0)
          {
            if (((LabelItem)this.mAnnotateImage.selectedItem).labelType > 1)
            {
              this.mAnnotateImage.touchMode = 4;
              this.mAnnotateImage.selectedItem.centerTouched = true;
              this.mCloneProcessed = true;
            }
          }
          else
          {
            this.mAnnotateImage.touchMode = 2;
            this.mCloneProcessed = true;
          }
          this.mAnnotateImage.directTouch = true;
        }
        else if ((this.mImageType == 1) && (this.mAnnotateImage.touchDownInImage) && 
          (this.mAnnotateImage.mFilenameSet)) {
          // A down in an occlusion page's image arms mode 13, so that a long drag draws a new box.
          this.mAnnotateImage.touchMode = 13;
        }
        updateImageView();
        

        this.mMultiSelectProcessed = false;
      }
      else if (ctrl == this.mZoomSelectionButton)
      {

        // A slider gesture saves one undo step before the zoom changes.
        this.mAnnotateImage.addCurrentToUndoList();
      }
      break;
    default: 
      // One-finger gesture end; code 32 also saves an undo step first.
      if ((((touchCode >= 0) && (touchCode <= 28)) || (touchCode == 32)) && (Tools.sNFingers == 1))
      {
        if (ctrl == this.mImageView)
        {
          this.mAnnotateImage.draggingLabel = false;
          if (touchCode == 32) {
            this.mAnnotateImage.addCurrentToUndoList();
          }
          // A long press in the image of an annotate page whose default kind is 1 creates a label
          // at the down point and opens its editor as case 433 stage 11. Stage 11 is label type 1
          // plus 10, so the editor's New button arms another label of that kind.
          if ((touchCode == 1) && (this.mAnnotateImage.touchDownInImage))
          {
            if ((this.mImageType == 0) && 
              (this.mAnnotateImage.mDefaultAnnotation == 1))
            {
              Tools.haptic(this.mTitleImage, 1);
              
              LabelItem label = this.mAnnotateImage.addLabel("", this.mAnnotateImage.touchDownXSc, this.mAnnotateImage.touchDownYSc, 0, 0, "", "", "", -1.0F, ' ', ' ', ' ', ' ', ' ', 0, ' ', false, "");
              
              this.mAnnotateImage.touchMode = 0;
              this.mAnnotateImage.directTouch = true;
              this.mAnnotateImage.selectedItem = label;
              this.mAnnotateImage.touchDownClosedCross = true;
              this.mComCode = 433;
              this.mComStage = 11;
              
              Alerts.editInputDialog(this, this, "Edit Label", "", "", "", "", R.string.ok_button, R.string.new_button, R.string.cancel_button, 393217, null, true, true, 0, 0, 0);
            }
          }
          // Hint resource to show in the bubble at the end; 0 leaves the choice to
          // updateBubbleGroup.
          int messageId = 0;
          if (li != null) {
            // Positions read during the drag are handed back to the item.
            if (this.mLastPosSc != null) {
              li.getPositions(this.mLastPosSc);
            }
            // A long press in the image on a mind map adds an item to the closest item.
            if ((this.mAnnotateImage.touchDownInImage) && (touchCode == 1))
            {
              if (this.mImageType == 2)
              {
                Tools.haptic(this.mTitleImage, 1);
                addDragItemToClosest();

              }
              
            }
            else if ((!this.mAnnotateImage.touchDownInImage) && 
              (!this.mAnnotateImage.touchDownOpenCross))
            {
              // A repeated tap on the centre flips whether drags move the centre, then saves the
              // positions and an undo step.
              if ((this.mAnnotateImage.centerRetapped) && (touchCode == 0))
              {
                this.mAnnotateImage.mMoveCenter = !this.mAnnotateImage.mMoveCenter;
                this.mAnnotateImage.saveOrgPositions(li);
                this.mAnnotateImage.addCurrentToUndoList();


              }
              else if (this.mAnnotateImage.touchDownClosedCross)
              {
                // A tap on the closed cross switches labels other than type 1 between modes 3 and
                // 4 and flips centerTouched; for occlusions it flips which corner a resize moves.
                if (touchCode == 0)
                {
                  if (((this.mAnnotateImage.selectedItem instanceof LabelItem)) && 
                    (((LabelItem)li).labelType != 1))
                  {
                    if (this.mAnnotateImage.touchMode == 4) {
                      this.mAnnotateImage.touchMode = 3;
                    } else {
                      this.mAnnotateImage.touchMode = 4;
                    }
                    li.centerTouched = !li.centerTouched;
                  }
                  else if ((this.mAnnotateImage.selectedItem instanceof OccludeItem))
                  {
                    li.touchBottomRight = !li.touchBottomRight;
                  }
                }
                // Any gesture on the closed cross ends by rectifying the marker and saving the
                // positions and an undo step.
                rectifyMarker(false);
                
                this.mAnnotateImage.saveOrgPositions(li);
                this.mAnnotateImage.addCurrentToUndoList();


              }
              else if (this.mAnnotateImage.touchDownLineParamArrow)
              {
                this.mAnnotateImage.saveOrgPositions(li);
                this.mAnnotateImage.addCurrentToUndoList();


              }
              else if (this.mAnnotateImage.hasPinch)
              {
                this.mAnnotateImage.saveOrgPositions(li);
                this.mAnnotateImage.addCurrentToUndoList();
                this.mAnnotateImage.hasPinch = false;


              }
              else if ((this.mAnnotateImage.touchMode == 8) && 
                (touchCode == 0) && (li != null))
              {
                // Modes 8, 9 and 10 turn a tap into the delete, add and clone commands after an
                // undo step.
                this.mAnnotateImage.addCurrentToUndoList();
                onClick(R.id.delete_button);


              }
              else if ((this.mAnnotateImage.touchMode == 9) && 
                (touchCode == 0) && (li != null))
              {
                this.mAnnotateImage.addCurrentToUndoList();
                onClick(R.id.add_button);
                this.mAnnotateImage.directTouch = true;


              }
              else if ((touchCode == 0) && (this.mAnnotateImage.touchMode == 15))
              {
                // Mode 15 asks for the quick start hints again: the persistent flag for this page
                // type is set, its counter is reset and the bubble is unhidden.
                Settings.setInitialContextHelpFlag(this.mImageType + 134);
                sUpdates[this.mImageType] = 0;
                sHideQuickStart[this.mImageType] = false;
                updateBubbleGroup(true);


              }
              else if ((touchCode == 0) && (this.mAnnotateImage.touchMode == 21))
              {
                // Mode 21 opens the default annotation dialog by replaying the add button's long
                // click, with the click guard cleared so the call is not dropped.
                Settings.sLastClickTime = 0L;
                onLongClick(this.mAddButton);


              }
              else if ((this.mAnnotateImage.touchMode == 10) && 
                (touchCode == 0) && (li != null))
              {
                this.mAnnotateImage.addCurrentToUndoList();
                onClick(R.id.clone_button);
                this.mAnnotateImage.directTouch = true;


              }
              else if ((this.mAnnotateImage.touchMode == 16) && 
                (touchCode == 0) && (li != null))
              {
                // Mode 16 adds all siblings of the item, that is its parent's nodes, to the
                // multi-selection without duplicates.
                this.mAnnotateImage.addCurrentToUndoList();
                
                DragMapItem item = ((DragMapItem)li);
                for (AnnotateItem ki : item.parent.mNodes) {
                  if (!this.mAnnotateImage.mMultiSel.contains(ki)) {
                    this.mAnnotateImage.mMultiSel.add(ki);
                  }
                }
              }
              else if ((this.mAnnotateImage.touchMode == 17) && 
                (touchCode == 0) && (li != null))
              {
                // Mode 17 selects everything below the item; mode 20 makes the multi-selection all
                // base items.
                this.mAnnotateImage.addCurrentToUndoList();
                ((DragMapItem)li).selectAllBelow();
                this.mAnnotateImage.directTouch = true;


              }
              else if ((this.mAnnotateImage.touchMode == 20) && 
                (touchCode == 0) && (li != null))
              {
                this.mAnnotateImage.addCurrentToUndoList();
                this.mAnnotateImage.mMultiSel = new ArrayList<>();
                this.mAnnotateImage.mMultiSel.addAll(this.mAnnotateImage.mBaseItems);
                this.mAnnotateImage.directTouch = true;


              }
              else if ((this.mAnnotateImage.touchMode != 11) || 
                (li == null))
              {
                // A frame is normalised so the target holds the larger coordinates; for example,
                // target X 300 and label X 700 become 700 and 300.
                boolean isLabel = li instanceof LabelItem;
                if ((isLabel) && (((LabelItem)li).isFrame))
                {
                  if (li.targetXSc < li.labelXSc)
                  {
                    int bb = li.targetXSc;
                    li.targetXSc = li.labelXSc;
                    li.labelXSc = bb;
                  }
                  if (li.targetYSc < li.labelYSc)
                  {
                    int zz = li.targetYSc;
                    li.targetYSc = li.labelYSc;
                    li.labelYSc = zz;
                  }
                  updateImageView();
                }
                if (this.mAnnotateImage.directTouch) {
                  // A long press on an item toggles it in the multi-selection. The first addition
                  // also adds the previously selected item, so two items form the group, and shows
                  // a hint. Removing an item selects the last remaining one, or clears the
                  // selection when none is left.
                  if (touchCode == 1)
                  {
                    Tools.haptic(this.mTitleImage, 1);
                    if (!this.mAnnotateImage.mMultiSel.contains(li))
                    {
                      if (this.mAnnotateImage.noMultiSelect()) {
                        messageId = R.string.hint_enter_multi_selection;
                      }
                      this.mAnnotateImage.mMultiSel.add(li);
                      if ((this.mAnnotateImage.prevSelectedItem != null) && 
                        (!this.mAnnotateImage.mMultiSel.contains(this.mAnnotateImage.prevSelectedItem))) {
                        this.mAnnotateImage.mMultiSel.add(this.mAnnotateImage.prevSelectedItem);
                      }
                    }
                    else
                    {
                      this.mAnnotateImage.mMultiSel.remove(li);
                      li.isSelected = false;
                      if (this.mAnnotateImage.hasMultiSelect())
                      {
                        this.mAnnotateImage.selectedItem = this.mAnnotateImage.mMultiSel
                          .get(this.mAnnotateImage.mMultiSel.size() - 1);
                      }
                      else {
                        this.mAnnotateImage.clearSelection();
                      }
                    }
                    updateImageView();
                    

                    this.mAnnotateImage.directTouch = true;
                    this.mMultiSelectProcessed = true;
                  }
                  else
                  {
                    // A short tap (under 1000 in Tools.sLengthMu) while a multi-selection exists
                    // toggles the item, at most once per gesture.
                    if ((this.mAnnotateImage.hasMultiSelect()) && 
                      (!this.mMultiSelectProcessed) && (Tools.sLengthMu < 1000))
                    {
                      this.mMultiSelectProcessed = true;
                      if (!this.mAnnotateImage.mMultiSel.contains(li))
                      {
                        this.mAnnotateImage.mMultiSel.add(li);
                      }
                      else
                      {
                        this.mAnnotateImage.mMultiSel.remove(li);
                        li.isSelected = false;
                        if (this.mAnnotateImage.hasMultiSelect())
                        {
                          this.mAnnotateImage.selectedItem = this.mAnnotateImage.mMultiSel
                            .get(this.mAnnotateImage.mMultiSel.size() - 1);
                          this.mAnnotateImage.selectedItem.isSelected = true;
                        }
                        else {
                          this.mAnnotateImage.clearSelection();
                        }
                      }
                    }
                    // Drags in modes 3, 4 and 6, or in mode 5 on an occlusion, end by tidying up.
                    // Labels are rectified. A mind map item dropped on another item that is
                    // neither its parent nor its child, in a gesture that did not newly select it,
                    // is moved below that item.
                    if ((this.mAnnotateImage.touchMode == 3) || 
                      (this.mAnnotateImage.touchMode == 4) || ((this.mAnnotateImage.touchMode == 5) && ((li instanceof OccludeItem))) || 
                      
                      (this.mAnnotateImage.touchMode == 6))
                    {
                      if (isLabel) {
                        rectifyMarker(false);
                      } else if ((li instanceof DragMapItem))
                      {
                        DragMapItem item = (DragMapItem)li;
                        
                        DragMapItem ki = (DragMapItem)item.getOthersItemAt(Tools.sCurrRawX, 
                          Tools.sCurrRawY);
                        if ((ki != null) && (item.parent != ki) && 
                          (ki.parent != li) && 
                          (!this.mIsFirstTouchDownOnItem))
                        {
                          this.mAnnotateImage.moveItemBelowOtherItem(li, ki, true);
                          
                          // The new parent's child positions are checked after 200 ms, and the
                          // image is redrawn when validateChildPositions returns true.
                          this.mHandler.postDelayed(new Runnable()
                          {
                            @Override
                            public void run()
                            {
                              if ((_AnnotateImagePage.this.mAnnotateImage.selectedItem != null) && 
                                (((DragMapItem)_AnnotateImagePage.this.mAnnotateImage.selectedItem).validateChildPositions())) {
                                _AnnotateImagePage.this.updateImageView();
                              }
                            }
                          }, 200L);

                        }
                        else
                        {

                          // Otherwise the item's own children, then its parent's children, are
                          // validated, with a redraw whenever a check returns true.
                          if ((this.mAnnotateImage.selectedItem != null) && 
                            (((DragMapItem)this.mAnnotateImage.selectedItem).validateChildPositions())) {
                            updateImageView();
                          }
                          
                          if ((this.mAnnotateImage.selectedItem != null) && (((DragMapItem)this.mAnnotateImage.selectedItem).parent != null) && 
                            (((DragMapItem)this.mAnnotateImage.selectedItem).parent
                            .validateChildPositions()))
                          {
                            updateImageView();
                          }
                        }
                      }
                      // Positions are saved as the start of the next drag, and an undo step is
                      // recorded.
                      this.mAnnotateImage.saveOrgPositions(li);
                      
                      this.mAnnotateImage.addCurrentToUndoList();
                    }
                    else
                    {
                      if (isLabel) {
                        rectifyMarker(false);
                      } else if ((li instanceof DragMapItem))
                      {
                        Rect cb = new Rect(
                          0, 0, this.mImageView.getWidth(), this.mImageView.getHeight());
                        
                        DragMapItem item = (DragMapItem)li;
                        // scroll the map so that an item dropped off screen comes back into view
                        if (!cb.contains(item.labelCX, item.labelBY))
                        {
                          int dx;
                          // Scroll amount example: a label centre at -40 px, an item width of 100
                          // px and an image width of 1000 px give dx = round((-40 - 50) * 1000 /
                          // 1000) = -90, and subtracting it moves the first base item 90 units
                          // right.
                          if (item.labelCX < 0)
                          {
                            dx = Math.round((item.labelCX - 
                              li.rOut.width() / 2.0F) * 1000.0F / this.mAnnotateImage.imWidth);
                          }
                          else if (item.labelCX > cb.width())
                          {
                            dx = Math.round((item.labelCX - cb.width() + 
                              li.rOut.width() / 2.0F) * 1000.0F / this.mAnnotateImage.imWidth);
                          }
                          else {
                            dx = 0;
                          }
                          int dy;
                          if (item.labelBY < 0)
                          {
                            dy = Math.round((item.labelBY - 
                              li.rOut.height()) * 1000.0F / this.mAnnotateImage.imHeight);
                          }
                          else if (item.labelBY > cb.height())
                          {
                            dy = Math.round((item.labelBY - cb.height() + 
                              li.rOut.height()) * 1000.0F / this.mAnnotateImage.imHeight);
                          }
                          else {
                            dy = 0;
                          }
                          this.mAnnotateImage.mBaseItems.get(0).targetXSc -= dx;
                          this.mAnnotateImage.mBaseItems.get(0).targetYSc -= dy;
                          updateImageView();
                        }
                      }
                      // The target becomes the start of the next drag, and an undo step is
                      // recorded.
                      this.mAnnotateImage.orgDragOpenXSc = li.targetXSc;
                      this.mAnnotateImage.orgDragOpenYSc = li.targetYSc;
                      this.mAnnotateImage.addCurrentToUndoList();


                    }
                    

                  }
                  
                }
                else if ((this.mAnnotateImage.touchDownInImage) && 
                  (touchCode == 1) && ((li instanceof OccludeItem)))
                {
                  // A long press in the image with an occlusion selected copies it through case
                  // 435 stage 2 and leaves the copy in a drag.
                  Tools.haptic(this.mTitleImage, 1);
                  this.mComCode = 435;
                  this.mComStage = 2;
                  onDismiss(null);
                  updateImageView();
                  this.mAnnotateImage.directTouch = true;
                  break;
                }
                
                // A second tap within 500 ms on a reselected single item, when no multi-selection
                // toggle happened in this gesture, opens the icon picker in mode 12 and the label
                // editor otherwise.
                if ((this.mAnnotateImage.itemReselected) && (this.mTapInterval < 500L) && 
                  (touchCode == 0) && 
                  (this.mAnnotateImage.noMultiSelect()) && 
                  (!this.mMultiSelectProcessed))
                {
                  if (this.mAnnotateImage.touchMode == 12)
                  {
                    onClick(R.id.icon_button);
                  }
                  else
                  {
                    this.mComCode = 433;
                    this.mComStage = 0;
                    if (isLabel) {
                      // Labels use stage label type plus 10, so the editor's New button can arm
                      // another annotation of the same kind.
                      this.mComStage = (((LabelItem)li).labelType + 10);
                    }
                    // The edit placeholder is removed and // separators become line breaks for
                    // editing; case 433 turns the line breaks back into //.
                    String label = li.label.replace(LabelItem.TAP_TO_EDIT, "").replace("//", "\n");
                    String hint = li.hint.replace(LabelItem.TAP_TO_EDIT, "").replace("//", "\n");
                    Alerts.editInputDialog(this, this, "Edit Label", "", label, (li.containsCloze) ? "💡 Hint" : "", hint, R.string.ok_button, 
                    
                      (this.mImageType == 2) ? R.string.icon_button : 
                      R.string.new_button, R.string.cancel_button, 393217, null, true, true, 0, 0, 0);
                  }
                } else if (this.mAnnotateImage.touchMode == 1)
                {
                  // Ending a label drag in mode 1 moves the label to the drop position and
                  // renumbers the items.
                  this.mAnnotateImage.relocateSelectedLabelToDragPos();
                  this.mAnnotateImage.reIndex();
                }
                this.mAnnotateImage.dragLoc = ' ';

              }
              else
              {
                this.mCloneProcessed = false;
              }
              
            }
            else
            {

              // A gesture that started in the image or on the open cross rectifies the marker by
              // moving its target.
              rectifyMarker(true);
              
              if (this.mAddAnnotationType >= 0)
              {
                boolean isLabel = li instanceof LabelItem;
                if (isLabel) {
                  // A freshly placed annotation shorter than 50 units is stretched 50 times along
                  // its direction; for example, label X 100 and target X 101 give target X 150.
                  if ((((LabelItem)li).labelType != 1) && 
                    (Math.sqrt((li.targetXSc - ((LabelItem)li).labelXSc) * (li.targetXSc - ((LabelItem)li).labelXSc) + (li.targetYSc - 
                    ((LabelItem)li).labelYSc) * (li.targetYSc - ((LabelItem)li).labelYSc)) < 50.0D))
                  {
                    li.targetXSc = (((LabelItem)li).labelXSc + (li.targetXSc - ((LabelItem)li).labelXSc) * 50);
                    li.targetYSc = (((LabelItem)li).labelYSc + (li.targetYSc - ((LabelItem)li).labelYSc) * 50);
                  }
                }
                resetAddButton();
                // A new annotation without text opens the Add Label editor as case 433 at stage
                // label type plus 10, so cancelling deletes the annotation while its label is
                // still empty.
                if (li.label.trim().isEmpty())
                {
                  this.mComCode = 433;
                  this.mComStage = (((LabelItem)li).labelType + 10);
                  
                  Alerts.sTextResult2 = "";
                  Alerts.editInputDialog(this, this, "Add Label", "", "", R.string.ok_button, R.string.new_button, R.string.cancel_button, 393217, null, true, R.string.add_annotation_button_help, R.string.hint_label_text);
                }
                if ((isLabel) && (((LabelItem)li).isFrame))
                {
                  if (li.targetXSc < li.labelXSc)
                  {
                    int bb = li.targetXSc;
                    li.targetXSc = li.labelXSc;
                    li.labelXSc = bb;
                  }
                  if (li.targetYSc < li.labelYSc)
                  {
                    int zz = li.targetYSc;
                    li.targetYSc = li.labelYSc;
                    li.labelYSc = zz;
                  }
                  updateImageView();
                }
              }
              else if ((touchCode == 0) && (this.mAnnotateImage.touchDownOpenCross))
              {
                // A tap on the open cross of a label other than type 1 switches between modes 3
                // and 4.
                if (((this.mAnnotateImage.selectedItem instanceof LabelItem)) && 
                  (((LabelItem)li).labelType != 1))
                {
                  if (this.mAnnotateImage.touchMode == 4) {
                    this.mAnnotateImage.touchMode = 3;
                  } else {
                    this.mAnnotateImage.touchMode = 4;
                  }
                  li.centerTouched = (!li.centerTouched);
                }
              }
              this.mAnnotateImage.saveOrgPositions(li);
              
              this.mAnnotateImage.addCurrentToUndoList();
            }
          }
          else if ((touchCode == 0) && (this.mAnnotateImage.touchMode == 15))
          {
            // Same quick start re-enable as above, for a tap with no item selected.
            Settings.setInitialContextHelpFlag(this.mImageType + 134);
            sUpdates[this.mImageType] = 0;
            sHideQuickStart[this.mImageType] = false;
            updateBubbleGroup(true);


          }
          else if ((touchCode == 0) && (this.mAnnotateImage.touchMode == 21))
          {
            // Same default annotation shortcut as above, with no item selected.
            Settings.sLastClickTime = 0L;
            onLongClick(this.mAddButton);


          }
          else if ((touchCode == 1) && (this.mAnnotateImage.touchDownInImage))
          {
            // Without a selection, a long press in a mind map's image also adds to the closest
            // item.
            if (this.mImageType == 2)
            {
              Tools.haptic(this.mTitleImage, 1);
              addDragItemToClosest();
            }
          }
          else if (this.mImageType == 2)
          {
            // A mind map without a selection is recentred if needed, and with fewer than three
            // items the tap-to-select hint shows.
            this.mAnnotateImage.recenterIfDragMapAndNeeded(false);
            if (this.mAnnotateImage.mItems.size() < 3) {
              messageId = R.string.hint_tap_to_select_mindmap;
            }
          }
          else if (!this.mAnnotateImage.mFilename.isEmpty())
          {
            // Image pages that have items hint at tapping to select.
            if (this.mAnnotateImage.hasItems())
            {
              if (this.mImageType == 0) {
                messageId = R.string.hint_tap_to_select_label;
              } else if (this.mImageType == 1) {
                messageId = R.string.hint_tap_to_select_occlusion;
              }
            }
          }
          // Raw deltas are cleared so the next gesture starts without a stale offset.
          Tools.sDeltaRawY = 0.0F;
          Tools.sDeltaRawX = 0.0F;
          // A plain tap that hit no item, cross or arrow clears the selection.
          if ((touchCode == 0) && (!this.mAnnotateImage.directTouch) && 
            (!this.mAnnotateImage.touchDownOpenCross) && 
            (!this.mAnnotateImage.touchDownClosedCross) && 
            (!this.mAnnotateImage.touchDownLineParamArrow)) {
            this.mAnnotateImage.clearSelection();
          }
          updateImageView();
          
          updateBubbleGroup(false, messageId);
          
          hideZooms();
          
          this.mAnnotateImage.clearCurrentState();


        }
        else if (ctrl == this.mZoomSelectionButton)
        {
          // Slider tap. The range is recomputed each time, and startingNew is true when no slider
          // gesture is in progress.
          Tools.haptic(ctrl, 0);
          boolean startingNew = this.mZoomRange == null;
          
          this.mZoomRange = this.mAnnotateImage.getZoomRange(this.mImageView
            .getWidth(), this.mImageView.getHeight(), 0, 4, 1);
          if (this.mZoomRange[0].length == 2)
          {
            // Current position of the common font size inside the range. It is linear for two
            // points; for three points the two halves map to 0..0.5 and 0.5..1, so range 10, 20,
            // 40 and size 15 give 0.25. The result is clamped to 0.01..0.99.
            this.mCurrZoomPos = ((this.mAnnotateImage.mFontSizeDp - 
              this.mZoomRange[0][0]) / (this.mZoomRange[0][(this.mZoomRange[0].length - 1)] - 
              this.mZoomRange[0][0]));
          }
          else if (this.mZoomRange[0].length == 3)
          {
            if (this.mAnnotateImage.mFontSizeDp < this.mZoomRange[0][1])
            {
              this.mCurrZoomPos = ((this.mAnnotateImage.mFontSizeDp - 
                this.mZoomRange[0][0]) / (this.mZoomRange[0][1] - this.mZoomRange[0][0]) / 2.0F);
            }
            else
            {
              this.mCurrZoomPos = ((this.mAnnotateImage.mFontSizeDp - 
                this.mZoomRange[0][1]) / (this.mZoomRange[0][2] - this.mZoomRange[0][1]) / 2.0F + 0.5F);
              
            }
          }
          else {
            this.mCurrZoomPos = 0.0F;
          }
          this.mCurrZoomPos = Math.max(0.01F, Math.min(0.99F, this.mCurrZoomPos));
          
          // touches above or below the slider jump to the ends, or to the middle of a three-step range
          float touchZoomPos = 1.0F - (Tools.sCurrPosY - 20) / 60.0F;
          float targetZoomPos = 0.5F;
          // With three points, tapping above while below 0.25, or below while above 0.75, goes to
          // the middle 0.5 first instead of the end.
          if (touchZoomPos > 1.0F)
          {
            if ((!(this.mCurrZoomPos < 0.25F)) || (this.mZoomRange[0].length <= 2)) {
              targetZoomPos = 1.0F;
            }
          }
          else if (touchZoomPos < 0.0F)
          {
            if ((!(this.mCurrZoomPos > 0.75F)) || (this.mZoomRange[0].length <= 2)) {
              targetZoomPos = 0.0F;
            }
          }
          else
          {
            targetZoomPos = Math.max(0.0F, Math.min(1.0F, touchZoomPos));
          }
          float gotoZoomPos = 1.0F;
          // A new zoom replaces the range with two-point rows from the current font size and first
          // item position to the values interpolated at the target. It animates from 0 to 1, and
          // mFirstTargetZoomPos then sets the slider to the target.
          if (startingNew)
          {
            this.mZoomRange = new float[][] { { this.mAnnotateImage.mFontSizeDp, 
              this.mAnnotateImage.interpolate(this.mZoomRange[0], targetZoomPos) }, { this.mAnnotateImage.mBaseItems.get(0)
              .targetXSc, this.mAnnotateImage.interpolate(this.mZoomRange[1], targetZoomPos) }, { this.mAnnotateImage.mBaseItems
              .get(0).targetYSc, this.mAnnotateImage.interpolate(this.mZoomRange[2], targetZoomPos) } };
            
            this.mFirstTargetZoomPos = targetZoomPos;
            this.mCurrZoomPos = 0.0F;
          }
          else
          {
            this.mFirstTargetZoomPos = -1.0F;
            // During an existing zoom, the tap position itself is the target.
            gotoZoomPos = targetZoomPos;
          }
          gotoClozeZoomPos(gotoZoomPos);
          return true;
        }
        updateButtonVisibility();
      }
      hideZooms();
      break;
    }
    return false;
  }

    /**
     * Turns the flag off at once but clears the magnifier points and redraws only after
     * DELAY_TO_ZOOM, so the last magnified view stays briefly; when the magnifier is already off
     * nothing happens.
     */
    private void hideZooms() {
        if (!mZoomIsVisible) return;
        mZoomIsVisible = false;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAnnotateImage != null) {
                    mAnnotateImage.mZoomInXSc = -1;
                    mAnnotateImage.mZoomInYSc = -1;
                    mAnnotateImage.mZoomInXSc2 = -1;
                    mAnnotateImage.mZoomInYSc2 = -1;
                    mAnnotateImage.mZoomInXSc3 = -1;
                    mAnnotateImage.mZoomInYSc3 = -1;
                    updateImageView();
                }
            }
        }, DELAY_TO_ZOOM);
    }

    /**
     * Sets the animation target and starts stepping at once, unless the slider is already there.
     */
    private void gotoClozeZoomPos(float target) {
        mTargetZoomPos = target;
        if (mCurrZoomPos == target) return; // nothing to do
        startRunnableDelayed(new ZoomRunnable(), 0);
    }

    /**
     * Cancels the pending step before posting the new one; a null runnable only cancels. The
     * recorded start time feeds the 20 ms spacing in ZoomRunnable.
     */
    private void startRunnableDelayed(Runnable runnable, int delayMs) {
        if (mRunnable != null) mHandler.removeCallbacks(mRunnable);
        mRunnable = runnable;
        mLastRunnableStart = System.currentTimeMillis();
        if (mRunnable != null) mHandler.postDelayed(mRunnable, delayMs);
    }

    // after dragging the target point, rectify the marker (if top/bottom/left/right placement)
    private void rectifyMarker(boolean relocateTarget) { // false=relocate label
        // Only label type 3 is rectified.
        if (mAnnotateImage.selectedItem == null) return;
        if (mAnnotateImage.selectedItem instanceof LabelItem == false) return;
        LabelItem lbl = (LabelItem) mAnnotateImage.selectedItem;
        if (lbl.labelType != 3) return;
        // When the offset on one axis is under a sixth of the offset on the other, it is zeroed by
        // moving the target or the label. For example, X offset 300 and Y offset 40 give 40 < 50,
        // so Y is aligned.
        if (Math.abs(lbl.targetYSc - lbl.labelYSc) < Math.abs(lbl.targetXSc - lbl.labelXSc) / 6) {
            if (relocateTarget) lbl.targetYSc = lbl.labelYSc; else lbl.labelYSc = lbl.targetYSc;
        }
        if (Math.abs(lbl.targetXSc - lbl.labelXSc) < Math.abs(lbl.targetYSc - lbl.labelYSc) / 6) {
            if (relocateTarget) lbl.targetXSc = lbl.labelXSc; else lbl.labelXSc = lbl.targetXSc;
        }
    }

    /**
     * Adds a placeholder mind map item where the finger is and opens its editor as case 433 stage
     * -1. When a closest item exists it becomes the selection, and the new item is placed at the
     * finger's offset from that item's label centre; for example, 100 px to the right on a 500 px
     * wide image gives 200. Without items, the new item is placed at the finger. Cancelling the
     * editor replays the add button, and its neutral button replays the clone button.
     */
    private void addDragItemToClosest() {
        String msg;
        AnnotateImage page = mAnnotateImage;
        // find the closest item
        AnnotateItem closest = page.getClosestItemTo((int) Tools.sCurrRawX, (int) Tools.sCurrRawY);
        DragMapItem newItem;
        if (closest != null) {
            String parentText = closest.label;
            if (parentText.length() > 20) parentText = parentText.substring(0, 20) + "...";
            msg = "Parent: " + parentText;
            page.selectedItem = closest;
            newItem = page.addDragItem(LabelItem.TAP_TO_EDIT, "", -1, ' ', "", false, "");
            newItem.targetXSc = ((int) Tools.sCurrRawX - ((DragMapItem)closest).labelCX) * 1000 / page.imWidth;
            newItem.targetYSc = ((int) Tools.sCurrRawY - ((DragMapItem)closest).labelBY) * 1000 / page.imHeight;
        } else {
            newItem = page.addDragItem(LabelItem.TAP_TO_EDIT, "", -1, ' ', "", false, "");
            newItem.targetXSc = ((int) Tools.sCurrRawX - page.imX) * 1000 / page.imWidth;
            newItem.targetYSc = ((int) Tools.sCurrRawY - page.imY) * 1000 / page.imHeight;
            msg = "Add new root item";
        }
        page.saveOrgPositions(newItem);
        page.selectedItem = newItem;

        // let the user edit the new item
        mComCode = 433;
        mComStage = -1;
        Alerts.sTextResult2 = "";
        Alerts.editInputDialog(this, this,
                "Add to the Closest Item", msg, "",
                R.string.ok_button, R.string.add_sibling_button, R.string.add_child_button,
                InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_MULTI_LINE + InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE,
                null, true, 0, R.string.hint_mindmap_item_text);
    }

    /**
     * Copies the label closest to the finger to the finger position, with its colours, font,
     * arrows, widths, shape and line settings. Type 1 labels become zero-size labels dragged in
     * mode 3, and other labels keep their half extents around the finger in mode 4. With no label
     * nearby, a 100-unit square placeholder is used. The copy is selected as a direct drag, so the
     * moves that follow place it.
     */
    private void cloneClosestLabelItem() {
        int destX, destY;
        AnnotateImage page = mAnnotateImage;
        // find the closest item
        page.clearSelection();
        LabelItem newLbl;
        LabelItem closest = (LabelItem) page.getClosestItemTo((int) Tools.sCurrRawX, (int) Tools.sCurrRawY);
        destX = ((int) Tools.sCurrRawX - page.imX) * 1000 / page.imWidth;
        destY = ((int) Tools.sCurrRawY - page.imY) * 1000 / page.imHeight;
        if (closest != null) {
            // Half extents keep the size: a label at X 200 with its target at 300 and the finger
            // at 500 gives 450 to 550.
            int halfW = (closest.targetXSc - closest.labelXSc) / 2;
            int halfH = (closest.targetYSc - closest.labelYSc) / 2;
            // Labels of type 0 and 1 get the edit placeholder text; other types keep their label.
            String txt = closest.labelType <= 1 ? LabelItem.TAP_TO_EDIT : closest.label;
            if (closest.labelType == 1) {
                newLbl = page.addLabel(txt, destX, destY, 0, 0,
                        closest.shapeColor, closest.textColor, closest.lineColor, closest.fontSizeDp,
                        closest.arrowStart, closest.arrowEnd, closest.borderWidth, closest.lineWidth,
                        closest.shape, closest.lineParam, closest.lineType, false, "");
                page.touchMode = 3;
            } else {
                newLbl = page.addLabel(txt, destX - halfW, destY - halfH, destX + halfW, destY + halfH,
                        closest.shapeColor, closest.textColor, closest.lineColor, closest.fontSizeDp,
                        closest.arrowStart, closest.arrowEnd, closest.borderWidth, closest.lineWidth,
                        closest.shape, closest.lineParam, closest.lineType, false, "");
                page.touchMode = 4;
            }
        } else {
            newLbl = page.addLabel(LabelItem.TAP_TO_EDIT, destX - 50, destY - 50, destX + 50, destY + 50,
                    "", "", "", -1, ' ', ' ', ' ', ' ', ' ', 0, ' ', false, "");
            page.touchMode = 4;
        }
        page.saveOrgPositions(newLbl);
        newLbl.isSelected = true;
        page.selectedItem = newLbl;
        // touchMode is already set and mark the path as a direct drag operation
        page.directTouch = true;
        page.touchDownInImage = false;
    }

    /**
     * Same for occlusions: a box at the finger with the closest box's size and style, or 100 by
     * 100 without one, selected and dragged in mode 2.
     */
    private void cloneClosestOcclusion() {
        AnnotateImage page = mAnnotateImage;
        // find the closest item
        page.clearSelection();
        OccludeItem newOcc;
        OccludeItem closest = (OccludeItem) page.getClosestItemTo((int) Tools.sCurrRawX, (int) Tools.sCurrRawY);
        if (closest != null) {
            newOcc = page.addOcclude(((int) Tools.sCurrRawX - page.imX) * 1000 / page.imWidth,
                    ((int) Tools.sCurrRawY - page.imY) * 1000 / page.imHeight,
                    closest.targetWidthSc, closest.targetHeightSc,
                    closest.shapeColor, closest.borderColor, closest.fontSizeDp, closest.lineWidth,
                    closest.shape, false, "");
        } else {
            newOcc = page.addOcclude(((int) Tools.sCurrRawX - page.imX) * 1000 / page.imWidth,
                    ((int) Tools.sCurrRawY - page.imY) * 1000 / page.imHeight,
                    100, 100, "", "", -1, ' ', ' ', false, "");
        }
        page.saveOrgPositions(newOcc);
        newOcc.isSelected = true;
        page.selectedItem = newOcc;
        // mark the path as a direct drag operation
        page.directTouch = true;
        page.touchMode = 2;
        page.touchDownInImage = false;
    }

    /**
     * Maps a control id to its help text. The add, clone and page help texts depend on the page
     * type, and the help button id leaves help mode. After each call the caption in
     * Alerts.sHelpCaption is reported through gaHelpEvent.
     */
    private void showContextHelp(int id) {
        switch (id) {
        case R.id.color_button:
            Alerts.showContextHelp(this, this, R.string.color_button_help);
            break;
        case R.id.shape_button:
            Alerts.showContextHelp(this, this, R.string.shape_button_help);
            break;
        case R.id.line_props_button:
            Alerts.showContextHelp(this, this, R.string.line_props_button_help);
            break;
        case R.id.font_size_button:
            Alerts.showContextHelp(this, this, R.string.font_size_button_help);
            break;
        case R.id.set_width_button:
            Alerts.showContextHelp(this, this, R.string.set_width_button_help);
            break;
        case R.id.manage_common_button:
            Alerts.showContextHelp(this, this, R.string.annotate_manage_annotation_defaults_button_help);
            break;
        case R.id.gesture_help_button:
            Alerts.showContextHelp(this, this, R.string.annotation_gesture_help);
            break;
        case R.id.redo_button:
            Alerts.showContextHelp(this, this, R.string.redo_button_help);
            break;
        case R.id.undo_button:
            Alerts.showContextHelp(this, this, R.string.undo_button_help);
            break;
        case R.id.add_button:
            Alerts.showContextHelp(this, this, mImageType == 0 ?
                    R.string.add_annotation_button_help : mImageType == 1 ?
                    R.string.add_occlusion_button_help : R.string.add_child_drag_map_button_help);
            break;
        case R.id.clone_button:
            Alerts.showContextHelp(this, this, mImageType == 2 ?
                    R.string.add_sibling_drag_map_button_help : R.string.annotate_clone_button_help);
            break;
        case R.id.icon_button:
            Alerts.showContextHelp(this, this, R.string.annotate_icon_button_help);
            break;
        case R.id.add_image_button:
            Alerts.showContextHelp(this, this, R.string.add_image_button_help);
            break;

        case R.id.zoom_selection_left_button:
        case R.id.zoom_selection_right_button:
            Alerts.showContextHelp(this, this, R.string.drag_map_zoom_selection_button_help);
            break;
        case R.id.style_button:
            Alerts.showContextHelp(this, this, R.string.drag_map_prefs_help);
            break;
        case R.id.layout_button:
            Alerts.showContextHelp(this, this, R.string.drag_map_layout_button_help);
            break;

        case R.id.crop_general_button:
            Alerts.showContextHelp(this, this, R.string.annotate_crop_general_button_help);
            break;
        case R.id.visibility_mode_button:
            Alerts.showContextHelp(this, this, R.string.annotate_visibility_mode_button_help);
            break;
        case R.id.cloze_button:
            Alerts.showContextHelp(this, this, R.string.annotate_cloze_button_help);
            break;
        case R.id.change_order_button:
            Alerts.showContextHelp(this, this, R.string.annotate_order_button_help);
            break;
        case R.id.day_night_button:
            Alerts.showContextHelp(this, this, R.string.annotate_day_night_button_help);
            break;

        case R.id.help_button:
            setEnableContextHelp(false, true); // stop the context help mode
            break;
        case R.id.title_image:
            Alerts.showContextHelp(this, this, R.string.cloze_done_button_help);
            break;

        case R.id.image_view:
            Alerts.showContextHelp(this, this, R.string.annotate_image_view_help);
            break;
        case R.id.title_view:
        case R.id.page_help_button:
            Alerts.showContextHelp(this, this, mImageType == 2 ?
                    R.string.text_blocks_drag_map_button_help : R.string.annotation_page_help);
            break;
        default:
            Alerts.oneButton(this, R.string.warning_not_help_available, R.string.in_the_future_button);
            break;
        }
        gaHelpEvent("ctxHelp", Alerts.sHelpCaption);
    }

    /**
     * Result handler for every dialog and internal chain, keyed on mComCode and, for multi-step
     * commands, on mComStage. Results are read from static Alerts fields that the dialogs set, so
     * a chained call must fill those fields before calling in.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        Tools.logProg("_AnnotateImagePage.onDismiss, CC: " + mComCode + ", CS: " + mComStage);
        if (dialog == null) {
            // A null dialog marks an internal re-entry, so chained calls arrive carrying a positive
            // button result.
            Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
        }
        final AnnotateImage aI = mAnnotateImage;
        switch (mComCode) {
            // Deletes the selection and renumbers the remaining items.
            case 4: // Delete selected item
                if (Alerts.isPositive() && aI.selectedItem != null) {
                    aI.deleteSelectedItem();
                    aI.reIndex();
                    updateButtonVisibility();
                    updateBubbleGroup(true);
                }
                break;
            // Stores only a file that exists. A path equal to mPath keeps the bare name; otherwise
            // the SD root is stripped, so root /sdcard, path /sdcard/pics and name a.png give
            // /pics/a.png.
            case 36: // Background image picked
                if (Alerts.isPositive() && !Alerts.sTextResult.isEmpty()) {
                    String image = Alerts.sTextResult;
                    String path = Alerts.sTextResult2;
                    if (new File(path, image).exists()) {
                        path = path.startsWith("/") ? path : ("/" + path);
                        if (path.equals(mPath)) {
                            aI.setFilename(image); // no path necessary
                        } else {
                            if (path.startsWith(Settings.mSdPath)) {
                                path = path.substring(Settings.mSdPath.length());
                            }
                            aI.setFilename(path + "/" + image);
                        }
                    }
                    // mText follows the model even when no file was stored.
                    mText = aI.rebuildInit();
                    updateImageView();
                }
                break;
            // Closing the context help dialog with its negative button ends help mode.
            case 134: // Context help dialog closed
                Alerts.sShowMore = false;
                if (Alerts.sButtonResult == DialogInterface.BUTTON_NEGATIVE) {
                    setEnableContextHelp(false, false);
                }
                break;
            // Positive returns the rebuilt text with the cloze instruction and RESULT_OK, neutral
            // discards with RESULT_CANCELED, and any other answer stays on the page.
            case 141: // Close the page, with or without saving
                if (Alerts.isPositive()) {
                    Intent intent = getIntent();
                    intent.putExtra("result", aI.rebuildInit());
                    if (mClozesHaveChanged) {
                        mAutoClozeOperation = 1;
                        mAutoClozeIdx = 0;
                    }
                    intent.putExtra("autoClozeOperation", mAutoClozeOperation);
                    if (mAutoClozeOperation != 0) {
                        intent.putExtra("autoClozeIdx", mAutoClozeIdx);
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (Alerts.isNeutral()) {
                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                }
                break;
            case 207: // Font size
                // -1.0f is the size items added from scratch get in cases 434, 435 and 438, so neutral resets the item to
                // having no own size.
                if (Alerts.isNeutral() && aI.selectedItem != null) {
                    aI.setThisFontSize(-1.0f);
                    updateImageView();
                } else if (Alerts.sIntResult >= 0) {
                    if (aI.selectedItem == null) {
                        aI.setFontSize(Integer.parseInt(getResources().getStringArray(
                            R.array.annotate_font_size_values)[Alerts.sIntResult]));
                    } else {
                        aI.setThisFontSize(Integer.parseInt(getResources().getStringArray(
                            R.array.annotate_font_size_values)[Alerts.sIntResult]));
                    }
                    updateImageView();
                }
                updateButtonVisibility();
                break;
            case 250: // Help
                if (Alerts.isNeutral()) {
                    Alerts.showHelpText(this, R.string.annotate_image_view_help);
                }
                break;
            case 274: // More menu
                comMoreMenu();
                break;
            case 302: // Cloze operations
                // Stages 0 and 1 open the auto cloze dialog with the helper item list and move on
                // to stage 5.
                if (mComStage == 0 || mComStage == 1) {
                    Alerts.threeButtonsWithHelp(mContext, mOnDismissListener,
                            (mComStage == 0 ? R.string.dlg_label_image_cloze : R.string.dlg_occlude_image_cloze),
                            R.string.add_update_button, R.string.delete_button, R.string.cancel_button,
                            getResources().getTextArray(R.array.cloze_helper_items), null, Integer.valueOf(0));
                    mComStage = 5;
                } else if (mComStage == 5) {
                    // Stage 5: positive picks operation 1 with the chosen helper index and neutral
                    // picks operation 3. Either then saves and leaves by replaying the title image
                    // long click, with the click guard cleared.
                    if (Alerts.isNonNegativeButton()) {
                        if (Alerts.isPositive()) {
                            mAutoClozeIdx = Alerts.sIntResult;
                            mAutoClozeOperation = 1;
                        } else if (Alerts.isNeutral()) {
                            mAutoClozeIdx = -1;
                            mAutoClozeOperation = 3;
                        }
                        Settings.sLastClickTime = 0;
                        onLongClick(mTitleImage);
                    }
                } else if (mComStage == 30) {
                    // Stage 30 toggles the cloze of the selected item. An occlusion page that
                    // reaches two clozes shows the order hint, and any change in the count is
                    // recorded on both the page and the model.
                    int nCloze = aI.getNClozes(); // before
                    aI.toggleClozeOfSelection();
                    int nClozeAfter = aI.getNClozes();
                    if (nCloze < 2 && nClozeAfter >= 2 && mImageType == 1) {
                        updateBubbleGroup(false, R.string.hint_order_became_active);
                    }
                    mClozesHaveChanged = aI.mHasClozeChanges = mClozesHaveChanged | (nClozeAfter != nCloze);
                    updateImageView();
                    updateButtonVisibility();
                } else if (mComStage == 10 || mComStage == 11) {
                    // Stages 10 and 11 ask whether to enable or disable all clozes, continuing at
                    // stage 12.
                    mComStage = 12;
                    Alerts.threeButtonsWithHelp(mContext, mOnDismissListener,
                            R.string.annotate_cloze_button_help, 0,
                            R.string.enable_all_button, R.string.disable_all_button, R.string.cancel_button);
                } else if (mComStage == 12) {
                    if (Alerts.isNonNegativeButton()) {
                        int nCloze = aI.getNClozes(); // before
                        aI.changeAllClozes(Alerts.isPositive());
                        int nClozeAfter = aI.getNClozes();
                        if (nCloze < 2 && nClozeAfter >= 2 && mImageType == 1) {
                            updateBubbleGroup(false, R.string.hint_order_became_active);
                        }
                        mClozesHaveChanged |= nClozeAfter != nCloze;
                        // If more than ten clozes result, the user is offered to keep or undo them
                        // at stage 13, where the negative button replays undo.
                        if (nClozeAfter > 10) {
                            mComStage = 13;
                            Alerts.twoButtons(this, this, R.string.warn_too_many_clozes,
                                    R.string.keep_button, R.string.undo_button);
                        }
                        updateImageView();
                        updateButtonVisibility();
                    }
                } else if (mComStage == 13) {
                    if (Alerts.isNegative()) {
                        onClick(R.id.undo_button);
                    }
                } else if (mComStage == 20) {
                    // Stage 20 asks whether the selected items share one cloze index, get
                    // different ones, or lose their clozes.
                    mComStage = 21;
                    Alerts.threeButtons(this, this, R.string.dlg_clozes_with_single_or_multiple_idxs,
                            R.string.same_button, R.string.different_button, R.string.clear_button);
                } else if (mComStage == 21) {
                    if (Alerts.isPositive()) {
                        mComStage = 22;
                        // The list always has at least 8 entries and grows to idx+1, so the
                        // current index is always listed. For example, idx 10 gives c1..c11. The
                        // preselection is idx-1 because list position i stands for cloze index
                        // i+1, as in stage 22 below.
                        final int nCloze = Math.max(8, aI.selectedItem.idx + 1);
                        String names[] = new String[nCloze];
                        for (int i=0; i<nCloze; i++) {
                            names[i] = "c" + (i+1);
                        }
                        Alerts.selectSingleItemDialog(this, this, "Select Cloze Index", names, aI.selectedItem.idx-1);
                    } else if (Alerts.isNeutral() || Alerts.isNegative()) {
                        // Neutral and negative go to setClozeOfSelection, passing true for
                        // neutral.
                        int nCloze = aI.getNClozes(); // before
                        aI.setClozeOfSelection(Alerts.isNeutral());
                        int nClozeAfter = aI.getNClozes();
                        if (nCloze < 2 && nClozeAfter >= 2 && mImageType == 1) {
                            updateBubbleGroup(false, R.string.hint_order_became_active);
                        }
                        mClozesHaveChanged = aI.mHasClozeChanges = mClozesHaveChanged | (nClozeAfter != nCloze);
                        updateImageView();
                        updateButtonVisibility();
                    }
                } else if (mComStage == 22) {
                    if (Alerts.sIntResult >= 0) {
                        // List position i stands for index i + 1, so position 0 gives c1.
                        aI.setClozeIndexTo(Alerts.sIntResult + 1);
                        updateImageView();
                        updateButtonVisibility();
                    }
                }
                break;
            case 381: { // Color properties
                // Stage -1: the colour rows dialog returned. The row name in sTextResult picks the
                // target, and whether sTitle contains Item picks item or common scope. Later
                // checks override earlier ones, and the picker opens only when a title was found.
                if (mComStage == -1) {
                    final String propSpec = Alerts.sTextResult;
                    int titleId;
                    int nullId;
                    int equalId = 0;
                    if (Alerts.sTitle.contains("Item")) {
                        if (propSpec.contains("Fill")) {
                            mComStage = 21;
                            titleId = aI.realMultiSelect() ? R.string.these_shapes_color_button : R.string.this_shape_color_button;
                            if (aI.selectedItem.shapeColor.isEmpty()) {
                                String shapeColor = aI.mShapeColor;
                            }
                        } else {
                            titleId = 0;
                        }
                        if (propSpec.contains("Border")) {
                            mComStage = 22;
                            titleId = aI.realMultiSelect() ? R.string.these_borders_color_button : R.string.this_border_color_button;
                            // Border pickers get a None button and, except on occlusion pages, an
                            // equals-line button; other item colours get a use-common button.
                            equalId = mImageType != 1 ? R.string.equals_line_button : 0;
                            nullId = R.string.none_button;
                        } else {
                            nullId = R.string.use_common_button;
                            equalId = 0;
                        }
                        if (propSpec.contains("Text")) {
                            mComStage = 23;
                            titleId = aI.realMultiSelect() ? R.string.these_texts_color_button : R.string.this_text_color_button;
                        }
                        if (propSpec.contains("Line")) {
                            mComStage = 24;
                            titleId = aI.realMultiSelect() ? R.string.these_lines_color_button : R.string.this_line_color_button;
                        }
                    } else {
                        if (propSpec.contains("Background")) {
                            mComStage = 1;
                            titleId = R.string.background_color_button;
                        } else {
                            titleId = 0;
                        }
                        if (propSpec.contains("Highlight")) {
                            mComStage = 2;
                            titleId = R.string.highlight_color_button;
                        }
                        if (propSpec.contains("Fill")) {
                            mComStage = 11;
                            titleId = R.string.default_shape_color_button;
                        }
                        if (propSpec.contains("Border")) {
                            mComStage = 12;
                            equalId = mImageType != 1 ? R.string.equals_line_button : 0;
                            nullId = R.string.none_button;
                            titleId = R.string.default_border_color_button;
                        } else {
                            nullId = R.string.default_button;
                        }
                        if (propSpec.contains("Text")) {
                            mComStage = 13;
                            titleId = R.string.default_text_color_button;
                        }
                        if (propSpec.contains("Line")) {
                            mComStage = 14;
                            titleId = R.string.default_line_color_button;
                        }
                    }

                    if (titleId != 0) {
                        Alerts.showColorPicker(mContext, mOnDismissListener,
                            getText(titleId), 0, MemoColorPicker.CM_ANNOTATE, Settings.sSaveNightMode, false, -1, nullId, equalId, R.string.cancel_button);
                    }
                } else {
                    // Picker result: tapping a colour sets it, and the positive button unsets it
                    // (null).
                    switch (mComStage) {
                        case 1: {
                            if (Alerts.itemTapped()) {
                                aI.setBackgroundColor(Alerts.sColorResult);
                            }
                            if (Alerts.isPositive()) {
                                aI.setBackgroundColor(null);
                            }
                            updateImageView();
                            break;
                        }
                        case 2: {
                            if (Alerts.itemTapped()) {
                                aI.setHighlightColor(Alerts.sColorResult);
                            }
                            if (Alerts.isPositive()) {
                                aI.setHighlightColor(null);
                            }
                            updateImageView();
                            break;
                        }
                        case 11: {
                            if (Alerts.itemTapped()) {
                                aI.setShapeColor(Alerts.sColorResult);
                            }
                            if (Alerts.isPositive()) {
                                aI.setShapeColor(null);
                            }
                            updateImageView();
                            break;
                        }
                        // Common border: on mind maps positive stores the none marker and neutral
                        // unsets; on other pages positive unsets and neutral makes the border
                        // equal the line colour. Case 22 does the same per item.
                        case 12: {
                            if (Alerts.itemTapped()) {
                                aI.setBorderColor(Alerts.sColorResult, null);
                            }
                            if (Alerts.isPositive()) {
                                aI.setBorderColor(null, mImageType==2 ? AnnotateItem.EQ_NONE : null);
                            }
                            if (Alerts.isNeutral()) {
                                aI.setBorderColor(null, mImageType==2 ? null : AnnotateItem.EQ_LINE);
                            }
                            updateImageView();
                            break;
                        }
                        case 13: {
                            if (Alerts.itemTapped()) {
                                aI.setTextColor(Alerts.sColorResult);
                            }
                            if (Alerts.isPositive()) {
                                aI.setTextColor(null);
                            }
                            updateImageView();
                            break;
                        }
                        case 14: {
                            if (Alerts.itemTapped()) {
                                aI.setLineColor(Alerts.sColorResult);
                            }
                            if (Alerts.isPositive()) {
                                aI.setLineColor(null);
                            }
                            updateImageView();
                            break;
                        }
                        case 21: {
                            if (Alerts.itemTapped()) {
                                aI.setThisShapeColor(Alerts.sColorResult);
                            }
                            if (Alerts.isPositive()) {
                                aI.setThisShapeColor(null);
                            }
                            updateImageView();
                            break;
                        }
                        case 22: {
                            if (Alerts.itemTapped()) {
                                aI.setThisBorderColor(Alerts.sColorResult, null);
                            }
                            if (Alerts.isPositive()) {
                                aI.setThisBorderColor(null, mImageType==2 ? AnnotateItem.EQ_NONE : null);
                            }
                            if (Alerts.isNeutral()) {
                                aI.setThisBorderColor(null, mImageType==2 ? null : AnnotateItem.EQ_LINE);
                            }
                            updateImageView();
                            break;
                        }
                        case 23: {
                            if (Alerts.itemTapped()) {
                                aI.setThisTextColor(Alerts.sColorResult);
                            }
                            if (Alerts.isPositive()) {
                                aI.setThisTextColor(null);
                            }
                            updateImageView();
                            break;
                        }
                        case 24: {
                            if (Alerts.itemTapped()) {
                                aI.setThisLineColor(Alerts.sColorResult);
                            }
                            if (Alerts.isPositive()) {
                                aI.setThisLineColor(null);
                            }
                            updateImageView();
                            break;
                        }
                        default:
                            break;
                    }
                }
                updateButtonVisibility();
                break;
            }
            // Hides the quick start panel for this page type; the neutral answer also clears the
            // persistent flag.
            case 400: // Hide quick start panel
                if (Alerts.isNonNegativeButton()) {
                    mBubbleGroup.setVisibility(View.GONE);
                    sHideQuickStart[mImageType] = true;
                    if (Alerts.isNeutral()) {
                        Settings.clearInitialContextHelpFlag(mImageType + 134);
                    }
                }
                break;
            // Stage 0 asks for width or landscape width, then shows a percentage list at stage 1
            // or 2.
            case 437: // Set width
                if (mComStage == 0) {
                    if (Alerts.isPositive() || Alerts.isNeutral()) {
                        mComStage = Alerts.isNeutral() ? 2 : 1;
                        final int id = Alerts.isNeutral() ? R.string.set_landscape_button : R.string.set_width_button;
                        Alerts.selectSingleItemDialog(mContext, mOnDismissListener, id, getResources().getStringArray(R.array.annotation_width_entries), -1);
                    }
                } else if (mComStage == 1) {
                    if (Alerts.isPositive()) {
                        // The number before % in the entry is applied; for example, 75% gives 75.
                        mAnnotateImage.setWidth(Integer.parseInt(Alerts.sTextResult.substring(0, Alerts.sTextResult.indexOf('%'))));
                        updateImageView();
                    }
                } else if (mComStage == 2) {
                    if (Alerts.isPositive()) {
                        mAnnotateImage.setWidthLandscape(Integer.parseInt(Alerts.sTextResult.substring(0, Alerts.sTextResult.indexOf('%'))));
                        updateImageView();
                    }
                }
                break;
            // Any button with text adds a node. Newlines become // and tabs become spaces, and
            // neutral adds the node as a sibling.
            case 438: // Add drag map item
                if (Alerts.isAnyButton()) {
                    if (!Alerts.sTextResult.isEmpty()) {
                        DragMapItem newItem = aI.addDragItem(Alerts.sTextResult.replace("\n", "//").replace('\t', ' '),
                            "", -1.0f, ' ', "", Alerts.isNeutral(), "");
                        aI.orgDragClosedXSc = newItem.targetXSc;
                        aI.orgDragClosedYSc = newItem.targetYSc;
                        // Neutral and negative reopen the dialog to keep adding, with the selected
                        // item's label, cut to 20 characters, as the parent; positive stops.
                        if (Alerts.isNeutral() || Alerts.isNegative()) {
                            Alerts.shortToast(mContext, R.string.toast_node_added);
                            final int helpId = Alerts.isNeutral() ?
                                    R.string.add_sibling_drag_map_button_help : R.string.add_child_drag_map_button_help;
                            final String title = Alerts.isNeutral() ? "Add Sibling Item" : "Add Child Item";
                            String label = aI.selectedItem.label;
                            if (label.length() > 20) {
                                label = label.substring(0, 20) + "...";
                            }
                            Alerts.editInputDialog(this, this, title, "Parent: " + label, "", R.string.ok_button,
                                R.string.add_sibling_button, R.string.add_child_button,
                                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE,
                                null, true, helpId, R.string.hint_mindmap_item_text);
                        }
                        updateButtonVisibility();
                        updateBubbleGroup(true);
                    }
                }
                break;
            // Neutral resets the shape to inherited; a chosen entry sets the code character from
            // the same value array the dialog used.
            case 440: { // Set shape
                if (Alerts.isNeutral()) {
                    if (aI.selectedItem == null) {
                        aI.setShape(' ');
                    } else {
                        aI.setThisShape(' ');
                    }
                    updateImageView();
                } else if (Alerts.sIntResult >= 0) {
                    final char shape = getResources().getStringArray(Settings.isExpertMode ?
                        R.array.annotate_shape_values : R.array.annotate_shape_reduced_values)[Alerts.sIntResult].charAt(0);
                    if (aI.selectedItem == null) {
                        aI.setShape(shape);
                    } else {
                        aI.setThisShape(shape);
                    }
                    updateImageView();
                }
                updateButtonVisibility();
                break;
            }
            case 441: // Set icon / insert text
                if (mComStage == 0) {
                    if (Alerts.isNeutral() && aI.selectedItem != null) {
                        aI.setThisIcon("");
                        updateImageView();
                    } else if (Alerts.sIntResult >= 0) {
                        // Picker index i maps into the icon list, and past its end the icon is
                        // empty. An index one more than the list length opens the text editor,
                        // whose result returns through onActivityResult request 1.
                        String[] inserts = Settings.sInsertTexts.split("cxg", -1);
                        String[] insaText = inserts[5].split("</]", -1);
                        String ins;
                        ins = Alerts.sIntResult < insaText.length ? insaText[Alerts.sIntResult] : "";
                        if (Alerts.sIntResult == insaText.length + 1) { // Edit Texts
                            mComStage = 1;
                            Alerts.editAndSelectPage(mActivity, 1, false,
                                    R.string.title_edit_insert_texts, "", inserts[5].replace("</]", "\n"),
                                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, insaText, 0, 0, false, false, false);
                            // Returns at once, skipping the button refresh below.
                            return;
                        }
                        if (aI.selectedItem != null) {
                            aI.setThisIcon(ins);
                        }
                        updateImageView();
                    }
                    updateButtonVisibility();
                }
                break;
            case 433: { // Edit label
                // Positive stores the label and the hint, with newlines turned into // and tabs,
                // ':{' and ']' replaced by spaces.
                if (Alerts.isPositive()) {
                    aI.selectedItem.setLabel(Alerts.sTextResult.replace("\n", "//").replaceAll("(\t|:\\{|])", " "));
                    if (Alerts.sTextResult2 != null) {
                        aI.selectedItem.hint = Alerts.sTextResult2.replace("\n", "//").replaceAll("(\t|:\\{|])", " ");
                    }
                    resetAddButton();
                } else if (Alerts.isNeutral()) {
                    // New button: for annotations (stage label type plus 10) it stores the label
                    // and chains into case 434 stage 0 with that kind, arming another annotation
                    // of the same kind; stage 11, for example, arms kind 1. Mind map stages reopen
                    // the icon picker (stage 0 and above) or the sibling dialog (stage -1).
                    if (mComStage >= 10) {
                        aI.selectedItem.setLabel(Alerts.sTextResult.replace("\n", "//").replaceAll("(\t|:\\{|])", " "));
                        // continue with the default annotation selection
                        Alerts.sIntResult = mComStage - 10;
                        mComCode = 434;
                        mComStage = 0;
                        onDismiss(null);
                    } else if (mComStage >= 0) {
                        onClick(R.id.icon_button);
                    } else {
                        onClick(R.id.clone_button);
                    }
                } else {
                    // Cancel: after a mind map add (stage below 0) the add dialog reopens, a blank
                    // label gets the edit placeholder, and a new annotation whose label is still
                    // empty is deleted.
                    resetAddButton();
                    if (mComStage < 0) {
                        Settings.sLastClickTime = 0;
                        onClick(R.id.add_button);
                    } else if (mComStage < 10 || !aI.selectedItem.label.isEmpty()) {
                        if (aI.selectedItem.label.trim().isEmpty()) {
                            aI.selectedItem.setLabel(LabelItem.TAP_TO_EDIT);
                        }
                    } else {
                        Settings.sLastClickTime = 0;
                        onClick(R.id.delete_button);
                    }
                }
                // The blink state is read before updateButtonVisibility clears it, and restored
                // afterwards with a 2 s delay.
                final boolean blink = mBlinkHelpPanel;
                updateButtonVisibility();
                updateBubbleGroup(true, mAddAnnotationType < 0 ? 0 :
                    mAddAnnotationType == 1 ? R.string.hint_tap_to_add_label :
                    mAddAnnotationType == 0 ? R.string.hint_tap_to_add_arrow_w_label : R.string.hint_tap_to_add_arrow);
                if (blink) {
                    mAddButton.setBackgroundResource(Tools.sButtonColorId);
                    mBlinkHelpPanel = true;
                    mAccentHandler.postDelayed(mUpdateTimeTask, 2000);
                }
                break;
            }
            case 434: // Add annotation
                // Stage 0 arms the chosen kind, shows its icon on the add button and blinks the
                // matching hint after 2 s; any other answer clears the pending kind.
                if (mComStage == 0) {
                    if (Alerts.isPositive()) {
                        mComStage = 1;
                        mAddAnnotationType = Alerts.sIntResult;
                        aI.clearSelection();
                        mAddButton.setCompoundDrawablesWithIntrinsicBounds(0, AnnotateImage.ANNOTATION_ICON_IDS[mAddAnnotationType], 0,0);
                        mAddButton.setBackgroundResource(Tools.sButtonColorId);
                        updateBubbleGroup(true,
                            mAddAnnotationType == 1 ? R.string.hint_tap_to_add_label :
                            mAddAnnotationType == 0 ? R.string.hint_tap_to_add_arrow_w_label : R.string.hint_tap_to_add_arrow);
                        mBlinkHelpPanel = true;
                        mAccentHandler.removeCallbacks(mUpdateTimeTask);
                        mAccentHandler.postDelayed(mUpdateTimeTask, 2000);
                    } else {
                        resetAddButton();
                    }
                } else if (mComStage==1 || mComStage==2) {
                    if (Alerts.isPositive()) {
                        // Stages 1 and 2 add a label at 20, 10 with its target at 50, 50 in stage
                        // 1 or at 0, 0 in stage 2, and store its ends as the drag start.
                        final int offset = (mComStage == 1 ? 50 : 0);
                        LabelItem newLabel = aI.addLabel(Alerts.sTextResult.replace("\n", "//").replace('\t', ' '),
                            20, 10, offset, offset,
                            "", "", "", -1.0f, ' ', ' ', ' ',
                            ' ', ' ', 0, ' ',
                            false, "");
                        aI.orgDragOpenXSc = newLabel.targetXSc;
                        aI.orgDragOpenYSc = newLabel.targetYSc;
                        aI.orgDragClosedXSc = newLabel.labelXSc;
                        aI.orgDragClosedYSc = newLabel.labelYSc;
                        updateButtonVisibility();
                        updateBubbleGroup(true); // Immediate visibility of undo button
                    }
                } else if (mComStage==3 || mComStage==4) {
                    if (Alerts.isPositive()) {
                        final LabelItem labelItem = (LabelItem) aI.selectedItem;
                        int targetXSc, targetYSc, labelXSc, labelYSc;
                        // Stages 3 and 4 copy the selected label, offset 50 units across the
                        // arrow. Label 100,100 and target 400,500 give a difference of 300,400,
                        // length 500 and offset 40,30, so the copy runs from 60,130 to 360,530.
                        int diffX = labelItem.targetXSc - labelItem.labelXSc;
                        int diffY = labelItem.targetYSc - labelItem.labelYSc;
                        int dist = Math.round((float) Math.sqrt(diffX*diffX + diffY*diffY));
                        // offset of the copy, perpendicular to the arrow
                        int offsetX = 50*diffY/dist;
                        int offsetY = 50*diffX/dist;
                        labelXSc = labelItem.labelXSc - offsetX;
                        labelYSc = labelItem.labelYSc + offsetY;
                        targetXSc = labelItem.targetXSc - offsetX;
                        targetYSc = labelItem.targetYSc + offsetY;
                        // Type 1 labels have no arrow and move 50 units diagonally instead, with
                        // the target at 0.
                        if (labelItem.labelType == 1) {
                            labelXSc = labelItem.labelXSc + 50;
                            labelYSc = labelItem.labelYSc + 50;
                            targetXSc = 0;
                            targetYSc = 0;
                        }
                        if (mComStage == 4) {
                            // Center the copy on the touch-down point
                            int steadyXSc = aI.touchDownXSc;
                            int steadyYSc = aI.touchDownYSc;
                            labelXSc = steadyXSc - diffX/2;
                            labelYSc = steadyYSc - diffY/2;
                            targetXSc = steadyXSc + diffX/2;
                            targetYSc = steadyYSc + diffY/2;
                        }

                        // All ends are clamped to 0..999 before the copy is created with the
                        // source's styles and hint.
                        labelXSc = Math.max(0, Math.min(999, labelXSc));
                        labelYSc = Math.max(0, Math.min(999, labelYSc));
                        targetXSc = Math.max(0, Math.min(999, targetXSc));
                        targetYSc = Math.max(0, Math.min(999, targetYSc));

                        LabelItem newLabel = aI.addLabel(Alerts.sTextResult.replace("\n", "//").replace('\t', ' '),
                            labelXSc, labelYSc, targetXSc, targetYSc, labelItem.shapeColor, labelItem.textColor, labelItem.lineColor,
                            labelItem.fontSizeDp, labelItem.arrowStart, labelItem.arrowEnd, labelItem.borderWidth,
                            labelItem.lineWidth, labelItem.shape, labelItem.lineParam, labelItem.lineType, true, labelItem.hint);
                        aI.orgDragOpenXSc = newLabel.targetXSc;
                        aI.orgDragOpenYSc = newLabel.targetYSc;
                        aI.orgDragClosedXSc = newLabel.labelXSc;
                        aI.orgDragClosedYSc = newLabel.labelYSc;
                        updateImageView();
                        updateButtonVisibility();
                        updateBubbleGroup(true);
                    }
                } else if (mComStage == 10) {
                    // Stage 10 stores the default kind, -1 for the None entry, on the model and in
                    // the settings.
                    if (Alerts.isPositive()) {
                        aI.mDefaultAnnotation = Alerts.sIntResult;
                        if (Alerts.sTextResult.equals("["+"[R.ic_button_empty]] < None >")) {
                            aI.mDefaultAnnotation = -1;
                        }
                        Settings.setDefaultAnnotation(aI.mDefaultAnnotation);
                        updateImageView();
                        updateButtonVisibility();
                        updateBubbleGroup(true);
                    }
                }
                break;
            case 435: // Add occlusion
                if (Alerts.isPositive()) {
                    OccludeItem mcItem = null;
                    // Stage 0 adds a box centred at 500, 500, copying the size and style of a
                    // selected box or using 100 by 100.
                    if (mComStage == 0) {
                        if (aI.selectedItem != null) {
                            final OccludeItem aItem = (OccludeItem) aI.selectedItem;
                            mcItem = aI.addOcclude(500, 500,
                                aItem.targetWidthSc, aItem.targetHeightSc, aItem.shapeColor, aItem.borderColor, aItem.fontSizeDp,
                                aItem.lineWidth, aItem.shape, false, aItem.hint);
                        } else {
                            mcItem = aI.addOcclude(500, 500, 100, 100, "", "", -1.0f, ' ', ' ',
                                false, "");
                        }
                    } else if (mComStage==2 || mComStage==3 || mComStage==4) {
                        // Stages 2 to 4 place the box at the selected box's corner (stage 2) or at
                        // the finger, and leave it in a mode 2 drag. For example, centre 500, 500
                        // with size 100, 80 gives 450, 540.
                        int x, y; // scaled coordinates (0..999) of the new item
                        final OccludeItem aItem = (OccludeItem) aI.selectedItem;
                        if (mComStage == 2) {
                            x = aI.selectedItem.targetXSc - ((OccludeItem) aI.selectedItem).targetWidthSc / 2;
                            y = aI.selectedItem.targetYSc + ((OccludeItem) aI.selectedItem).targetHeightSc / 2;
                        } else {
                            x = ((int) Tools.sCurrRawX - aI.imX)*1000/(aI.imX2 - aI.imX);
                            y = ((int) Tools.sCurrRawY - aI.imY)*1000/(aI.imY2 - aI.imY);
                        }
                        x = Math.max(0, Math.min(999, x));
                        y = Math.max(0, Math.min(999, y));
                        if (aItem == null) {
                            mcItem = aI.addOcclude(x, y, 100, 100, "", "", -1.0f, ' ', ' ',
                                true, "");
                        } else {
                            mcItem = aI.addOcclude(x, y, aItem.targetWidthSc, aItem.targetHeightSc, aItem.shapeColor, aItem.borderColor,
                                aItem.fontSizeDp, aItem.lineWidth, aItem.shape, true, aItem.hint);
                        }
                        aI.directTouch = true;
                        aI.touchDownInImage = false;
                        aI.touchMode = 2;
                    }
                    // For occlusions the "closed" pair holds width and height, not a position as
                    // it does for labels in case 434, so these fields mean different things depending
                    // on the item kind.
                    aI.orgDragClosedXSc = mcItem.targetWidthSc;
                    aI.orgDragClosedYSc = mcItem.targetHeightSc;
                    aI.orgDragOpenXSc = mcItem.targetXSc;
                    aI.orgDragOpenYSc = mcItem.targetYSc;
                    updateButtonVisibility();
                    updateBubbleGroup(true);
                }
                break;
            // Stage 0 applies the layout once. A value above 0 from another stage is shifted by 2,
            // which makes updateImageView reapply it on every full redraw.
            case 444: // Change Layout
                if (Alerts.isPositive()) {
                    mLayoutType = Alerts.sIntResult;
                    if (mComStage == 0) {
                        aI.setLayoutOnce(mLayoutType);
                    } else if (mLayoutType > 0) {
                        mLayoutType += 2;
                    }
                    aI.mLayoutType = mLayoutType;

                    updateImageView();
                    updateButtonVisibility();
                }
                break;
            // Toggles the zoom with the boolean form of setZoom and redraws.
            case 445: // Set Zoom
                if (Alerts.isPositive()) {
                    mIsZoomedOut = !mIsZoomedOut;
                    mAnnotateImage.setZoom(mIsZoomedOut);
                    mImageView.setImageBitmap(mAnnotateImage.draw(mImageView.getWidth(), mImageView.getHeight()));
                }
                break;
            case 446: { // Import clipboard string
                if (Alerts.isPositive()) {
                    final String clipboard = getIntent().getStringExtra("clipboard");
                    // Positive replaces the content with the clipboard text after its first
                    // newline, keeping an undo step.
                    aI.addCurrentToUndoList();
                    aI.parseInit(clipboard.substring(clipboard.indexOf("\n") + 1), aI.mPath, aI.dip);
                    mImageView.setImageBitmap(aI.draw(mImageView.getWidth(), mImageView.getHeight()));
                    updateButtonVisibility();
                }
                // Positive and neutral clear the clipboard: from Android 9 (API 28) with
                // clearPrimaryClip, before that by setting empty text.
                if (Alerts.isNonNegativeButton()) {
                    ClipboardManager clipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        clipBoard.clearPrimaryClip();
                    else
                        clipBoard.setText("");
                }
                break;
            }
            case 449: { // Line and arrow properties
                if (mComStage == -1) {
                    final String propSpec = Alerts.sTextResult;
                    String[] keys;
                    String[] values;
                    char currPropVal = ' ';
                    int commonIdx = -1; // index of the common value
                    int titleId;
                    boolean marked;
                    final boolean perItem = Alerts.sTitle.contains("Item");
                    // Stage -1: the row name picks the value arrays. Start, End and Type are
                    // tested before Line because Line Type contains Line, and Border Width falls
                    // through to the last branch.
                    if (propSpec.contains("Start")) {
                        keys = getResources().getStringArray(R.array.annotate_arrow_start_entries);
                        values = getResources().getStringArray(R.array.annotate_arrow_values);
                    } else if (propSpec.contains("End")) {
                        keys = getResources().getStringArray(R.array.annotate_arrow_end_entries);
                        values = getResources().getStringArray(R.array.annotate_arrow_values);
                    } else if (propSpec.contains("Type")) {
                        keys = getResources().getStringArray(R.array.annotate_line_type_entries);
                        values = getResources().getStringArray(R.array.annotate_line_type_values);
                    } else if (propSpec.contains("Line")) {
                        keys = getResources().getStringArray(R.array.annotate_line_width_entries);
                        values = getResources().getStringArray(R.array.annotate_line_width_values);
                    } else { // Border width
                        keys = getResources().getStringArray(R.array.annotate_border_width_entries);
                        values = getResources().getStringArray(R.array.annotate_border_width_values);
                    }
                    // Per item, the row decides the stage (21 to 25), the item's value, and the
                    // index of the common value to label. A blank item value falls back to the
                    // common one and is marked.
                    if (perItem) {
                        if (propSpec.contains("Border Width")) {
                            mComStage = 21;
                            currPropVal = aI.selectedItem.borderWidth;
                            commonIdx = Tools.findInStrings(values, String.valueOf(aI.mBorderWidth));
                            if (currPropVal == ' ') {
                                currPropVal = aI.mBorderWidth;
                                marked = true;
                            } else {
                                marked = false;
                            }
                            titleId = R.string.these_border_widths_button;
                        } else {
                            currPropVal = ' ';
                            marked = false;
                            titleId = 0;
                        }
                        if (propSpec.contains("Line Width")) {
                            mComStage = 22;
                            currPropVal = aI.selectedItem.lineWidth;
                            commonIdx = Tools.findInStrings(values, String.valueOf(aI.mLineWidth));
                            if (currPropVal == ' ') {
                                currPropVal = aI.mLineWidth;
                                marked = true;
                            }
                            titleId = R.string.these_line_widths_button;
                        }
                        if (propSpec.contains("Type")) {
                            mComStage = 23;
                            currPropVal = aI.selectedItem.lineType;
                            commonIdx = Tools.findInStrings(values, String.valueOf(aI.mLineType));
                            if (currPropVal == ' ') {
                                currPropVal = aI.mLineType;
                                marked = true;
                            }
                            titleId = R.string.these_line_types_button;
                        }
                        if (propSpec.contains("Start")) {
                            mComStage = 24;
                            currPropVal = aI.selectedItem.arrowStart;
                            commonIdx = Tools.findInStrings(values, String.valueOf(aI.mArrowStart));
                            if (currPropVal == ' ') {
                                currPropVal = aI.mArrowStart;
                                marked = true;
                            }
                            titleId = R.string.these_arrow_start_button;
                        }
                        if (propSpec.contains("End")) {
                            mComStage = 25;
                            currPropVal = aI.selectedItem.arrowEnd;
                            commonIdx = Tools.findInStrings(values, String.valueOf(aI.mArrowEnd));
                            if (currPropVal == ' ') {
                                currPropVal = aI.mArrowEnd;
                                marked = true;
                            }
                            titleId = R.string.these_arrow_end_button;
                        }
                    } else { // commonProps
                        // Common values use stages 11 to 15 and the common value itself, marked
                        // while it was never set.
                        if (propSpec.contains("Border Width")) {
                            mComStage = 11;
                            currPropVal = aI.mBorderWidth;
                            marked = !aI.mBorderWidthSet;
                            titleId = R.string.default_border_width_button;
                        } else {
                            marked = false;
                            titleId = 0;
                        }
                        if (propSpec.contains("Line Width")) {
                            mComStage = 12;
                            currPropVal = aI.mLineWidth;
                            marked = !aI.mLineWidthSet;
                            titleId = R.string.default_line_width_button;
                        }
                        if (propSpec.contains("Type")) {
                            mComStage = 13;
                            currPropVal = aI.mLineType;
                            marked = !aI.mLineTypeSet;
                            titleId = R.string.default_line_type_button;
                        }
                        if (propSpec.contains("Start")) {
                            mComStage = 14;
                            currPropVal = aI.mArrowStart;
                            marked = !aI.mArrowStartSet;
                            titleId = R.string.default_arrow_start_button;
                        }
                        if (propSpec.contains("End")) {
                            mComStage = 15;
                            currPropVal = aI.mArrowEnd;
                            marked = !aI.mArrowEndSet;
                            titleId = R.string.default_arrow_end_button;
                        }
                    }

                    CharSequence[] trKeys = Tools.enrichHtmlText(mContext, keys, false);
                    if (titleId != 0) {
                        int currValue = Tools.findInStrings(values, String.valueOf(currPropVal));
                        // The common entry (per item) or the default entry (common) gets a small
                        // suffix, in italic when the shown value is inherited.
                        if (commonIdx >= 0) { // mark the common value in the list
                            SpannableStringBuilder format;
                            int start;
                            format = new SpannableStringBuilder(trKeys[commonIdx]);
                            start = format.length();
                            format.append(perItem ? " (Common)" : " (Default)");
                            format.setSpan(new RelativeSizeSpan(0.7f), start, format.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (marked) {
                                format.setSpan(new StyleSpan(Typeface.ITALIC), 0, format.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            trKeys[commonIdx] = format;
                        }
                        if (Settings.sColorDlgs) {
                            Alerts.prepareDialogPosition(mFunctionsGroup, 1,
                                    0, 4, Boolean.valueOf(mEnableContextHelp), R.style.pull_up_animation);
                        }
                        Alerts.sUseSingleSelectHighlights = true;
                        Alerts.selectSingleItemDialog(mContext, mOnDismissListener, getString(titleId), trKeys, currValue);
                    }
                } else if (mComStage == 30) {
                    // Stages 30 and 31 restore the bookmarked state. A positive answer reapplies
                    // the dialog's values through the runnable; other defined answers only redraw.
                    aI.recallBookmarkedState();
                    if (!Alerts.isUndefined() && !Alerts.isItemUnset()) {
                        if (Alerts.isPositive()) {
                            mHandler.post(runnablePropsCommon);
                        } else {
                            updateImageView();
                        }
                    }
                } else if (mComStage == 31) {
                    aI.recallBookmarkedState();
                    if (!Alerts.isUndefined() && !Alerts.isItemUnset()) {
                        if (Alerts.isPositive()) {
                            mHandler.post(runnablePropsPerItem);
                        } else {
                            updateImageView();
                        }
                    }
                } else if (mComStage == 11) {
                    // Stages 11 to 15 set one common property or, on neutral, unset it.
                    if (Alerts.isPositive()) {
                        aI.setBorderWidth(getResources().getStringArray(R.array.annotate_border_width_values)[Alerts.sIntResult].charAt(0));
                    }
                    if (Alerts.isNeutral()) {
                        aI.setBorderWidth(' ');
                    }
                    updateImageView();
                } else if (mComStage == 12) {
                    if (Alerts.isPositive()) {
                        aI.setLineWidth(getResources().getStringArray(R.array.annotate_line_width_values)[Alerts.sIntResult].charAt(0));
                    }
                    if (Alerts.isNeutral()) {
                        aI.setLineWidth(' ');
                    }
                    updateImageView();
                } else if (mComStage == 13) {
                    if (Alerts.isPositive()) {
                        aI.setLineType(getResources().getStringArray(R.array.annotate_line_type_values)[Alerts.sIntResult].charAt(0));
                    }
                    if (Alerts.isNeutral()) {
                        aI.setLineType(' ');
                    }
                    updateImageView();
                } else if (mComStage == 14) {
                    if (Alerts.isPositive()) {
                        aI.setArrowStart(getResources().getStringArray(R.array.annotate_arrow_values)[Alerts.sIntResult].charAt(0));
                    }
                    if (Alerts.isNeutral()) {
                        aI.setArrowStart(' ');
                    }
                    updateImageView();
                } else if (mComStage == 15) {
                    if (Alerts.isPositive()) {
                        aI.setArrowEnd(getResources().getStringArray(R.array.annotate_arrow_values)[Alerts.sIntResult].charAt(0));
                    }
                    if (Alerts.isNeutral()) {
                        aI.setArrowEnd(' ');
                    }
                    updateImageView();
                } else if (mComStage == 21) {
                    // Per-item border width: when setThisBorderWidth returns false, a mind map
                    // makes the border equal the line colour, and other pages jump to the colour
                    // command's border row with a toast.
                    if (Alerts.isPositive()
                            && !aI.setThisBorderWidth(getResources().getStringArray(R.array.annotate_border_width_values)[Alerts.sIntResult].charAt(0))) {
                        if (mImageType == 2) {
                            aI.setThisBorderColor(null, AnnotateItem.EQ_LINE);
                        } else {
                            mComCode = 381; // Redirect to the color properties
                            mComStage = -1;
                            Alerts.sTextResult = "Border";
                            Alerts.sTitle = "Border Width (per Item)";
                            onDismiss(null); // Set a border color
                            Alerts.shortToast(mContext, R.string.toast_no_border_color_set, Gravity.CENTER);
                        }
                    }
                    if (Alerts.isNeutral()) {
                        aI.setThisBorderWidth(' ');
                    }
                    updateImageView();
                } else if (mComStage == 22) {
                    if (Alerts.isPositive()) {
                        aI.setThisLineWidth(getResources().getStringArray(R.array.annotate_line_width_values)[Alerts.sIntResult].charAt(0));
                    }
                    if (Alerts.isNeutral()) {
                        aI.setThisLineWidth(' ');
                    }
                    updateImageView();
                } else if (mComStage == 23) {
                    if (Alerts.isPositive()) {
                        aI.setThisLineType(getResources().getStringArray(R.array.annotate_line_type_values)[Alerts.sIntResult].charAt(0));
                    }
                    if (Alerts.isNeutral()) {
                        aI.setThisLineType(' ');
                    }
                    updateImageView();
                } else if (mComStage == 24) {
                    if (Alerts.isPositive()) {
                        aI.setThisArrowStart(getResources().getStringArray(R.array.annotate_arrow_values)[Alerts.sIntResult].charAt(0));
                    }
                    if (Alerts.isNeutral()) {
                        aI.setThisArrowStart(' ');
                    }
                    updateImageView();
                } else if (mComStage == 25) {
                    if (Alerts.isPositive()) {
                        aI.setThisArrowEnd(getResources().getStringArray(R.array.annotate_arrow_values)[Alerts.sIntResult].charAt(0));
                    }
                    if (Alerts.isNeutral()) {
                        aI.setThisArrowEnd(' ');
                    }
                    updateImageView();
                }
                updateButtonVisibility();
                break;
            }
            // Applies the chosen style text.
            case 450: // Use ItemStyle
                if (Alerts.isPositive()) {
                    aI.setStyle(Alerts.sTextResult);
                    updateImageView();
                    updateButtonVisibility();
                }
                break;
            case 451: // Common properties and defaults
                // Only stage 0 is handled. Positive saves the common values as defaults for this
                // page type, neutral restores them from the defaults, and negative makes them
                // local; the last two keep an undo step.
                if (mComStage != 0) {
                    break;
                }
                if (Alerts.isPositive()) {
                    switch (mImageType) {
                        case 0: Settings.setDefLabelImage(aI.genDefaultString()); break;
                        case 1: Settings.setDefOccludeImage(aI.genDefaultString()); break;
                        case 2: Settings.setDefDragMap(aI.genDefaultString()); break;
                    }
                    Alerts.longToast(mContext, R.string.toast_common_saved_as_default, Gravity.CENTER);
                } else if (Alerts.isNeutral()) {
                    aI.addCurrentToUndoList();
                    aI.resetAllSetValues(true);
                    Alerts.longToast(mContext, R.string.toast_common_restored_from_default, Gravity.CENTER);
                } else if (Alerts.isNegative()) {
                    aI.addCurrentToUndoList();
                    aI.setAllSetValues(true);
                    Alerts.longToast(mContext, R.string.toast_common_made_local, Gravity.CENTER);
                }
                updateButtonVisibility();
                updateImageView();
                break;
            default:
                Alerts.oneButton(mContext, "OnDismiss: Com not implemented: " + mComCode, "OK");
                break;
        }
    }

    /**
     * Clears the pending annotation kind and restores the add button's icon and background.
     */
    private void resetAddButton() {
        mAddAnnotationType = -1;
        mAddButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_increase_selector, 0, 0);
        mAddButton.setBackgroundResource(R.drawable.none);
    }

    /**
     * Runs the more menu in two stages: stage 0 builds the entries for this page type and opens
     * the menu, and stage 1 maps the answer back to a click id. The texts are loaded and enriched
     * once per page.
     */
    private void comMoreMenu() {
        if (MORE_TEXTS == null) {
            MORE_TEXTS = getResources().getTextArray(R.array.more_items_annotate_map);
            for (int i = 0; i < MORE_TEXTS.length; i++) {
                MORE_TEXTS[i] = Tools.enrichText(mContext, MORE_TEXTS[i], false);
            }
        }

        if (mComStage == 0) {
            // show more menu dialog

            ArrayList<CharSequence> items = new ArrayList<>();

            // fill items
            switch (mImageType) {
                // Annotate and occlusion pages list only the expert entries 8 and 3; mind maps
                // always list 0 and 1, plus 8 and 2 in expert mode.
                case 0:
                    if (Settings.isExpertMode) items.add(MORE_TEXTS[8]);
                    if (Settings.isExpertMode) items.add(MORE_TEXTS[3]);
                    if (Settings.isExpertMode) ;
                    break;
                case 1:
                    if (Settings.isExpertMode) items.add(MORE_TEXTS[8]);
                    if (Settings.isExpertMode) items.add(MORE_TEXTS[3]);
                    break;
                case 2:
                    items.add(MORE_TEXTS[0]);
                    items.add(MORE_TEXTS[1]);
                    if (Settings.isExpertMode) items.add(MORE_TEXTS[8]);
                    if (Settings.isExpertMode) items.add(MORE_TEXTS[2]);
                    break;
            }

            CharSequence[] items2 = new CharSequence[items.size()];
            for (int i = 0; i < items.size(); i++) items2[i] = items.get(i);

            // Parallel to the resource entries; entry 8, for example, maps to the manage common
            // button, and entries 2 and 3 both map to set width.
            mMtViewIds = new int[]{R.id.style_button, R.id.layout_button, R.id.set_width_button, R.id.set_width_button, R.id.day_night_button, R.id.crop_general_button, R.id.visibility_mode_button, R.id.visibility_mode_button, R.id.manage_common_button};

            // show dialog
            mComStage = 1;
            // position dialog on screen
            if (Settings.sColorDlgs)
                Alerts.prepareDialogPosition(mTitlebar, 0, 0, 2, mEnableContextHelp, R.style.pull_down_animation);
            else Alerts.sAnimationId = R.style.more_menu_animation;

            // display Alert selection dialog
            Alerts.selectionDialog(mContext, mOnDismissListener, mEnableContextHelp ? getString(R.string.title_show_context_help_of) : "", items2, false);

            // rotate more menu button
            Tools.rotateView(mMoreMenuButton, true, false);
        } else if (mComStage == 1) {
            // execute menu selection

            // turn off rotation animation
            Tools.rotateView(mMoreMenuButton, false, false);

            // check positive result and turn on according action
            if (Alerts.isPositive()) {
                // The chosen text is matched against the raw resource entries by suffix, and the
                // click id at the same index is replayed. In help mode mComCode becomes 134, so
                // closing the help dialog reaches case 134.
                String[] items2 = getResources().getStringArray(R.array.more_items_annotate_map);
                for (int i = 0; i < items2.length; i++) {
                    try {
                        if (items2[i].endsWith(Alerts.sTextResult.trim())) {
                            onClick(mMtViewIds[i]);
                            if (mEnableContextHelp)
                                mComCode = 134;
                            return;
                        }
                    } catch (Exception e) {
                        Tools.handleException(mContext, mHandler, e, "item: " + items2[i], false);
                    }
                }
            }
        }
    }

    /**
     * Request 0 passes a picked file's name and path to onDismiss, where mComCode 36 is still
     * pending. Request 1 stores the edited insert texts as field 5, with newlines turned into </].
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Tools.logProg("CardEdit, AR.requestCode: " + requestCode + ", resultCode: " + resultCode);
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK && data != null) {
                    Alerts.sTextResult = data.getStringExtra("currName");
                    Alerts.sTextResult2 = data.getStringExtra("currPath");
                    onDismiss(null);
                }
                break;
            case 1:
                if (resultCode == RESULT_OK && data != null && data.getStringExtra("editText") != null) {
                    String[] split = Settings.sInsertTexts.split("cxg", -1);
                    try {
                        split[5] = data.getStringExtra("editText").replace("\n", "</]");
                        Settings.setInsertTexts(Tools.concatStrings(split, "cxg"));
                    } catch (Exception e) {
                        Tools.logProg("editText: " + data.getStringExtra("editText"));
                        Tools.handleException(mContext, mHandler, e);
                    }
                }
                break;
        }
    }

    /**
     * Switches help mode for the page, the model and the Alerts help panel. mComCode becomes 134
     * so help dialogs end in case 134; the cloze button shows while help is on, the image redraws
     * after 300 ms, and the title bar turns transparent while help is on.
     */
    private void setEnableContextHelp(boolean enable, boolean rotate) {
        mComCode = 134;
        mEnableContextHelp = enable;
        updateButtonVisibility();
        // set page help
        enablePageHelp(enable, ((TextView) mTitlebar.findViewById(R.id.title_view)).getText().toString());
        // set annotated image context help flag
        mAnnotateImage.mEnableContextHelp = enable;
        mClozeButton.setVisibility(enable || mIsClozeable ? View.VISIBLE : View.GONE);

        // refresh picture
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mImageView.setImageBitmap(mAnnotateImage.draw(mImageView.getWidth(), mImageView.getHeight()));
            }
        }, 300);

        Alerts.sShowMore = false;
        Alerts.setEnableContextHelp(enable, rotate, this, mPageGroup, (ImageButton) mTitlebar.findViewById(R.id.help_button), Tools.sPageColors[0]);

        // set bar background color
        mTitlebar.setBackgroundColor(!enable ? Tools.sBarColorBg : 0);
    }

    /**
     * Gives the hint bubble its icon background and this activity as its click listener.
     */
    @Override
    protected void initBubbleGroup() {
        super.initBubbleGroup();
        mBubbleGroup.setBackgroundResource(R.drawable.ic_info_bulb_cross);
        mBubbleGroup.setOnClickListener(this);
        mBubbleGroup.setClickable(true);
    }

    /**
     * Shows the automatically chosen hint.
     */
    private void updateBubbleGroup(boolean updateImage) {
        updateBubbleGroup(updateImage, 0);
    }

    /**
     * Chooses and shows the hint or hides the bubble, shows or hides the functions bar, and stops
     * the blink loop. A nonzero resId is shown as given; with 0 the hint follows the page state.
     */
    private void updateBubbleGroup(boolean updateImage, int resId) {
        // a given hint resource skips the automatic hint selection
        boolean hasResId = resId != 0;
        int visibility = View.VISIBLE;
        mBlinkHelpPanel = false;
        mHandler.removeCallbacks(mUpdateTimeTask);
        // replace the current hint text without animation
        boolean isCurrentText = false;

        // switch function group visibility when creating hint
        if (mAnnotateImage.imageType == 2 && (mAnnotateImage.mBaseItems.size() <= 2)) visibility = View.GONE;

        // reset the update counter while there are fewer than three items
        if (mAnnotateImage.mItems.size() < 3) sUpdates[mImageType] = 0;

        // select resource string according to image type
        if (!hasResId) {
            // Image pages without an image ask for one, hide the tools and set the counter to 1.
            if (mAnnotateImage.mFilename.isEmpty() && mAnnotateImage.imageType != 2) {
                resId = mImageType == 0 ? R.string.hint_add_image_to_annotate : R.string.hint_add_image_to_occlude;
                visibility = View.GONE;
                sUpdates[mImageType] = 1;
            } else {
                // With an image, the hint is chosen in this order: multi-selection, no items, one
                // item, nothing selected, and a selection. The last two raise the counter.
                if (mAnnotateImage.hasMultiSelect()) {
                    resId = R.string.hint_enter_multi_selection;
                    isCurrentText = true;
                } else if (mAnnotateImage.mItems.isEmpty()) {
                    switch (mImageType) {
                        case 0:
                            resId = R.string.hint_add_label_to_image;
                            break;
                        case 1:
                            resId = R.string.hint_add_occlusion_to_image;
                            break;
                        case 2:
                            resId = R.string.hint_add_root_to_mindmap;
                            break;
                    }
                } else if (mAnnotateImage.mItems.size() == 1) {
                    switch (mImageType) {
                        case 0:
                            resId = R.string.hint_add_or_clone_label;
                            break;
                        case 1:
                            resId = R.string.hint_add_occlusion_to_image;
                            break;
                        case 2:
                            resId = mHasEmptyAnnotationStartUp ? R.string.hint_add_root_to_mindmap : (mAnnotateImage.selectedItem == null ? R.string.hint_tap_to_select_mindmap : R.string.hint_add_element_to_mindmap);
							break;
                    }
                    mHasEmptyAnnotationStartUp = false;
                    isCurrentText = true;
                } else if (mAnnotateImage.selectedItem == null) {
                    switch (mImageType) {
                        case 0:
                            resId = R.string.hint_tap_to_select_label;
                            break;
                        case 1:
                            resId = R.string.hint_tap_to_select_occlusion;
                            break;
                        case 2:
                            resId = R.string.hint_tap_to_select_mindmap;
                            break;
                    }
                    sUpdates[mImageType] += 1;
                    isCurrentText = true;
                } else {
                    switch (mImageType) {
                        case 0:
                            resId = R.string.hint_move_label_and_target;
                            break;
                        case 1:
                            resId = R.string.hint_move_and_resize_occlusion;
                            break;
                        case 2:
                            if (mAnnotateImage.mBaseItems.size() >= 4) {
                                resId = R.string.hint_move_mindmap;
                            } else {
                                resId = R.string.hint_add_element_to_mindmap;
                            }
                            break;
                    }
                    sUpdates[mImageType] += 1;
                    isCurrentText = true;
                }
            }
        }

        // set function group visibility
        mFunctionsGroup.setVisibility(visibility);

        // turn off hint if no more new elements have been added or modified for several times
        int[] updateNum = new int[]{10, 10, 20};
        // The hide flags are read once per process from the persistent flags 134 to 136, one for
        // each page type.
        if (sHideQuickStart == null)
            sHideQuickStart = new boolean[]{!Settings.testInitialContextHelpFlag(134), !Settings.testInitialContextHelpFlag(135), !Settings.testInitialContextHelpFlag(136)};

        // The bubble hides when the counter has reached its limit for an automatic hint, when no
        // hint was chosen, or when it is hidden for this page type; the zoom slider then shows for
        // mind maps with six or more items.
        if ((sUpdates[mImageType] >= updateNum[mImageType] && !hasResId) || resId == 0 || sHideQuickStart[mImageType])
        {
            // hide hint group
            mBubbleGroup.setVisibility(View.GONE);
            mZoomSelectionButton.setVisibility((mImageType == 2 && mAnnotateImage.mItems.size() >= 6) ? View.VISIBLE : View.GONE);
            if (mZoomSelectionButton.getVisibility() == View.VISIBLE)
                Tools.setZoomSelectIcon(mZoomSelectionButton, mCurrZoomPos, mAnnotateImage.nightMode);
        } else {
            // show hint group with text
            mBubbleGroup.setVisibility(View.VISIBLE);
            if (isCurrentText)
                mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext, Alerts.translateWOFlag(mContext, resId), !Tools.sIsPhablet));
            else
                mBubbleTextSwitcher.setText(Tools.enrichText(mContext, Alerts.translateWOFlag(mContext, resId), !Tools.sIsPhablet));

        }
        // The redraw is posted 10 ms later.
        if (updateImage) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (mImageView.getWidth() > 0) // only draw once the view has been laid out
                        mImageView.setImageBitmap(mAnnotateImage.draw(mImageView.getWidth(), mImageView.getHeight()));
                }
            }, 10);
        }
    }

    /**
     * Sets the visibility, enabled state and "set" highlight of the tool buttons from the
     * selection and the common values, and hides most tools while a page is nearly empty. The
     * blink loop is stopped first and restarted only in the nearly empty case.
     */
    private void updateButtonVisibility() {

        clearBlinking();

        AnnotateImage annotateImage = mAnnotateImage;
        AnnotateItem selectedItem = annotateImage.selectedItem;

        // The order button shows only on occlusion pages when the model allows it; redo shows when
        // there are redo entries or in help mode.
        mOrderButton.setVisibility((annotateImage.orderCanBeShown()) && mImageType == 1 ? View.VISIBLE : View.GONE);

        mRedoButton.setVisibility((annotateImage.redoList.size() > 0) || mEnableContextHelp ? View.VISIBLE : View.GONE);

        int colorBg = 0;
        int fontSizeBg = 0;
        int lineBg = 0;
        int shapeBg = 0;
        int iconBg = 0;
        boolean colorEnabled = mEnableContextHelp;
        boolean fontSizeEnabled = mEnableContextHelp;
        boolean lineEnabled = mEnableContextHelp;
        boolean shapeEnabled = mEnableContextHelp;
        boolean iconEnabled = selectedItem != null || mEnableContextHelp;
        boolean clozeEnabled = mImageType != 0 || mEnableContextHelp;

        // With a selection, the enabled flags and highlights are collected over every selected
        // item, and a highlight shows when any item has its own value.
        if (selectedItem != null) {

            ArrayList<AnnotateItem> selItems = new ArrayList<>();

            if (annotateImage.hasMultiSelect()) {
                selItems.addAll(annotateImage.mMultiSel);
            } else if (selectedItem != null) {
                selItems.add(selectedItem);
            }

            for (AnnotateItem item : selItems) {
                switch (mImageType) {
                    case 1:
                        colorEnabled = true;
                        lineEnabled = true;
                        shapeEnabled = true;
                        break;
                    case 0:
                        LabelItem labelItem = (LabelItem)item;
                        colorEnabled |= labelItem.labelType != 5;
                        fontSizeEnabled |= labelItem.labelType <= 1;
                        lineEnabled |= labelItem.labelType != 5;
                        shapeEnabled |= labelItem.hasLabel || labelItem.isFrame && labelItem.labelType != 5;
                        clozeEnabled |= labelItem.hasLabel;
                        break;
                    case 2:
                        colorEnabled = true;
                        fontSizeEnabled = true;
                        lineEnabled = true;
                        shapeEnabled = true;
                        break;
                }

                // Backgrounds stay marked once any selected item has the attribute set
                if (!item.shapeColor.isEmpty() ||
                        !item.borderColor.isEmpty() ||
                        !item.textColor.isEmpty() ||
                        !item.lineColor.isEmpty()) colorBg = Tools.sButtonColorId;

                if (item.fontSizeDp > 0) fontSizeBg = Tools.sButtonColorId;

                if (item.lineWidth != ' ' ||
                        item.borderWidth != ' ' ||
                        item.arrowStart != ' ' ||
                        item.arrowEnd != ' ' ||
                        item.lineType != ' ') lineBg = Tools.sButtonColorId;

                if (item.shape != ' ') shapeBg = Tools.sButtonColorId;

                // A shape of n disables the line button.
                if (item.shape == 'n') lineEnabled = false;

                if (!item.icon.isEmpty()) iconBg = Tools.sButtonColorId;

            }

        } else {

            // Without a selection, the highlights show which common values are set, and colour and
            // font size are enabled.
            lineEnabled = mImageType != 0
                    || selectedItem == null
                    || ((LabelItem)selectedItem).hasLabel
                    || ((LabelItem)selectedItem).labelType != 5
                    || mEnableContextHelp;

            shapeEnabled = mImageType != 0
                    || selectedItem == null
                    || ((LabelItem)selectedItem).hasLabel
                    || ((LabelItem)selectedItem).labelType == 4
                    || mEnableContextHelp;

            iconEnabled = selectedItem != null || mEnableContextHelp;

            // The annotate page enables clozes when any base item has a label.
            if (mImageType == 0) {
                for (AnnotateItem item : annotateImage.mBaseItems) {
                    clozeEnabled |= ((LabelItem)item).hasLabel;
                }
            }

            colorBg = annotateImage.mShapeColorSet ||
                    annotateImage.mBorderColorSet ||
                    annotateImage.mTextColorSet ||
                    annotateImage.mLineColorSet ||
                    annotateImage.mBackgroundColorSet ||
                    annotateImage.mHighlightColorSet ? Tools.sButtonColorId : 0;

            fontSizeBg = annotateImage.mFontSizeDpSet ? Tools.sButtonColorId : 0;

            lineBg = annotateImage.mLineWidthSet ||
                    annotateImage.mBorderWidthSet ||
                    annotateImage.mArrowStartSet ||
                    annotateImage.mArrowEndSet ||
                    annotateImage.mLineTypeSet ? Tools.sButtonColorId : 0;

            shapeBg = annotateImage.mShapeSet ? Tools.sButtonColorId : 0;

            colorEnabled = true;
            fontSizeEnabled = true;

        }

        // Disabled buttons lose their highlight.
        if (!colorEnabled) colorBg = 0;
        if (!fontSizeEnabled) fontSizeBg = 0;
        if (!lineEnabled) lineBg = 0;
        if (!shapeEnabled) shapeBg = 0;

        mColorButton.setBackgroundResource(colorBg);
        mFontSizeButton.setBackgroundResource(fontSizeBg);
        mLineButton.setBackgroundResource(lineBg);
        mShapeButton.setBackgroundResource(shapeBg);
        mIconButton.setBackgroundResource(iconBg);
        
        mUndoButton.setEnabled(annotateImage.undoList.size() > 0 || mEnableContextHelp);
        mColorButton.setEnabled(colorEnabled);
        mFontSizeButton.setEnabled(fontSizeEnabled);
        mLineButton.setEnabled(lineEnabled);
        mShapeButton.setEnabled(shapeEnabled);
        mIconButton.setEnabled(iconEnabled);
        mClozeButton.setEnabled(clozeEnabled);
        mCloneButton.setEnabled(selectedItem != null && annotateImage.noMultiSelect() || mEnableContextHelp);
        mAddButton.setEnabled(annotateImage.noMultiSelect() || mEnableContextHelp);

        // Nearly empty page (a mind map, or a page without items, with at most two base items and
        // no redo entries): the tools become INVISIBLE and keep their space, undo is hidden
        // because the redo list is empty here, and the blink loop starts after 100 ms.
        if ((mImageType == 2 || !annotateImage.hasItems()) && annotateImage.mBaseItems.size() <= 2
                && annotateImage.redoList.size() <= 0) {

            if (mVisibilityModeButton.getVisibility() == View.VISIBLE) mVisibilityModeButton.setVisibility(View.INVISIBLE);
            if (mColorButton.getVisibility() == View.VISIBLE) mColorButton.setVisibility(View.INVISIBLE);
            if (mFontSizeButton.getVisibility() == View.VISIBLE) mFontSizeButton.setVisibility(View.INVISIBLE);
            if (mLineButton.getVisibility() == View.VISIBLE) mLineButton.setVisibility(View.INVISIBLE);
            if (mShapeButton.getVisibility() == View.VISIBLE) mShapeButton.setVisibility(View.INVISIBLE);
            if (mIconButton.getVisibility() == View.VISIBLE) mIconButton.setVisibility(View.INVISIBLE);
            if (mClozeButton.getVisibility() == View.VISIBLE) mClozeButton.setVisibility(View.INVISIBLE);
            if (mCloneButton.getVisibility() == View.VISIBLE) mCloneButton.setVisibility(View.INVISIBLE);
            mDayNightButton.setVisibility(View.INVISIBLE);
            mZoomSelectionButton.setVisibility(View.GONE);
            mUndoButton.setVisibility(annotateImage.redoList.size() > 0 ? View.VISIBLE : View.GONE);

            mAccentHandler.postDelayed(mUpdateTimeTask, 100);

            if (mImageType == 2) mFunctionsGroup.setVisibility(View.GONE);

        } else {
            // Otherwise the tools hidden that way come back; those set to GONE stay hidden.
            for (int i = mFunctionsGroup.getChildCount() - 1; i >= 0; i--) {
                if (mFunctionsGroup.getChildAt(i).getVisibility() == View.INVISIBLE) {
                    mFunctionsGroup.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
            mFunctionsGroup.setVisibility(View.VISIBLE);

            if (mImageType == 2) {
                mDayNightButton.setVisibility(View.GONE);
                mMoreMenuButton.setVisibility(View.VISIBLE);
            }
            if (mImageType == 0) {
                mDayNightButton.setVisibility(View.VISIBLE);
                mMoreMenuButton.setVisibility(View.VISIBLE);
                mVisibilityModeButton.setVisibility(View.VISIBLE);
                mVisibilityModeButton.setText(mAnnotateImage.mVisibilityMode == 'b' ? "Q & A" :
                        mAnnotateImage.mVisibilityMode == 'a' ? "A only" : "Q only");
            }
            if (mImageType == 1) {
                mDayNightButton.setVisibility(View.VISIBLE);
                mMoreMenuButton.setVisibility(Settings.isExpertMode ? View.VISIBLE : View.GONE);
            }

            mUndoButton.setVisibility(View.VISIBLE);

            // Day/night is hidden on mind maps that have their own background colour, overriding
            // the settings above.
            mDayNightButton.setVisibility((mImageType == 2 &&
                    annotateImage.mBackgroundColorSet) ? View.GONE : View.VISIBLE);
            mZoomSelectionButton.setVisibility(mImageType == 2 && annotateImage.mBaseItems.size() >= 6
                    ? View.VISIBLE : View.GONE);
            if (mZoomSelectionButton.getVisibility() == View.VISIBLE) {
                Tools.setZoomSelectIcon(mZoomSelectionButton, 0, mAnnotateImage.nightMode);
            }
        }
    }

    private void updateImageView() {
        updateImageView(true);
    }

    /**
     * With a layout above 2 and at least one item, a full redraw draws once, applies the layout
     * and draws again; drags pass false to skip the layout pass.
     */
    private void updateImageView(boolean needsRedraw) {
        
        if (mLayoutType > 2 && needsRedraw && mAnnotateImage.mBaseItems.size() > 0) {
            mAnnotateImage.draw(mImageView.getWidth(), mImageView.getHeight());
            mAnnotateImage.setLayoutOnce(mLayoutType);
        }
        
        mImageView.setImageBitmap(mAnnotateImage.draw(mImageView.getWidth(), mImageView.getHeight()));
    }

    /**
     * Stops the blink loop and restores the buttons and the bubble it may have accented.
     */
    private void clearBlinking() {
        mAccentHandler.removeCallbacks(mUpdateTimeTask);
        mAddImageButton.setBackgroundResource(0);
        mAddButton.setBackgroundResource(R.drawable.none);
        mCloneButton.setBackgroundResource(0);
        mBlinkHelpPanel = false;
        if (mBubbleGroup != null) mBubbleGroup.setBackgroundResource(R.drawable.ic_info_bulb_cross);
    }

    /**
     * One zoom animation step: moves the slider 0.1 towards the target, applies the range,
     * redraws, and reposts itself until the target is reached. Going from 0.25 to 1.0 takes seven
     * steps: 0.35 up to 0.85, then a step to 0.95 that snaps to 1.0.
     */
    private class ZoomRunnable implements Runnable {

        @Override
        public void run() {
            mRunnable = null;

            // A step that lands closer than 0.1 to the target, or at a NaN position, snaps to the
            // target.
            mCurrZoomPos += Math.signum(mTargetZoomPos - mCurrZoomPos) * 0.1f;
            if (Math.abs(mTargetZoomPos - mCurrZoomPos) < 0.1f || Float.isNaN(mCurrZoomPos)) mCurrZoomPos = mTargetZoomPos;

            AnnotateImage image = mAnnotateImage;
            image.setZoomInRange(mZoomRange, mCurrZoomPos);

            mImageView.setImageBitmap(mAnnotateImage.draw(mImageView.getWidth(), mImageView.getHeight()));

            if (mTargetZoomPos != mCurrZoomPos) {
                // The next step waits for the rest of the 20 ms since this step started, or not at
                // all.
                startRunnableDelayed(new ZoomRunnable(), (int)Math.max(20 - (System.currentTimeMillis() - mLastRunnableStart), 0));
            } else if (mFirstTargetZoomPos >= 0) {
                mTargetZoomPos = mCurrZoomPos = mFirstTargetZoomPos;
                mFirstTargetZoomPos = -1;
                updateButtonVisibility();
            } else {
                updateButtonVisibility();
            }

            Tools.setZoomSelectIcon(mZoomSelectionButton, mCurrZoomPos, image.nightMode);
            
            mLastRunnableStart = System.currentTimeMillis();
        }
    }


}
