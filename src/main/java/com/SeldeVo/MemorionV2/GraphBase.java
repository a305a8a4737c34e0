package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.ImageView;

/**
 * All the basic functionality for a graph
 * Special plots and axes need to be implemented in the
 * inheriting class that implements the plot-specific drawing
 */
public abstract class GraphBase {
   public String name = "";   
   
   /** Title drawn at the top of the graph */
   protected String title;

   /** all plots draw into the same array of bitmaps; the position in this
    * array (and in sVisibles) is mIdx. */
   protected int mIdx; 
   /** index of the ImageView the graph is displayed in */
   protected int mViewIdx;
   /** set as background for the Canvas */
   public int[] bgCols = new int[] {0, 0, 0};
   /** alpha for background */
   public int bgAlpha = 255;
   /** set if memory could not be allocated */
   public boolean mOutOfMemory = false;
   
   /** number of columns for Graphs */
   protected static int mColumns = 1;
   /** size parameter of Graphs */
   protected static int mGraphSize;
   
   /** Static field that contains the bitmaps for all graphs on the main page;
    * Access with mIdx */
   protected static Bitmap[] sBitmaps;

   /** The ImageViews the bitmaps will be displayed in */
   protected static ImageView[] sImageViews;

   /** in the simple version, no help button is drawn */
   public static boolean sSimpleVersion;
   public static boolean sCummulative;
   /** display graphs in a histogram-like form instead of a line style */
   public static boolean sShowAsBins = true;
   /** controls whether to display overlay graphs stacked or not */
   public static boolean sShowDataStacked = true;
   /** Link overlay graphs */
   public static boolean sLinkPlots = true;
   /** allow pan and zoom by dragging */
   public static boolean sDragAndZoom = false;
   /** flag that indicates that the button &quot;show substacks&quot; is activated */
   public static boolean sShowSubstacks = true;

   // Parameters for drawing
   protected int width;
   protected int height;
   protected int border;
   protected int x0; // start_x of data window
   protected int x1; // end_x of data window
   protected int y0; // start_y of data window
   protected int y1; // end_y of data window
   protected int deltaY;
   protected int deltaX;
   protected int textSize;

   /** during selection mode, plots are visible or not */
   public static boolean sInSelectionMode = false;
   /** visibility of the graphs, accessed with mIdx */
   protected static boolean[] sVisibles;

   public boolean doKnowledge = false;
   
   // Text fields
   // ===========
   /** Default legend entries, used if mLegends is null */
   public static String[] sNodeNames = null; 
   /** User-specified legend entries: {@link #sNodeNames} is used if
    * mLegends is null; */
   public String[] mLegends = null;
   /** Time per card review to fill histograms */
   public static int sReviewTimePerCard = 10;
   /** the number of cards automatically activated each day; a single value
    * is shown below the title */
   public int[] autoRates;
   
   protected Paint paint;
   protected Canvas canvas;
   
   final boolean doAntiAlias = true;
   
   // Display related parameters
   // ==========================
   /** Colors of the data lines */
   public int[] colLines = new int[] {Color.rgb(255, 50, 30)
         ,Color.rgb(255, 128, 0) // orange
         ,Color.rgb(240, 240, 0) // yellow
         ,Color.rgb(100, 255, 0)
         ,Color.rgb(0, 180, 0)
         ,Color.rgb(0, 220, 150)
         ,Color.rgb(0, 128, 255)
         ,Color.rgb(20, 20, 255) // blue
         ,Color.rgb(128, 0, 255) // purple
   };
   protected int colAxis = Color.WHITE;
   /**
    * Field initializers run in declaration order, so colLines must stay declared above this line.
    */
   protected int colCum = colLines[3];
   protected int colTitle = Color.WHITE;
   protected int colCursor = Color.YELLOW;

   protected boolean tappedOnSides = false;
   protected boolean inOnTouch = false; // set while the graph is touched
   protected boolean inOnLongTapMode = false;

   /** Special value ranges */
   protected String[] specialRanges = null;
   /** Filter texts; if set, the filter icon is shown in expert mode */
   public String[] filterTexts;
   
   /** plots switched off are marked with " [Off]" in the legend */
   public boolean[] enablePlots = null;
   /** enlarges the tap area of the help button */
   public boolean mExpandHelpButton = false;
   
   protected static final int N_IC;
   protected static final int IC_HELP = 0;
   protected static final int IC_LEGEND = 1;
   protected static final int IC_MATH = 2;
   protected static final int IC_PERCENT = 3;
   protected static final int IC_HASH = 4;
   protected static final int IC_FILTER = 5;
   protected static final int IC_CHECK_ON = 6;
   protected static final int IC_CHECK_OFF = 7;
   protected static final int IC_THUMBS_UP_DOUBLE = 8;
   protected static final int IC_THUMBS_UP = 9;
   protected static final int IC_THUMBS_NEUTRAL = 10;
   protected static final int IC_THUMBS_DOWN = 11;
   protected static final int IC_BRONZE_STAR = 12;
   protected static final int IC_SILVER_STAR = 13;
   protected static final int IC_GOLD_STAR = 14;
   protected static final int IC_SMILEY_M1 = 15;
   protected static final int IC_SMILEY_0 = 16;
   protected static final int IC_SMILEY_1 = 17;
   protected static final int IC_SMILEY_2 = 18;
   protected static final int IC_SMILEY_3 = 19;
   protected static final int IC_SMILEY_4 = 20;
   protected static final int IC_SMILEY_5 = 21;
   protected static final int IC_SMILEY_6 = 22;
   protected static final int IC_SMILEY_7 = 23;
   protected static final int IC_HALO_M1 = 24;
   protected static final int IC_HALO_0 = 25;
   protected static final int IC_HALO_1 = 26;
   protected static final int IC_HALO_2 = 27;
   protected static final int IC_HALO_3 = 28;
   protected static final int IC_HALO_4 = 29;
   protected static final int IC_HALO_5 = 30;
   protected static final int IC_TIP = 31;
   protected static Bitmap[] mIconBmps;
   private static final int[] ICON_IDS = {
         R.drawable.ic_help_small
         ,R.drawable.ic_legend_small
         ,R.drawable.ic_math_small
         ,R.drawable.ic_percent
         ,R.drawable.ic_hash
         ,R.drawable.ic_filter_small
         ,R.drawable.ic_button_check_on
         ,R.drawable.ic_button_check_on_disable
         // thumbs
         ,R.drawable.ic_thumbs_up_double_small
         ,R.drawable.ic_thumbs_up_small
         ,R.drawable.ic_thumbs_neutral_small
         ,R.drawable.ic_thumbs_down_small
         // stars
         ,R.drawable.ic_star_bronce_fine
         ,R.drawable.ic_star_silver_fine
         ,R.drawable.ic_star_gold_fine
         // smilies
         ,R.drawable.ic_smiley_m1
         ,R.drawable.ic_smiley_0
         ,R.drawable.ic_smiley_p1
         ,R.drawable.ic_smiley_p2
         ,R.drawable.ic_smiley_p3
         ,R.drawable.ic_smiley_p4
         ,R.drawable.ic_smiley_p5
         ,R.drawable.ic_smiley_p6
         ,R.drawable.ic_smiley_p7
         // halo
         ,R.drawable.none
         ,R.drawable.ic_halo_0_small
         ,R.drawable.ic_halo_1_small
         ,R.drawable.ic_halo_2_small
         ,R.drawable.ic_halo_3_small
         ,R.drawable.ic_halo_4_small
         ,R.drawable.ic_halo_5_small
         // other
         ,R.drawable.ic_action_tip_bright
   };

   static {
      // N_IC is taken from the length of ICON_IDS, and each IC_ constant is a position in that
      // array. A new icon must be added at the matching position, or every later constant will
      // point at the wrong bitmap.
      N_IC = GraphBase.ICON_IDS.length;
   }
   
   /** if set, the title shows "Last Month" or "All Time" below it */
   int[][] lastMonthData;
   /** switches the subtitle between last month and all time */
   static boolean showLastMonth;
   
   private int userMode;

   /**
    * Constructor for GraphBase
    */
   public GraphBase(String title, String name, int userMode, int viewIdx, int helpId) {
      this.title = title;
      this.name = name;
      this.mHelpId = helpId;
      this.userMode = userMode;
      // viewIdx is the view, mIdx is the index into the bitmap array
      mViewIdx = viewIdx;
      // The bitmap index starts equal to the view index. setViewIdx later changes only mViewIdx,
      // so the graph keeps its bitmap slot.
      mIdx = mViewIdx;
   }
   protected int mHelpId;
   
   public void setViewIdx(int viewIdx) {
      mViewIdx = viewIdx;
   }
   
   /** Dimensions - set width and height according to view - make separate function,
    * so subclasses can call */
   protected void initPlot() {
         // For example, widthPixels 1080, densityDpi 320 and two columns give width 540, height
         // 384 and border 19. Graph size 2 then gives height 256 and border 12.
         width = (Tools.sDm.widthPixels) / mColumns;
         height = (int)(Tools.sDm.densityDpi * 1.2);
         // border around figure
         border = Tools.sDm.densityDpi * 6 / 100; 
         if (Tools.sIsLargeTablet) {
            height *= 4;
            height /= 3;
         }
         switch (mGraphSize) {
         case 1:        
            break;
         case 2:
            height *= 2; height /= 3;
            border *= 2; border /= 3;
            break;
         case 3:
            height /= 2;
            border  *= 2; border /= 3;
            break;
         }
         if (Tools.sHasLargeScreenSize) {
            height *= 4;
            height /= 3;
            border *= 4;
            border /= 3;
         }
   
         // avoid that view is too small
         if (sImageViews != null && mViewIdx < sImageViews.length && sImageViews[mViewIdx] != null) {
            // The width can only grow to the view's measured width. It never shrinks below the
            // computed value.
            if (sImageViews[mViewIdx].getWidth() > width)
               width = sImageViews[mViewIdx].getWidth();
         }
   
         // With border 19 this gives textSize 35. Then x0 is 19 + 35 = 54 and x1 is 540 - 19 - 35
         // = 486.
         textSize = border * 15 / 8;
         // && binds tighter than ||, so graph size 4 always gets the larger text, and graph size 3
         // gets it only at 120 dpi or below.
         if (Tools.sDm.densityDpi <= 120 && mGraphSize == 3 || mGraphSize == 4) { // text too small, make larger
            textSize *= 12; textSize /= 10;
         }
         // This runs after textSize and the border are computed, so graph size 1 gets a taller
         // plot without larger text.
         if (mGraphSize == 1) {
            height *= 3; height /= 2;
         }
         x0 = border + textSize * 4 / 4; 
         x1 = width - border - textSize * 3 / 3;
         deltaX = x1 - x0;
         y0 = border + textSize * 7 / 4; 
         y1 = height - border - textSize - 10; // Y2 name at very bottom
         deltaY = y1 - y0;

         // Demo mode doubles the height and moves the data window down by a fifth of the new
         // height. drawTitle repeats this offset through yTile.
         if (Settings.sDemoMode && mGraphSize == 1) {
            height *= 2;
            int yOffset = height / 5;
            y0 = border + textSize * 7 / 4 + 0; 
            y1 = height - border - textSize - 10 - yOffset; // Y2 name at very bottom
            y0 += yOffset;
            deltaY = y1 - y0;
         }
   }
   
   
   /** prepare range dependent on type of data */
   protected abstract void preparePlot();
   
   /** draw X and Y axes */
   protected abstract void drawAxis(Context context);
   
   /** draw graph */
   protected abstract void drawData();
   
   protected void drawData2() {}
   
   /** put memory allocation code in this allocateMem() procedure so subclasses may call it; set this.canvas */
   protected void allocateMem() {
      // reuse bitmap if possible 
      final int idx = mIdx;
      // sBitmaps must hold at least mIdx + 1 slots before draw is called. A bitmap is reused only
      // when its size matches exactly.
      if (sBitmaps[idx] != null && sBitmaps[idx].getHeight() == height && sBitmaps[idx].getWidth() == width) {
         canvas = new Canvas(sBitmaps[idx]);
      } else {
         // different dimensions, need to allocate new memory
         if (sBitmaps[idx] != null) {
            // The old bitmap is recycled before the new one is allocated, so both never hold
            // memory at the same time.
            sBitmaps[idx].recycle();
            sBitmaps[idx] = null;
         }
         // The flag is reset here, so a later successful allocation at full size clears an earlier
         // out-of-memory state.
         mOutOfMemory = false;
         try {
            sBitmaps[idx] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
         } catch (Throwable t) {
            // fall back to a much smaller bitmap
            mOutOfMemory = true;
            if (sBitmaps[idx] != null)
               sBitmaps[idx].recycle();
            System.gc();
            // The fallback is one sixth in each direction, for example 540x384 becomes 90x64.
            // drawOutOfMemory then scales its text to this reduced height. This second
            // createBitmap call is not inside the try, so a failure here reaches the
            // OutOfMemoryError handler in draw.
            width /= 6; 
            height /= 6;
            sBitmaps[idx] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
         }
         canvas = new Canvas(sBitmaps[idx]);
      } 
      // A reused bitmap still holds the last drawing, so it is filled with the background color
      // every time.
      canvas.drawRGB(bgCols[0], bgCols[1], bgCols[2]);
   }
   
   /** draw Title and other into the 'canvas' -> into the respective 'Bitmap' */
   protected void drawTitle(Context context) {
      paint = new Paint();
      paint.setTextAlign(Paint.Align.CENTER); 
      paint.setAntiAlias(true);
      
      paint.setTextSize(textSize);
      paint.setColor(colTitle);
      Rect r = new Rect();
      String s = title;
      Rect rThumb = null;
      // background of the title button
      NinePatchDrawable titleButtonBg = 
         (NinePatchDrawable)context.getResources().getDrawable(R.drawable.ic_standard_button);
      int yTile = 0;
      if (Settings.sDemoMode && mGraphSize == 1) {
         // yTile equals the yOffset added to y0 in initPlot, so the title button moves down
         // together with the data window.
         yTile = y0 - (border + textSize * 7 / 4);
      }
      boolean showThumb = false;
      if (lastMonthData != null) {
         s = showLastMonth ? "Last Month" : "All Time";
         String title2 = title;
         paint.setTextSize(textSize);
         paint.getTextBounds(title2, 0, title2.length(), r);
         // The button spans the text width (r.right) plus 30 pixels on each side, centered on the
         // data window, and reaches 2 pixels below y0.
         rThumb = new Rect(x0 + deltaX/2-r.right/2 - 30, yTile, x0 + deltaX/2 + r.right/2 + 30, y0 + 2);
         if (titleButtonBg != null) {
            titleButtonBg.setBounds(rThumb);
            titleButtonBg.draw(canvas);
         }
         paint.setColor(Color.WHITE);
         paint.setStyle(Paint.Style.FILL);
         paint.setTextSize(textSize);
         canvas.drawText(title2, (x1+x0)/2, y0 - textSize * 6 / 5, paint);
         paint.setTextSize(textSize * 2 / 3);
         canvas.drawText(s, (x1+x0)/2, y0 - textSize * 3/8, paint);      
         showThumb = Settings.testInitialContextHelpFlag(34);
      } else {
         // Exactly one auto rate is required. Several rates, or none, fall through to the plain
         // title.
         if (this.autoRates != null && this.autoRates.length <= 1 && this.autoRates.length != 0) {
            s = this.autoRates[0] + " newly activated cards/day";
            paint.setTextSize(textSize * 2 / 3);
            paint.getTextBounds(s, 0, s.length(), r);
            rThumb = new Rect(x0 + deltaX/2-r.right/2 - 30, yTile, x0 + deltaX/2 + r.right/2 + 30, y0 + 2);
            if (titleButtonBg != null) {
               titleButtonBg.setBounds(rThumb);
               titleButtonBg.draw(canvas);
            }
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(textSize);
            canvas.drawText(title, (x1+x0)/2, y0 - textSize * 6 / 5, paint);
            paint.setTextSize(textSize * 2 / 3);
            canvas.drawText(s, (x1+x0)/2, y0 - textSize * 3/8, paint);
            showThumb = Settings.testInitialContextHelpFlag(35);
         } else
            canvas.drawText(title, (x1+x0)/2, y0 - textSize / 2, paint);
      }
      // showThumb is set only in the branches that also create rThumb, so rThumb is never null
      // here.
      if (showThumb) {
         canvas.drawBitmap(mIconBmps[IC_TIP], rThumb.right - mIconBmps[IC_TIP].getWidth() / 2, 0, paint);
      }
      // An mHelpId of -1 means the graph has no help, so no button is drawn and taps on it are
      // ignored.
      if (!sSimpleVersion && mHelpId != -1) {
         Bitmap bmp = mIconBmps[IC_HELP];
         canvas.drawBitmap(bmp, width - bmp.getWidth(), 0, paint);
      }
      if (Settings.isExpertMode && filterTexts != null) {
         canvas.drawBitmap(mIconBmps[IC_FILTER], 0, 0, paint);
      }
   }

   private void drawOutOfMemory() {
      paint = new Paint();
      paint.setColor(Color.WHITE);
      paint.setStyle(Paint.Style.FILL_AND_STROKE);
      paint.setAntiAlias(true);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(height / 3);
      canvas.drawText("Too many plots.", width / 2, height / 2, paint);
   }
    /** here subclasses can put their own graph drawing calls */
    public void draw(Context context) {
       try {
          mContext = context;
          Tools.tic();
          // Icons must be loaded before drawTitle, and initPlot must set width and height before
          // allocateMem uses them.
          initIcons(context, false);
          initPlot();
          allocateMem();
          if (mOutOfMemory)
             drawOutOfMemory();
          else { // draw graph
             preparePlot();    
             drawTitle(context);
             drawData();
             drawAxis(context);
             drawData2();
          }
          // in selection mode: faded graph + title + check box
          if (sInSelectionMode) {
            // Hidden graphs are faded more strongly (alpha 160) than visible ones (alpha 80). The
            // title is then drawn again so it stays readable on top of the fade.
            int transp = sVisibles[mIdx] ? 80 : 160;
            canvas.drawARGB(transp, 0, 0, 0); // faded
            // title on top
            drawTitle(context);
            Bitmap ic;
            if (sVisibles[mIdx]) ic = mIconBmps[IC_CHECK_ON];
            else ic = mIconBmps[IC_CHECK_OFF];
            paint.setColor(Color.rgb(64, 64, 64));
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0 , ic.getWidth(), ic.getHeight(), paint);
            canvas.drawBitmap(ic, 0, 0, paint);        
          }

          if (sImageViews != null && mViewIdx < sImageViews.length && sImageViews[mViewIdx] != null) {
             sImageViews[mViewIdx].setImageBitmap(sBitmaps[mIdx]);
          }
          Tools.toc(context, "Draw");
       } catch (OutOfMemoryError e) {
          // This handler calls sImageViews[mViewIdx] directly, so it needs sImageViews to be set
          // and to contain mViewIdx.
          sImageViews[mViewIdx].setImageBitmap(BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.ic_not_enough_memory));
          Alerts.longToast(context, 
                  "Not enough memory.\n\n" + "Choose fewer graphs or a smaller graph size.", 
                  Gravity.CENTER);
          Tools.handleException(e);
       } catch (Exception e) {
          Tools.handleException(e);
       }
    }
    
    /** loads the icon bitmaps, scaled down for the smaller graph sizes
     * @param force true to reload the icon array */
    public static void initIcons(Context context, boolean force) {
       // Icons are decoded once and kept in static memory. They are reloaded only when forced,
       // because their scale depends on mGraphSize.
       if (mIconBmps == null || force) {
          BitmapFactory.Options o = null;
          if (mGraphSize ==  3 || mGraphSize == 2) {
             o = new BitmapFactory.Options();
             // An inSampleSize of 2 decodes icons at half width and half height for graph sizes 2
             // and 3. With o set to null, other sizes use full resolution.
             o.inSampleSize = 2;
          }
          mIconBmps = new Bitmap[N_IC]; 
          for (int i = 0; i < mIconBmps.length; ++i) {
             if (i == IC_CHECK_ON || i == IC_CHECK_OFF) // check boxes are never scaled down
                mIconBmps[i] = BitmapFactory.decodeResource(
                      context.getResources(), 
                      ICON_IDS[i]);
             else
                mIconBmps[i] = BitmapFactory.decodeResource(
                   context.getResources(), 
                   ICON_IDS[i],
                   o);
          }
       }
    }

    static void setGraphSize(Context context, int graphSize, int columns) {
       // A value of -1 keeps the current column count. Icons are reloaded only when the size or
       // the column count actually changes.
       if (columns == -1)
          columns = mColumns;
       if (mGraphSize != graphSize 
             || mColumns != columns) {
          mGraphSize = graphSize;
          mColumns = columns;
          initIcons(context, true);
       }
    }
    
    /** override methods in derived class when they want to do something on a tap or touch drag event */
    public void touchDown(int x, int y) { inOnTouch = true; }
    public void touchUp() { inOnTouch = false; }
    public abstract void shiftAndZoom(Context context, int mX, int mY, int dx, int dy);

    /** returns the region of the graph that was tapped, or -1 if the tap is not consumed;
     * a tap on the help button shows the help dialog */
    public int getTapRegion(Context context, int mTapOffX, int mTapOffY) {
       // In selection mode, only the check box corner and the help button respond; every other tap
       // returns -1.
       if (sInSelectionMode)
          if (mTapOffX < 20 && mTapOffY < 25) {
             return 11;
          }
       // The help button area is checked before the selection-mode exit, so help also works while
       // selecting. mExpandHelpButton widens the area and makes it taller.
       if (mTapOffX > 85 && mTapOffY < 10
             || mExpandHelpButton && mTapOffX > 80 && mTapOffY < 25) {
          if (mHelpId != -1) {
             CharSequence s = Alerts.prepareHelpTextWithLink(context, mHelpId);
             Alerts.oneButton(context, null, Alerts.sHelpCaption, 
                     s, Alerts.sConfigText, Alerts.sLinkStart != null, 0, 
                     context.getString(R.string.ok_button), null, null);
             return 3;
          }
       }
       if (sInSelectionMode)
          return -1;
       if (Settings.isExpertMode && mTapOffX < 15 && mTapOffY < 10) {
          if (filterTexts != null) { // filter icon
             return 4;
          }
       }
       if (mTapOffX > 30 && mTapOffX < 70 && mTapOffY < 20) {
        return 13;
       }
       return -1; // not consumed
    }
    
    /** handle a tap; override in subclass
     *  @return true if the tap was consumed */
    public boolean doTap(Context context, int mX) {
       inOnTouch = false;
       return false;
    }
    
   /** collects the legend texts of the plots, colored like the plots;
    * plots that are switched off are marked with " [Off]"
    */
   public Spannable getLegend(String[] altLegends) {
      String[] legends = null;
      SpannableStringBuilder ssb = new SpannableStringBuilder();
      if (mLegends != null) {
         legends = mLegends;
         if (enablePlots != null) { // mark plots that are not visible
            // The legends are cloned so that the " [Off]" marks never change mLegends. enablePlots
            // must have at least as many entries as mLegends.
            legends = mLegends.clone();
            for (int i = 0; i < mLegends.length; ++i)
               if (!enablePlots[i])
                  legends[i] += " [Off]";
         }
      } else
         legends = sNodeNames;

      // An empty spannable is returned when there are fewer than two legends.
      if (legends != null && legends.length > 1) {
         ssb.append("Legend:");
         int start = ssb.length();
         for (int i = 0; i < legends.length; ++i) {
            int oldLen = ssb.length();
            // Each entry is inserted at the same start position, so the last legend comes first in
            // the text. The span from start to start plus the added length covers just the text
            // inserted in this pass, for example "\n  ■■■■: " followed by the name.
            ssb.insert(start, legends[i]);
            ssb.insert(start, "\n  ■■■■: ");
            // Colors repeat after the nine entries of colLines, so legend 9 uses the same color as
            // legend 0.
            int col = colLines[i % colLines.length];
            ssb.setSpan(new ForegroundColorSpan(col), start, start + ssb.length() - oldLen, 
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         }
         ssb.append("\n\nLong-press icon to select data");
      }     
      return ssb;
   }
   
   public void setVisible(boolean toggleVisible) {
      sVisibles[mIdx] = toggleVisible;
   }
   
   /** visibility of the graph, regardless of the user mode */
   public boolean getIsVisibleInEM() {
      return sVisibles[mIdx];
   }
   
   /** return visibility of graph, but return false also if graph is only visible to higher user
    * modes */
   public boolean getIsVisible() {
      return sVisibles[mIdx] && Settings.sUserMode >= this.userMode;
   };
   
   public boolean getVisible() {
      // Unlike getIsVisible, this also returns true for hidden graphs during selection mode, so
      // they can be shown and toggled.
      return (sVisibles[mIdx] || sInSelectionMode) && Settings.sUserMode >= userMode;
   }

   /** Set visibility of graph; frees the bitmap of an invisible graph
    * @param value
    */
   protected void setIsVisible(boolean value) {   
      boolean[] visibles = GraphBase.sVisibles;
      visibles[mIdx] = value;
      // The bitmap of a hidden graph is freed. allocateMem creates a new one the next time the
      // graph is drawn.
      if (!value) {
         // free some memory
          if (sBitmaps[mIdx] != null) {
             sBitmaps[mIdx].recycle();
             sBitmaps[mIdx] = null;
         }
      }
   }
   
   /** toggle current visibility */
   protected void setToggleVisible() {
      setIsVisible(! sVisibles[mIdx]);
   }
    
   /** each graph can parse this string and
    * set special value ranges */
   protected void setRange(Context context, String s) {
   }
   
   protected Context mContext;
    
}
