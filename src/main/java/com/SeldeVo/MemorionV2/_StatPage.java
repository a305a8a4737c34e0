/*
 * Shows statistics for one card node, a selection, a search or a filtered set of cards, as a text
 * summary plus up to 28 graphs. onCreate reads the node and the query parameters from the
 * launching intent. Each onStart runs a RotationAwareTask that recalculates the statistics in the
 * background. Its onPostExecute fills the summary texts and calls plotData, which builds every
 * GraphBase from the node's histograms and binds the visible ones to a pool of image views.
 * Touches reach a graph through the view's tag and mMapToGraph. Every dialog reports back to
 * onDismiss, which dispatches on the mComCode and mComStage values set just before the dialog
 * opened. Graph visibility, size and toggles live in Settings and in static GraphBase fields,
 * which this activity and the graph classes share.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

/**
 * The activity is its own click, touch and dialog-dismiss listener, so every button, plot view and
 * dialog of the page reports back to the methods below.
 */
public class _StatPage extends MemoActivity implements View.OnClickListener, DialogInterface.OnDismissListener, View.OnTouchListener
{
    private final String TAG = "_StatPage";
    /**
     * Taken from the item list page's static field in onCreate, not opened here.
     */
    private CardDatabase mDatabase;
    /**
     * Slash-separated path of the node whose statistics are shown; it is split and resolved
     * against mTopNode in onCreate.
     */
    private String mNodePath;
    private CardNode mNode;
    private CardTopNode mTopNode;
    /**
     * Intent value. 0 means the plain node; 1 and higher select other card sets and change the
     * node counts, the labels and the filter building below. Values of 2 or more also suppress
     * several custom legends.
     */
    private int mSelectionMode;
    private boolean mLookExact;
    private String mSearchText;
    /**
     * Command code of the pending background task or open dialog; onDismiss and the task's switch
     * statements branch on it, so it must be set before the dialog is shown.
     */
    private int mComCode;
    /**
     * Step within a multi-dialog command such as 226, 227 or 231; onDismiss advances it so the
     * next dismissal takes the next step.
     */
    private int mComStage;
    private String mFilterText;
    private ViewGroup mTitlebar;
    private TextView mTitleView;
    private ImageButton mTitleImage;
    /**
     * Graph objects indexed by plot slot; entries stay null for graphs not built, for example the
     * tracker graphs 21 to 27 when the page shows a selection, search or filter.
     */
    private GraphBase[] mGraphs;
    /**
     * Image views of the currently inflated column layout, indexed by view slot rather than by
     * graph index; rebuilt by showPlotsGroup.
     */
    private ImageView[] mPlotViews;
    private int mProgressTextId;
    /**
     * Maps a view slot (the view's tag) to the graph index drawn into it; rebuilt by
     * setGraphVisibility whenever the visible set changes.
     */
    public static HashMap<Integer, Integer> mMapToGraph;
    private Button mConfigPlotsButton;
    private Button mGraphSizeButton;
    private Button mSelectAllButton;
    private Button mSelectNoneButton;
    private Button mSelectDefaultButton;
    private Button mShowAsBinsButton;
    private Button mDragAndZoomButton;
    private Button mCumulativeButton;
    private Button mLinkPlotsButton;
    private Button mNodeButton;
    private ImageButton mShareButton;
    /**
     * Above this many selected graphs, commands 226 and 227 warn before keeping full-sized plots
     * on older platform versions.
     */
    private final int WARN_MANY_GRAPHS = 15;
    /**
     * Set to this in onCreate, so every dialog's dismissal lands in onDismiss below.
     */
    private OnDismissListener mOnDismissListener;
    private TextView mStatLeft;
    private TextView mStatRight;
    private TextView mHelpText;
    /**
     * Two builders (left labels, right values) made by getGeneralStats on the worker thread and
     * shown in onPostExecute.
     */
    private StringBuilder[] mDisp;
    /**
     * Graph index of the last tap or legend long press; onDismiss uses it to find the graph the
     * dialog belongs to.
     */
    private int mGraphIdx;
    /**
     * Title of the graph picked in the share dialog; matched against graph titles in onDismiss
     * stage 2 of command 231.
     */
    private String mPlotToShare = "";
    /**
     * Semicolon-separated email addresses of the picked buddies; empty means a share without
     * preset recipients.
     */
    private String mEmailTargets = "";
    /**
     * Background task currently running or retained across a configuration change.
     */
    private RotationAwareTask mTask = null;
    /**
     * Extra text shown after the task finishes, filled only when timings are enabled.
     */
    private String mResultText;
    /**
     * Main-thread handler used for exception reporting and the title-bar blink runnable.
     */
    final Handler mHandler = new Handler();
    private boolean mEnableContextHelp = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Tools.configOrientationChange(this);
        setContentView(R.layout.stat_page);
        // The database and top node come from static fields of the item list page; when the
        // process was restarted they can be null, which the mTopNode check below handles by
        // closing the page.
        mDatabase = _ItemListPage.sDatabase;
        mContext = this;
        mOnDismissListener = this;
        Tools.isLargeScreenWidth(this);
        Intent intent = getIntent();
        mNodePath = intent.getStringExtra("nodePath");
        mSelectionMode = intent.getIntExtra("selectionMode", 0);
        mLookExact = intent.getBooleanExtra("lookExact", true);
        mSearchText = intent.getStringExtra("searchText");
        mFilterText = intent.getStringExtra("filterText");
        // Normalised to empty so the many equals("") checks below can treat "no filter" uniformly.
        if (mFilterText == null) mFilterText = "";
        mTopNode = _ItemListPage.sTopNode;
        // Without the shared top node there is no tree to resolve mNodePath against, so the page
        // closes at once.
        if (mTopNode == null)
        {
            finish();
            return;
        }
        // Only logs the launch parameters; a failure here is reported but does not stop the page.
        try
        {
            Tools.logProg("_StatPage.onCreate");
            Tools.logProg("nodePath: " + mNodePath);
            Tools.logProg("userMode: " + Settings.sUserMode + ", isStarterMode: " + Settings.isStarterMode + ", selectionMode: " + mSelectionMode + ", lookExact:" + mLookExact);
            Tools.logProg("searchText: " + mSearchText + ", filterText:" + mFilterText);
        }
        catch (Exception e)
        {
            Tools.handleException(mContext, mHandler, e);
        }
        try
        {
            // The -1 limit keeps trailing empty elements, so "A/B/" splits into three parts, "A",
            // "B" and "". A null mNodePath throws here and is handled by the catch, which also
            // closes the page.
            mNode = mTopNode.getNode(mNodePath.split("/", -1));
        }
        catch (Exception e)
        {
            if (mTopNode == null) Tools.logProg("mTopNode == null;");
            if (mNodePath == null) Tools.logProg("mNodePath == null;");
            Tools.handleException(mContext, mHandler, e);
            finish();
            return;
        }
        ViewGroup page = findViewById(R.id.page);
        page.setBackgroundColor(Color.BLACK);
        { // Top Level: setup the title bar
            ViewStub titlebarViewStub = (ViewStub) findViewById(R.id.titlebar_stub);
            mTitlebar = (ViewGroup) titlebarViewStub.inflate();
            mTitlebar.setBackgroundColor(Tools.sBarColorBg);
            mTitleImage = mTitlebar.findViewById(R.id.title_image);
            mTitleView = mTitlebar.findViewById(R.id.title_view);
            mNodeButton = mTitlebar.findViewById(R.id.node_button);
            mShareButton = mTitlebar.findViewById(R.id.share_button);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            mTitleView.setLayoutParams(lp);
            mTitleView.setBackgroundResource(R.drawable.action_item_drawable);
            mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            mNodeButton.setVisibility(View.GONE);
            // The title depends on the launch mode: a search names the node and the search text, a
            // filter shows a fixed "Filtered Cards" label, a selection shows a fixed selection
            // label, and otherwise the node name is shown with icons.
            if (mSearchText.equals(""))
            {
                if (mFilterText.equals(""))
                {
                    if (mSelectionMode > 0)
                        mTitleView.setText(getString(R.string.stat_page) + ": " + getString(R.string.selection));
                    else
                        mTitleView.setText(Tools.addIconsCurly(mContext, getString(R.string.stat_page) + ": " + mNode.getName(), 1));
                }
                else
                    mTitleView.setText(getString(R.string.stat_page) + ": " + "Filtered Cards");
            }
            else
            {
                mTitleView.setText(getString(R.string.stat_page) + " " + getString(R.string.search_in_for, mNode.getName(), mSearchText));
            }
        }
        mStatLeft = findViewById(R.id.stat_left);
        mStatRight = findViewById(R.id.stat_right);
        mHelpText = findViewById(R.id.help_text);
        mConfigPlotsButton = findViewById(R.id.select_plots_button);
        mSelectAllButton = findViewById(R.id.select_all_button);
        mSelectNoneButton = findViewById(R.id.select_none_button);
        mSelectDefaultButton = findViewById(R.id.select_default_button);
        mShowAsBinsButton = findViewById(R.id.show_as_bins_button);
        mDragAndZoomButton = findViewById(R.id.drag_and_zoom_button);
        mCumulativeButton = findViewById(R.id.cumulative_button);
        mLinkPlotsButton = findViewById(R.id.link_plots_button);
        mGraphSizeButton = findViewById(R.id.graph_size_button);
        // The basic gesture help is always used; expert mode appends the expert part of a second
        // help text.
        SpannableStringBuilder helpText = new SpannableStringBuilder(getText(R.string.bm_plot_gestures_help));
        if (Settings.isExpertMode)
        {
            SpannableStringBuilder movingText = new SpannableStringBuilder(getText(R.string.em_plot_gestures_help));
            // Keeps only the text after the first "**" marker. If the marker is missing, indexOf
            // returns -1, start becomes 1 and only the first character is dropped.
            int start = movingText.toString().indexOf("**") + 2;
            movingText.delete(0, start);
            helpText.append(movingText);
        }
        // Turns link markup in the help into clickable spans; the movement method set below is
        // what makes those spans react to taps.
        helpText = Alerts.prepareHelpTextwithLink(mContext, helpText);
        Alerts.mShowBlackOnWhite = false;
        // A separator line is put in front so the help reads as a block below the summary
        // statistics.
        helpText.insert(0, "\n\n"+ "_______________________________" + "\n\n");
        // In demo mode the help stays empty, while the movement method is still installed.
        if (!Settings.sDemoMode)
            mHelpText.setText(helpText);
        mHelpText.setMovementMethod(LinkMovementMethod.getInstance());
        // During tour step 2 of starter mode, the blinking title-bar icon is started; it
        // reschedules itself in mUpdateTimeTask.
        if (Settings.isStarterMode && Settings.sTourStepBM == 2)
            mHandler.post(mUpdateTimeTask);
        // Reconnects a task kept through a rotation before onStart starts a new one.
        reinitTask();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Tools.logProg("_StatPage.onStart");
        // The plot layout must exist before the task finishes, because plotData and
        // setGraphVisibility index into mPlotViews.
        showPlotsGroup(Settings.sGraphSize);
        // Command 201 recalculates all statistics, so each return to the page (for example from a
        // filtered card list) shows fresh numbers.
        mComCode = 201;
        executeCommandInBackground();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Tools.logProg("_StatPage.onResume");
        // Start of the visible period; onPause turns it into a usage duration.
        mTimeResumed = System.currentTimeMillis();
        Tools.initToast(mContext);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Tools.logProg("_StatPage.onPause");
        // Milliseconds since onResume, truncated to int, added to a tracked usage counter.
        int duration = (int) (System.currentTimeMillis() - mTimeResumed);
        Settings.incTrackedValue(mContext, 4, duration, true);
        // Persists node statistics whenever the page leaves the foreground.
        mTopNode.saveToNodeDatabase("Stat.onPause");
    }

    @Override
    public void onBackPressed()
    {
        Tools.logProg("_StatPage.onBackPressed");
        // While graphs are being picked, Back behaves like the accept button, so the selection is
        // saved or confirmed instead of lost.
        if (GraphBase.sInSelectionMode)
            onClick(mConfigPlotsButton);
        else
            super.onBackPressed();
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // The task is detached so it no longer refers to this activity instance; reinitTask
        // attaches it to the new one after the rotation.
        if (mTask != null) mTask.detach();
        return mTask;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Tools.logProg("_StatPage.onDestroy");
        // Stops the blink runnable so it does not touch views of a destroyed activity.
        mHandler.removeCallbacks(mUpdateTimeTask);
        // Bitmaps are recycled only when graphs were built and the shared bitmap array has more
        // than two entries.
        if (this.mGraphs != null)
        if (GraphBase.sBitmaps != null)
        if (GraphBase.sBitmaps.length > 2)
        {
            // Bounded by both mGraphs and sBitmaps, so a shorter array ends the loop or skips the
            // slot instead of overrunning it.
            for (int plotIdx = 0; plotIdx < Constants.PLOT_SOURCES.length; plotIdx++)
            {
                if (plotIdx >= mGraphs.length) break;
                GraphBase graph = mGraphs[plotIdx];
                if (graph == null) continue;
                // The graph's canvas drew into the bitmap recycled below, so the reference is
                // dropped first.
                graph.canvas = null;
                if (plotIdx >= GraphBase.sBitmaps.length) continue;
                if (GraphBase.sBitmaps[plotIdx] == null) continue;
                GraphBase.sBitmaps[plotIdx].recycle();
                GraphBase.sBitmaps[plotIdx] = null;
            }
        }
        // Detaches drawable callbacks and removes child views so the view tree can be collected.
        unbindDrawables(findViewById(R.id.page));
        System.gc();
    }

    @Override
    public void onClick(View view)
    {
        Tools.logProg("_StatPage.onClick", this, view);
        switch (view.getId())
        {
            case R.id.help_button:
                CharSequence gp = Alerts.prepareHelpTextWithLink(mContext, R.string.stat_page_help);
                // The config text and a link flag prepared by prepareHelpTextWithLink are passed
                // along, so the help can show a link.
                Alerts.oneButton(mContext, this, Alerts.sHelpCaption, gp, Alerts.sConfigText, Alerts.sLinkStart != null, R.drawable.ic_button_stat, getString(R.string.ok_button), null, null);
                break;
            case R.id.title_image:
                onBackPressed();
                break;
            case R.id.title_view:
                // Tapping the title shows the active SQL filter, with each AND clause starting a
                // new line.
                if (!mFilterText.equals(""))
                    Alerts.longToast(mContext, mFilterText.replace("AND ", "AND\n"), Gravity.TOP);
                break;
            case R.id.select_plots_button:
                {
                    mTitleView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    // The flag is static in GraphBase, so the graphs themselves can react to the
                    // selection mode when they draw.
                    GraphBase.sInSelectionMode = !GraphBase.sInSelectionMode;
                    mConfigPlotsButton.setText(GraphBase.sInSelectionMode ? "Accept Selection" : "Select Plots");
                    mConfigPlotsButton.setBackgroundResource(GraphBase.sInSelectionMode ? R.drawable.ic_standard_button_down : R.drawable.ic_standard_button);
                    selectButtons(GraphBase.sInSelectionMode);
                    // On leaving selection mode, the current picks are compared with the saved
                    // config string; only a change asks for confirmation, through command 226
                    // stage 0.
                    if (!GraphBase.sInSelectionMode)
                    {
                        if (getGraphConfigString().equals(Settings.sGraphsConfig))
                        {
                            GraphBase.sInSelectionMode = false;
                            // Nothing changed, so only the normal layout is restored and the views
                            // are remapped.
                            showPlotsGroup(Settings.sGraphSize);
                            setGraphVisibility();
                        }
                        else
                        {
                            mComCode = 226;
                            mComStage = 0;
                            Alerts.twoButtons(mContext, mOnDismissListener, "Save Selection of Graphs", R.string.ok_button, R.string.cancel_button);
                        }
                    }
                    else
                    {
                        // Entering selection mode switches to size 3 (the multi-column layout), so
                        // that all graphs can be seen while choosing.
                        showPlotsGroup(3);
                        setGraphVisibility();
                    }
                    break;
                }
            case R.id.select_all_button:
            case R.id.select_none_button:
                {
                    mTitleView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    // Only the visible flags change here; they are saved or discarded when
                    // selection mode is left through the select-plots button.
                    for (int i = 0; i < Constants.PLOT_SOURCES.length; i++)
                    {
                        if (mGraphs[i] == null) continue;
                        mGraphs[i].setIsVisible(view.getId() == R.id.select_all_button);
                        mGraphs[i].draw(mContext);
                    }
                    break;
                }
            case R.id.select_default_button:
                mTitleView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Applies the default set by name; the second call then remaps the views to the
                // new visible set.
                setGraphVisibility("cardStatus,knowledge,dailyWorkload");
                setGraphVisibility();
                break;
            case R.id.show_as_bins_button:
                mTitleView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Each toggle flips a shared GraphBase flag, stores it in Settings, shows its
                // state through the button background and redraws all visible graphs.
                GraphBase.sShowAsBins = !GraphBase.sShowAsBins;
                Settings.setShowBins(GraphBase.sShowAsBins);
                mShowAsBinsButton.setBackgroundResource(GraphBase.sShowAsBins ? R.drawable.ic_standard_button_down : R.drawable.ic_standard_button);
                setGraphVisibility();
                break;
            case R.id.drag_and_zoom_button:
            {
                mTitleView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                GraphBase.sDragAndZoom = !GraphBase.sDragAndZoom;
                Settings.setDragAndZoom(GraphBase.sDragAndZoom);
                mDragAndZoomButton.setBackgroundResource(GraphBase.sDragAndZoom ? R.drawable.ic_standard_button_down : R.drawable.ic_standard_button);
                setGraphVisibility();
                break;
            }
            case R.id.cumulative_button:
            {
                mTitleView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                GraphBase.sCummulative = !GraphBase.sCummulative;
                Settings.setCummulative(GraphBase.sCummulative);
                mCumulativeButton.setBackgroundResource(GraphBase.sCummulative ? R.drawable.ic_standard_button_down : R.drawable.ic_standard_button);
                setGraphVisibility();
                break;
            }
            case R.id.link_plots_button:
            {
                mTitleView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                GraphBase.sLinkPlots = !GraphBase.sLinkPlots;
                Settings.setLinkPlots(GraphBase.sLinkPlots);
                mLinkPlotsButton.setBackgroundResource(GraphBase.sLinkPlots ? R.drawable.ic_standard_button_down : R.drawable.ic_standard_button);
                setGraphVisibility();
                break;
            }
            case R.id.node_button:
                break;
            case R.id.graph_size_button:
                {
                    mTitleView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    mComStage = 0;
                    mComCode = 227;
                    // Command 227 stage 0 receives the chosen index in Alerts.sIntResult; the
                    // current GraphBase.mGraphSize is preselected.
                    String[] actionViewText = getResources().getStringArray(R.array.graph_size_entries);
                    Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.title_sel_graph_size, actionViewText, GraphBase.mGraphSize);
                    break;
                }
            case R.id.share_button:
                StringBuilder validGraphs = new StringBuilder();
                // Lists the titles of visible graphs separated by newlines; substring(1) below
                // removes the leading newline before splitting into choices.
                for (int i = 0; i < Constants.PLOT_SOURCES.length; ++i)
                    if (mGraphs[i] != null)
                        if (mGraphs[i].getIsVisible())
                        {
                            validGraphs.append("\n");
                            validGraphs.append(mGraphs[i].title);
                        }
                mComCode = 231;
                mComStage = 0;
                // Share command 231 starts only if at least one graph is visible, otherwise a
                // toast explains why nothing happens.
                if (validGraphs.length() > 0)
                    Alerts.selectionDialog(mContext, mOnDismissListener, R.string.title_sel_graph_to_share, validGraphs.toString().substring(1).split("\n"));
                else
                    Alerts.shortToast(mContext, "No graph visible to share.");
                break;
            default:
                Alerts.oneButton(this, R.string.info_under_construction);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Tools.onTouch reduces the raw event to a gesture code, or -1. Codes 16 to 19 are move
        // gestures and are not logged, to avoid flooding the log.
        int type = Tools.onTouch(mContext, v, event);
        if (type != -1 && (type < 16 || type > 19))
            Tools.logProg("_StatPage.onTouch: " + type, this, v);

        int tapRegion;
        switch (type)
        {
            // The view's tag is its slot index; mMapToGraph translates it to the graph drawn
            // there, and the touch-down coordinates decide which region of the graph was hit.
            case 0: // act on the tapped region of the graph
            {
                if (v.getTag() == null) return true;
                if (mMapToGraph == null) return true;
                // mGraphIdx is stored in a field because the dialogs opened below are answered
                // later in onDismiss.
                mGraphIdx = mMapToGraph.get((Integer) v.getTag());
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                tapRegion = mGraphs[mGraphIdx].getTapRegion(mContext, Tools.sDownPosX, Tools.sDownPosY);
                switch (tapRegion)
                {
                    // Region 0 offers preset horizontal ranges only for graphs that defined them
                    // through setSpecialRanges; command 203 stage 0 applies the picked text.
                    case 0: // horizontal range selection
                        if (mGraphs[mGraphIdx].specialRanges != null)
                        {
                            mComCode = 203;
                            mComStage = 0;
                            Alerts.selectionDialog(mContext, mOnDismissListener, R.string.title_select_horizontal_range, mGraphs[mGraphIdx].specialRanges);
                        }
                        break;
                    case 1: // vertical scaling
                    // Both scalings use the same entries list. Stage 1 writes zoomValue and stage
                    // 2 writes zoomCum, using the matching entry of vertical_ranges_values.
                    case 2: // cumulative scaling
                        mComCode = 203;
                        mComStage = tapRegion == 1 ? 1 : 2;
                        int tt = tapRegion == 1 ? R.string.title_select_vertical_scaling : R.string.title_select_cumulative_scaling;
                        Alerts.selectionDialog(mContext, mOnDismissListener, tt, getResources().getStringArray(R.array.vertical_ranges_entries));
                        break;
                    // Command 204 opens the card list filtered by what was tapped. It needs
                    // filterTexts, which are defined for only some graphs.
                    case 4: // filter cards by the graph
                    {
                        if (mGraphs[mGraphIdx].filterTexts != null)
                        {
                            mComCode = 204;
                            // A pie is filtered by one category, so its legends are offered and
                            // stage 0 uses the picked index into filterTexts.
                            if (mGraphs[mGraphIdx] instanceof GraphPie)
                            {
                                mComStage = 0;
                                mTitle = "Filter " + mGraphs[mGraphIdx].title + ":";
                                Alerts.selectionDialog(mContext, mOnDismissListener, R.string.title_filter_by_category, ((GraphPie) mGraphs[mGraphIdx]).legends);
                            }
                            else
                            {
                                // A plot is filtered by its current x range; sIntResult is preset
                                // to 0 so the check of sIntResult >= 0 in onDismiss passes for
                                // this confirmation dialog.
                                mComStage = 1;
                                Alerts.sIntResult = 0;
                                mTitle = "Filter " + mGraphs[mGraphIdx].title + " by";
                                // The range text is shown in the dialog and later joined with
                                // mTitle as the filter description.
                                Alerts.sTextResult = "Range: " + ((PlotBase) mGraphs[mGraphIdx]).xMin + " to " + ((PlotBase) mGraphs[mGraphIdx]).xMax + ((PlotBase) mGraphs[mGraphIdx]).xUnitText;
                                Alerts.twoButtons(mContext, mOnDismissListener, mTitle, Alerts.sTextResult, R.string.ok_button, R.string.cancel_button);
                            }
                        }
                        else
                            Alerts.shortToast(mContext, getString(R.string.under_construction), Gravity.TOP);
                        break;
                    }
                    case 5: // math details
                        ((PlotBase) mGraphs[mGraphIdx]).showMath(mContext);
                        break;
                    case 6: // legend
                    {
                        // The legend is built from the selected node names and shown only if it is
                        // not empty.
                        CharSequence legend = mGraphs[mGraphIdx].getLegend(mNode.getSelectedNodeNames());
                        if (legend.length() > 0)
                        {
                            legend = Tools.addIconsCurly(mContext, (SpannableStringBuilder) legend, 1);
                            Alerts.longToast(mContext, legend, Gravity.TOP);
                        }
                        break;
                    }
                    case 7: // auto activations
                        // Auto-activation rates can be changed only when mSelectionMode is 0 or 1;
                        // command 38 stores the chosen rate.
                        if (mSelectionMode < 2)
                        {
                            mComCode = 38;
                            Alerts.selectionDialog(mContext, mOnDismissListener, R.string.title_select_auto_commit, getResources().getStringArray(R.array.auto_awake_entries));
                        }
                        break;
                    case 10: // percent toggle
                        ((PlotBase) mGraphs[mGraphIdx]).doPercent = ! ((PlotBase) mGraphs[mGraphIdx]).doPercent;
                        mGraphs[mGraphIdx].draw(mContext);
                        break;
                    case 11: // visibility toggle
                        mGraphs[mGraphIdx].setToggleVisible();
                        mGraphs[mGraphIdx].draw(mContext);
                        break;
                    case 12: // last month toggle
                        // The last-month flag is static and shared by all pies; rangeSlaves
                        // redraws the linked pies so they agree.
                        GraphPie.showLastMonth = ! GraphPie.showLastMonth;
                        mGraphs[mGraphIdx].draw(mContext);
                        ((GraphPie) mGraphs[mGraphIdx]).rangeSlaves(mContext);
                        break;
                    case 14: // suspended/inactive toggle
                        // Only the card-status pie reacts. Flipping the flag reruns plotData,
                        // which rebuilds all graphs with or without the first two status bins.
                        if (mGraphs[mGraphIdx].name.equals("cardStatus"))
                        {
                            mIgnoreSuspendedAndInactiveInStatus = !mIgnoreSuspendedAndInactiveInStatus;
                            plotData();
                        }
                        break;
                    // A tap inside the plot area is handled by the graph at the touch-down x
                    // position.
                    case -1: // inside the plot area
                        mGraphs[mGraphIdx].doTap(mContext, Tools.sDownPosX);
                        mGraphs[mGraphIdx].draw(mContext);
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 1: // long press
            {
                if (v.getTag() == null) return true;
                if (mMapToGraph == null) return true;
                int graphIdx = mMapToGraph.get((Integer) v.getTag());
                tapRegion = mGraphs[graphIdx].getTapRegion(mContext, Tools.sDownPosX, Tools.sDownPosY);
                // Outside the legend (region 6), a long press toggles the graph's long-tap mode
                // and redraws at the current finger position.
                if (tapRegion != 6)
                {
                    GraphBase graph = mGraphs[graphIdx];
                    graph.inOnLongTapMode = !graph.inOnLongTapMode;
                    graph.doTap(mContext, Tools.sCurrPosX);
                    graph.draw(mContext);
                }
                else
                {
                    mGraphIdx = graphIdx;
                    // Legend long press lets the user choose which data series to show; a null
                    // enablePlots means all nHists series are on.
                    boolean[] invertedEnabledPlots = ((PlotBase) mGraphs[graphIdx]).enablePlots;
                    if (invertedEnabledPlots == null)
                    {
                        int nHists = ((PlotBase) mGraphs[graphIdx]).nHists;
                        invertedEnabledPlots = new boolean[nHists];
                        for (int i = 0; i < nHists; i++)
                            invertedEnabledPlots[i] = true;
                    }
                    else invertedEnabledPlots = Tools.reverseBooleanVector(invertedEnabledPlots);
                    mComCode = 224;
                    String[] labels;
                    // For selections the series are the selected nodes, so node names serve as
                    // labels; otherwise the graph's own legends are used.
                    if (mSelectionMode >= 2 || mSelectionMode == 1)
                        labels = GraphBase.sNodeNames;
                    else
                        labels = mGraphs[graphIdx].mLegends;
                    SpannableStringBuilder[] ssbLabels = new SpannableStringBuilder[labels.length];
                    for (int i = 0; i < labels.length; i++)
                    {
                        // Each label starts with a square coloured like its series. The modulo
                        // reuses colours when there are more labels than colours, for example
                        // label 5 with 4 colours takes colour 1.
                        ssbLabels[i] = new SpannableStringBuilder("\u25a0 ");
                        ssbLabels[i].setSpan(new ForegroundColorSpan(mGraphs[graphIdx].colLines[i % mGraphs[graphIdx].colLines.length]), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssbLabels[i].append(Tools.addIconsCurly(mContext, labels[i], 1));
                    }
                    // Labels and checked flags are both reversed, so they stay aligned; command
                    // 224 reverses the result back before storing it.
                    ssbLabels = Tools.reverseSpannableStringBuilderVector(ssbLabels);
                    Alerts.selectMultiItemDialog(mContext, mOnDismissListener, R.string.title_select_data_to_show, ssbLabels, invertedEnabledPlots, R.string.ok_button, R.string.cancel_button);
                    // Marks the long tap as handled, presumably so the following release is not
                    // treated as a tap.
                    Tools.sLongTapProcessed = true;
                }
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                return true;
            }
            case 18:
                // Stops the scrolling parent from taking over the gesture, then falls through to
                // the shift-and-zoom handling.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // continues with shifting and zooming
            case 16:
            case 19:
            {
                // Gesture 19 acts only when drag-and-zoom is enabled; returning false lets the
                // parent scroll instead.
                if (type == 19 && !GraphBase.sDragAndZoom) return false;
                if (v.getTag() == null) return true;
                if (mMapToGraph == null) return true;
                int graphIdx = mMapToGraph.get((Integer) v.getTag());
                mGraphs[graphIdx].shiftAndZoom(mContext, Tools.sDownPosX, Tools.sCurrPosX, Tools.sDownPosY, Tools.sCurrPosY);
                mGraphs[graphIdx].draw(mContext);
                // Plots forward the new range to their zoomSlaves, so linked time axes move
                // together.
                if (mGraphs[graphIdx] instanceof PlotBase)
                    ((PlotBase) mGraphs[graphIdx]).zoomSlaves(mContext);
                return true;
            }
            case 20:
            {
                if (v.getTag() == null) return true;
                if (mMapToGraph == null) return true;
                int graphIdx = mMapToGraph.get((Integer) v.getTag());
                mGraphs[graphIdx].touchDown(Tools.sDownPosX, Tools.sDownPosY);
                // On touch-down the parent may scroll unless the finger is on a graph side and
                // drag-and-zoom is enabled.
                v.getParent().requestDisallowInterceptTouchEvent(mGraphs[graphIdx].tappedOnSides && GraphBase.sDragAndZoom);
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Tools.logProg("_StatPage.onActivityResult, rc: "+ requestCode + "/"+ resultCode);
        // Only request code 207 is passed to the base class; other results are only logged.
        if (requestCode == 207)
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Caption of a filter dialog, set in onTouch and reused in command 204 as the start of the
     * filter description.
     */
    private String mTitle = "";

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // A null dialog means onDismiss was called directly, as from share stage 1, and is treated
        // as a positive answer.
        if (dialog == null) Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
        Tools.logProg("_StatPage.onDismiss, CC: " + mComCode + ", CS: " + mComStage);
        switch (mComCode)
        {
            case 38:
            {
                try
                {
                    if (Alerts.isPositive())
                        if (mGraphs[mGraphIdx] instanceof PlotBase)
                        {
                            // The chosen index selects a rate from auto_awake_values, which is
                            // parallel to the entries shown. The rate goes into slot 0 of
                            // autoRates and is passed on through autoSlaves.
                            mGraphs[mGraphIdx].autoRates[0] = Integer.parseInt(getResources().getStringArray(R.array.auto_awake_values)[Alerts.sIntResult]);
                            mGraphs[mGraphIdx].draw(mContext);
                            ((PlotBase) mGraphs[mGraphIdx]).autoSlaves(mContext);
                        }
                }
                catch (Exception e)
                {
                    Tools.handleException(mContext, mHandler, e);
                    Alerts.shortToast(mContext, "Could not change Auto-Activations.\nPlease tell developer, thanks.");
                }
                break;
            }
            case 203:
                if (! Alerts.isPositive()) break;
                try
                {
                    // Flags the graph before its range or zoom changes, while it redraws.
                    mGraphs[mGraphIdx].inOnTouch = true;
                    switch (mComStage)
                    {
                        case 0:
                            // Stage 0 passes the chosen range text to the graph and shares it with
                            // the linked plots.
                            mGraphs[mGraphIdx].setRange(mContext, Alerts.sTextResult);
                            ((PlotBase) mGraphs[mGraphIdx]).zoomSlaves(mContext);
                            break;
                        case 1:
                            if (Alerts.sIntResult >= 0)
                            {
                                ((PlotBase) mGraphs[mGraphIdx]).zoomValue = Float.parseFloat(getResources().getStringArray(R.array.vertical_ranges_values)[Alerts.sIntResult]);
                                mGraphs[mGraphIdx].draw(mContext);
                            }
                            break;
                        case 2:
                            if (Alerts.sIntResult >= 0)
                            {
                                ((PlotBase) mGraphs[mGraphIdx]).zoomCum = Float.parseFloat(getResources().getStringArray(R.array.vertical_ranges_values)[Alerts.sIntResult]);
                                mGraphs[mGraphIdx].draw(mContext);
                            }
                            break;
                    }
                }
                catch (Exception e)
                {
                    Tools.logProg("title: " + mGraphs[mGraphIdx].title + ", name: " + mGraphs[mGraphIdx].name);
                    Tools.handleException(mContext, mHandler, e);
                }
                break;
            case 204:
                if (! Alerts.isPositive()) break;
                // Filtering starts only when an item was chosen. Stage 0 takes the filter of the
                // picked pie category. Stage 1 takes the plot's single filter and replaces [XMIN]
                // and [XMAX] with its current range.
                if (Alerts.sIntResult >= 0)
                {
                    Intent intent = new Intent(this, _ItemListPage.class);
                    String filterText = "";
                    switch (mComStage)
                    {
                        case 0:
                            filterText = mGraphs[mGraphIdx].filterTexts[Alerts.sIntResult];
                            break;
                        case 1:
                            filterText = mGraphs[mGraphIdx].filterTexts[0];
                            filterText = filterText.replace("[XMIN]", String.valueOf(((PlotBase) mGraphs[mGraphIdx]).xMin));
                            filterText = filterText.replace("[XMAX]", String.valueOf(((PlotBase) mGraphs[mGraphIdx]).xMax));
                            break;
                    }
                    // The graph filter is restricted to the shown node, unless it is the top node.
                    // With mSelectionMode 0, a filter X becomes the node clause followed by AND
                    // (X); other modes let genWhere combine them.
                    if (mNode != mTopNode)
                        if (mSelectionMode == 0)
                            filterText = mNode.getSqlFullNameLoose() + " AND (" + filterText + ")";
                        else
                            filterText = mNode.genWhere(mSelectionMode, mLookExact, filterText);
                    // The page's own filter is appended in brackets, so a list opened from a
                    // filtered page keeps that restriction too.
                    if (!mFilterText.equals(""))
                        filterText = filterText + " AND (" + mFilterText + ")";
                    intent.putExtra("nodePath", mNode.getFullNameElements());
                    intent.putExtra("filterText", filterText);
                    intent.putExtra("showLastMode", 12);
                    intent.putExtra("searchText", "");
                    // The description joins the dialog title with the chosen text, for example
                    // "Filter Card Stage:" plus a category name.
                    intent.putExtra("filterDescription", mTitle + " " + Alerts.sTextResult);
                    this.startActivity(intent);
                }
                break;
            case 224:
                if (! Alerts.isPositive()) break;
                try
                {
                    ((PlotBase) mGraphs[mGraphIdx]).enablePlots = Tools.reverseBooleanVector(Alerts.sCheckedResults);
                    mGraphs[mGraphIdx].draw(mContext);
                }
                catch (Exception e)
                {
                    Tools.logProg("title: " + mGraphs[mGraphIdx].title);
                    Tools.handleException(mContext, mHandler, e);
                }
                break;
            case 226:
            {
                switch (mComStage)
                {
                    case 0:
                        if (Alerts.isPositive())
                        {
                            // Counts the selected graph names. For example, 16 names with size 0
                            // on a platform older than N exceed the limit of 15 and show the
                            // warning.
                            String[] graphs = getGraphConfigString().split(",", -1);
                            if (graphs.length > WARN_MANY_GRAPHS && Settings.sGraphSize < 2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                            {
                                mComStage = 1;
                                Alerts.twoButtons(mContext, mOnDismissListener, "Warning", "Too many full-sized plots can lead to crashes on some devices.\n\nNarrow plots use less memory.", R.string.ignore_this_button, R.string.narrow_plots_button);
                                // Returns without reloading, because the warning's dismissal comes
                                // back here with stage 1 and finishes the save.
                                return;
                            }
                            Settings.setGraphsConfig(getGraphConfigString());
                        }
                        break;
                    case 1:
                        switch (Alerts.sButtonResult)
                        {
                            // The positive button keeps the full-sized plots; the negative button
                            // switches to size 2, narrow, before saving.
                            case DialogInterface.BUTTON_POSITIVE:
                                Settings.setGraphsConfig(getGraphConfigString());
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Settings.setGraphSize(2);
                                Settings.setGraphsConfig(getGraphConfigString());
                                break;
                        }
                        break;
                }
                // Reloads visibility from Settings, so a cancelled save undoes the unsaved picks,
                // and a confirmed one applies what was just stored.
                readGraphVisibilityFromSettings();
                GraphBase.sInSelectionMode = false;
                showPlotsGroup(Settings.sGraphSize);
                setGraphVisibility();
                break;
            }
            case 227:
            {
                switch (mComStage)
                {
                    case 0:
                    {
                        if (Alerts.isPositive())
                        {
                            // The new size is stored before the check, so the warning only decides
                            // whether it is replaced by narrow (2).
                            Settings.setGraphSize(Alerts.sIntResult);
                            String[] graphs = getGraphConfigString().split(",", -1);
                            if (graphs.length > WARN_MANY_GRAPHS && Settings.sGraphSize < 2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                            {
                                mComStage = 1;
                                Alerts.twoButtons(mContext, mOnDismissListener, "Warning", "Too many full-sized plots can lead to crashes on some devices.\n\nNarrow plots use less memory.", R.string.ignore_this_button, R.string.narrow_plots_button);
                                return;
                            }
                        }
                        break;
                    }
                    case 1:
                        if (Alerts.sButtonResult == DialogInterface.BUTTON_NEGATIVE)
                            Settings.setGraphSize(2);
                        break;
                }
                // Rebuilds the layout for the final size and redraws the graphs into the new
                // views.
                showPlotsGroup(Settings.sGraphSize);
                setGraphVisibility();
                break;
            }
            case 231:
                switch (mComStage)
                {
                    case 0: // select plot to share
                        // The stage advances before the answer is checked, so every answer moves
                        // the share command on one step; a cancel just ends the sequence.
                        mComStage = 1;
                        if ( Alerts.isPositive())
                        {
                            mPlotToShare = Alerts.sTextResult;
                            int n = Settings.sBuddies.length;
                            // An email option is offered only with more than one buddy; otherwise
                            // 0 is passed for that button.
                            int r1 = n > 1 ? R.string.email_button : 0;
                            Alerts.threeButtons(mContext, mOnDismissListener, "Share Graph",
                                    R.string.share_button, r1, R.string.cancel_button);
                        }
                        break;
                    case 1: // select share option
                        mComStage = 2;
                        if (Alerts.isPositive())
                        {
                            // A direct share has no recipients; calling onDismiss(null) runs stage
                            // 2 as a positive answer at once, without showing a buddy list.
                            mEmailTargets = "";
                            Alerts.sCheckedResults = null;
                            onDismiss(null);
                        }
                        else if (Alerts.isNeutral())
                        {
                            int n = Settings.sBuddies.length;
                            CharSequence[] mBuddies = new CharSequence[n];
                            for (int i = 0; i < n; i++)
                                mBuddies[i] = Html.fromHtml(Settings.sBuddies[i][0] +"<br/><small><small>&#160;&#160;&#160;&#160;" + Settings.sBuddies[i][1].replace(";", "<br/>&#160;&#160;&#160;&#160;") + "</small></small>");
                            boolean[] mBuddiesSelection = new boolean[n];
                            Alerts.selectMultiItemDialog(mContext, mOnDismissListener, R.string.title_select_buddies, mBuddies, mBuddiesSelection,
                                    R.string.share_button, 0, R.string.cancel_button);
                        }
                        break;
                    case 2: // select buddies for email
                        if (Alerts.isPositive())
                        {
                            if (Alerts.sCheckedResults != null)
                            {
                                // Addresses of checked buddies that have an address entry are
                                // joined with ";", and substring(1) removes the leading separator;
                                // for example two buddies give "a;b".
                                int n = Alerts.sCheckedResults.length;
                                int nBuddies = Settings.sBuddies.length;
                                boolean  lonesome = nBuddies == 1 && Settings.sBuddies.length > 1;
                                StringBuilder emailTargets = new StringBuilder();
                                for (int i = 0; i < n; i++)
                                    if (Alerts.sCheckedResults[i] || lonesome)
                                        if (Settings.sBuddies[i].length > 1)
                                        {
                                            emailTargets.append(";");
                                            emailTargets.append(Settings.sBuddies[i][1]);
                                        }
                                if (emailTargets.length() > 0)
                                    mEmailTargets = emailTargets.toString().substring(1);
                            }
                            // Shares the bitmap of every built graph whose title equals the picked
                            // title, saved as a JPEG named after the title.
                            for (int plotIdx=0; plotIdx < Constants.PLOT_SOURCES.length; plotIdx++)
                            {
                                if (mGraphs[plotIdx] == null) continue;
                                if  (!mGraphs[plotIdx].title.equals(mPlotToShare)) continue;
                                if (GraphBase.sBitmaps[plotIdx] == null)
                                    Alerts.oneButton(mContext, "Something went wrong while preparing the image.\n\nPlease tell the developer via support@feedback.example about the circumstances, thanks.");
                                else
                                {
                                    String caption = mGraphs[plotIdx].title;
                                    Intent shareIntent = Tools.shareBitmap(mActivity, GraphBase.sBitmaps[plotIdx],
                                        mEmailTargets, caption, caption + ".jpg",
                                        "Hi,\nMemorion really simplifies learning. Please find one of my statistics attached.");
                                    // A null intent means the bitmap could not be prepared; the
                                    // error message depends on whether an IllegalArgumentException
                                    // was recorded.
                                    if (shareIntent != null)
                                        startActivity(Intent.createChooser(shareIntent, "Share Graph"));
                                    else
                                        Alerts.oneButton(mContext, Tools.sIsIllegalArgumentException ? R.string.error_cannot_share_image_due_to_missing_rights: R.string.error_cannot_share_file_for_unknown_reason);
                                }
                            }
                        }
                        break;
                }
                break;
        }
    }

    private void reinitTask()
    {
        // Picks up a task kept through a configuration change. A finished task (progress 100 or
        // more) is discarded; an unfinished one shows its progress dialog again.
        mTask = (RotationAwareTask)getLastNonConfigurationInstance();
        if (mTask != null)
        {
            mTask.attach(this);
            int pc = mTask.getProgress();
            if (pc >= 100)
            {
                mTask.detach();
                mTask = null;
            }
            else
            {
                mTask.showProgressDialog();
            }
        }
    }

    private void executeCommandInBackground()
    {
        // The progress text must be set first, because the task reads mProgressTextId when it is
        // built.
        setProgressTextId();
        // Marks an async run as active; onPostExecute clears the flag.
        Settings.sAsyncRunning = true;
        mTask = new RotationAwareTask(this, mComCode, mProgressTextId, true);
        mTask.start(mContext);
    }

    /**
     * Toggled from the card-status pie; when set, plotData drops the suspended and inactive bins
     * from that pie.
     */
    private boolean mIgnoreSuspendedAndInactiveInStatus = false;

    /**
     * Rebuilds every graph from the node's current histograms and shows the visible ones. It runs
     * on the main thread after the task ends, and again whenever the card-status pie toggles its
     * bins.
     */
    private void plotData()
    {
        Profiler profiler = new Profiler("_StatPage", "plotData", true);


        mConfigPlotsButton.setVisibility(View.VISIBLE);
        mConfigPlotsButton.setBackgroundResource(R.drawable.ic_standard_button);
        // Only expert mode uses the stored toggles; other modes fix them at defaults with linked
        // plots on.
        if (Settings.isExpertMode)
        {
            GraphBase.sShowAsBins = Settings.sShowBins;
            GraphBase.sDragAndZoom = Settings.sDragAndZoom;
            GraphBase.sCummulative = Settings.sCummulative;
            GraphBase.sLinkPlots = Settings.sLinkPlots;
        }
        else
        {
            GraphBase.sDragAndZoom = GraphBase.sCummulative = GraphBase.sShowAsBins = false;
            GraphBase.sLinkPlots = true;
        }

        // Shows the normal button set; selection-mode buttons are hidden.
        selectButtons(false);


        GraphBase.sSimpleVersion = false;
        GraphBase.setGraphSize(mContext, Settings.sGraphSize, -1);
        mGraphSizeButton.setVisibility(View.VISIBLE);

        GraphBase.sNodeNames = mNode.getSelectedNodeNames();
        GraphBase.sSimpleVersion = false;
        // With more than 100 recorded reviews the average is used plus one, for example a sum of
        // 2500 over 200 reviews gives 2500 / 200 + 1 = 13; with fewer, a default of 12 is used.
        if (mNode.nReviewDurations > 100)
            GraphBase.sReviewTimePerCard = mNode.mReviewDurationSum / mNode.nReviewDurations + 1;
        else
            GraphBase.sReviewTimePerCard = 12;
        Log.v(TAG, "Review Duration/Card: " + GraphBase.sReviewTimePerCard + ", n=" + mNode.nReviewDurations);
        // Nodes below level 3, and level-3 nodes shown as a selection, get no plots: the plot
        // buttons and views are hidden and a message replaces the help.
        if ( mNode.mNodeLevel > 3 || (mNode.mNodeLevel == 3 && mSelectionMode != 0))
        {
            mConfigPlotsButton.setVisibility(View.GONE);
            mGraphSizeButton.setVisibility(View.GONE);
            mShowAsBinsButton.setVisibility(View.GONE);
            mLinkPlotsButton.setVisibility(View.GONE);
            for (int i = 0; i < Constants.PLOT_SOURCES.length; i++)
            {
                if (mPlotViews[i] != null) mPlotViews[i].setVisibility(View.GONE);
            }
            mHelpText.setText(Alerts.translate(mContext, R.string.no_plots_available_level, 3));
        }
        else
        {
            // CONSTRUCT!
            mGraphs = new GraphBase[Constants.PLOT_SOURCES.length];
            // Graphs and their bitmaps share one index space, which onDestroy and the share
            // command rely on.
            GraphBase.sBitmaps = new Bitmap[Constants.PLOT_SOURCES.length];

            int[][] math = mNode.getMath(mSelectionMode);
            int[] auto = mNode.getAuto(mSelectionMode);

            // The forward range grows with how far back math[0][2] reaches: below -42 gives 91,
            // below -728 gives 182, below -1092 gives 273, below -1456 gives 364. For example,
            // -800 gives 182.
            int xMax = 56;
            {
                if (math[0][2] < -42)
                    xMax = 91;
                if (math[0][2] < -728)
                    xMax = 182;
                if (math[0][2] < -1092)
                    xMax = 273;
                if (math[0][2] < -1456)
                    xMax = 364;
            }

            // Demo mode shows no forward range.
            if (Settings.sDemoMode) xMax = 0;

            { // Card Stage pie chart
                int[][] data = mNode.getHists(Constants.CARD_STATUS_IDX, mSelectionMode);
                // Removing index 0 twice drops the first two status bins of each row, so the four
                // remaining labels and filters line up with the data.
                if (mIgnoreSuspendedAndInactiveInStatus)
                {
                    for (int i = 0; i < data.length; i++)
                    {
                        data[i] = Tools.removeInt(data[i], 0);
                        data[i] = Tools.removeInt(data[i], 0);
                    }
                    mGraphs[0] = new GraphPie("Card Stage", "cardStatus", new String[]{"Young", "Matured", "Established", "Solid"}, mNode.getSelectedNodeNames(), data, false, false, 0, 0, Color.BLACK, R.string.card_status_chart_help);
                    mGraphs[0].filterTexts = new String[]{"CurrInt BETWEEN 1 AND 19", "CurrInt BETWEEN 20 AND 99", "CurrInt BETWEEN 100 AND 499", "CurrInt >= 500"};
                    mGraphs[0].colLines = Tools.removeInt(mGraphs[0].colLines, 0);
                }
                else if (Settings.isStarterMode)
                {
                    // Starter mode drops only the first bin and keeps Inactive; labels, filters
                    // and data stay aligned, and the first colour is dropped.
                    for (int i = 0; i < data.length; i++)
                    {
                        data[i] = Tools.removeInt(data[i], 0);
                    }
                    mGraphs[0] = new GraphPie("Card Stage", "cardStatus", new String[] { "Inactive", "Young", "Matured", "Established", "Solid" }, mNode.getSelectedNodeNames(), data, true, false, 0, 0, Color.BLACK, R.string.card_status_chart_help);
                    mGraphs[0].filterTexts = new String[] { "DayCommmited = -1", "CurrInt BETWEEN 1 AND 19", "CurrInt BETWEEN 20 AND 99", "CurrInt BETWEEN 100 AND 499", "CurrInt >= 500" };
                    mGraphs[0].colLines = Tools.removeInt(mGraphs[0].colLines, 0);
                }
                else
                {
                    mGraphs[0] = new GraphPie("Card Stage", "cardStatus", new String[]{"Suspended", "Inactive", "Young", "Matured", "Established", "Solid"}, mNode.getSelectedNodeNames(), data, true, false, 0, 0, Color.BLACK, R.string.card_status_chart_help);
                    // The order of filterTexts must match the labels, because command 204 picks a
                    // filter by the index of the chosen label.
                    mGraphs[0].filterTexts = new String[]{"DayCommmited < -1", "DayCommmited = -1", "CurrInt BETWEEN 1 AND 19", "CurrInt BETWEEN 20 AND 99", "CurrInt BETWEEN 100 AND 499", "CurrInt >= 500"};
                }
            }

            { // Review Answers Pie Chart
                int[][] data = mNode.getHists(Constants.GRADES_IDX, mSelectionMode);
                mGraphs[1] = new GraphPie("Review Answers", "reviewAnswers", new String[]{"Easy", "OK", "Close", "Wrong"}, mNode.getSelectedNodeNames(), data, false, true, 0, 1, Color.BLACK, R.string.grades_chart_help);
                ((GraphPie) mGraphs[1]).lastMonthData = mNode.getHists(Constants.GRADES_LM_IDX, mSelectionMode);
            }

            { // Memorized Cards
                int[][] data = mNode.getHists(Constants.KNOWLEDGE_IDX, mSelectionMode);
                mGraphs[2] = new PlotBase("Memorized Cards", "knowledge", "Date", " Days", "#Cards", data, Constants.HIST_RANGES_W_TRACK[Constants.KNOWLEDGE_IDX], Constants.HIST_DIFFS_W_TRACK[Constants.KNOWLEDGE_IDX], Math.min(-7, math[Constants.KNOWLEDGE_IDX][2]), xMax, -100, 0, math[Constants.KNOWLEDGE_IDX], 1, auto, 0, 1, 0, 2, R.string.knowledge_plot_help);
                ((PlotBase) mGraphs[2]).suppressCum = true;
                // In expert mode, a history longer than a year starts at a vertical zoom of two
                // thirds, or 1 in demo mode.
                if (Settings.isExpertMode)
                    if (math[0][2] < -365)
                        ((PlotBase) mGraphs[2]).zoomValue = Settings.sDemoMode ? 1.0f : 2.0f / 3.0f;
                mGraphs[2].doKnowledge = true;
                ((PlotBase) mGraphs[2]).setSpecialRanges("Next 3 Months, Last Week, Last Month, Last 3 Months, Last Year, All");
                if (mSelectionMode < 2)
                {
                    if (Settings.notExpertMode)
                        mGraphs[2].mLegends = new String[]{"Done", "Stop Reviewing", "Review old Cards", "w/ new Activations"};
                    else
                        mGraphs[2].mLegends = new String[]{"Memorized before", "Predict 'No Reviews'", "Predict 'Reviewing old Cards'", "w/ new Activations"};
                    // The replacement colours are picked so that each of the four legends keeps
                    // its series colour: grey for past data, then original colours 1, 2 and 4.
                    mGraphs[2].colLines = new int[] { Color.GRAY, mGraphs[2].colLines[1], mGraphs[2].colLines[2], mGraphs[2].colLines[4] };
                }
            }

            { // Daily Workload (#Reviews + #New Commits):
                int[][] data = mNode.getHists(1, mSelectionMode);
                mGraphs[3] = new PlotBase("Daily Workload", "dailyWorkload", "Date", " Days", "Minutes/Day", data, Constants.HIST_RANGES[1], Constants.HIST_DIFFS[1], Math.min(-7, math[0][2]), xMax, 0, 30, math[1], 1, auto, 0, 1, 0, 3, R.string.daily_workload_plot_help);
                ((PlotBase) mGraphs[3]).commits = mNode.getHists(0, mSelectionMode);
                ((PlotBase) mGraphs[3]).lastLapses = mNode.getHists(Constants.LAST_LAPSES_IDX, mSelectionMode);
                ((PlotBase) mGraphs[3]).suppressCum = true;
                ((PlotBase) mGraphs[3]).doDailyWorkload = true;
                ((PlotBase) mGraphs[3]).setSpecialRanges("Next 3 Months, Last Week, Last Month, Last 3 Months, Last Year, All");
                ((PlotBase) mGraphs[3]).verticalUnitScaling = 60;
                if (mSelectionMode < 2)
                    if (Settings.notExpertMode)
                    {
                        ((PlotBase) mGraphs[3]).doSimplifyWorkload = true;
                        // The simplified workload has three series, so three colours are picked to
                        // match the three legends.
                        mGraphs[3].mLegends = new String[]{"Done", "Old Cards only", "w/ new Activations"};
                        mGraphs[3].colLines = new int[]{Color.GRAY, mGraphs[3].colLines[2], mGraphs[3].colLines[4]};
                    }
                    else
                    {
                        mGraphs[3].mLegends = new String[]{"Work Done", "Already Scheduled Work", "Predict Forgotten Cards", "Work from new Activations"};
                        mGraphs[3].colLines = new int[]{Color.GRAY, mGraphs[3].colLines[1], mGraphs[3].colLines[2], mGraphs[3].colLines[4]};
                    }
            }

            { // Newly Active
                int[][] data = mNode.getHists(0, mSelectionMode);
                mGraphs[4] = new PlotBase("Newly Active", "newlyLearned", "Date", " Days", "#Cards / Day", data, Constants.HIST_RANGES[0], Constants.HIST_DIFFS[0], Math.min(-7, math[0][2]), 0, -100, 0, math[0], 1, null, 0, 1, 1, 4, R.string.cards_committed_plot_help);
                ((PlotBase) mGraphs[4]).setSpecialRanges("Last Week, Last Month, Last 3 Months, Last Year, All");
                // The plot's x values are days relative to today, so today's day number is added
                // to both bounds to compare with DayCommmited.
                mGraphs[4].filterTexts = new String[]{"DayCommmited BETWEEN ([XMIN] + " + CardDatabase.getTodayAsDay() + ") AND ([XMAX] + " + CardDatabase.getTodayAsDay() + ")"};
            }

            { // Reviews Done
                int[][] data = mNode.getHists(Constants.REVIEWS_DONE_IDX, mSelectionMode);
                mGraphs[5] = new PlotBase("Reviews Done", "reviewsDone", "Date", " Days", "#Cards / Day", data, Constants.HIST_RANGES[Constants.REVIEWS_DONE_IDX], Constants.HIST_DIFFS[Constants.REVIEWS_DONE_IDX], Math.min(-7, math[Constants.REVIEWS_DONE_IDX][2]), 0, -100, 0, math[Constants.REVIEWS_DONE_IDX], 1, null, 0, 1, 1, 5, R.string.reviews_done_plot_help);
                ((PlotBase) mGraphs[5]).setSpecialRanges("Last Week, Last Month, Last 3 Months, Last Year, All");
            }

            { // Interval Sum
                int[][] data = mNode.getHists(Constants.INTERVAL_SUM_IDX, mSelectionMode);
                mGraphs[6] = new PlotBase("Interval Gain", "intervalSum", "Date", " Days", " Gain[Days]/Day", data, Constants.HIST_RANGES[Constants.INTERVAL_SUM_IDX], Constants.HIST_DIFFS[Constants.INTERVAL_SUM_IDX], Math.min(-7, math[Constants.INTERVAL_SUM_IDX][2]), 0, -100, 0, math[Constants.INTERVAL_SUM_IDX], 1, null, 0, 0, 1, 6, R.string.interval_sum_plot_help);
                ((PlotBase) mGraphs[6]).setSpecialRanges("Last Week, Last Month, Last 3 Months, Last Year, All");
            }

            { // Predict Review Workload
                int[][] data = mNode.getHists(1, mSelectionMode);
                mGraphs[7] = new PlotBase("Predict Workload for", "predictWorkload", "Date", " Days", "#Cards / Day", data, Constants.HIST_RANGES[1], Constants.HIST_DIFFS[1], 0, 91, 0, 30, math[1], 1, auto, 0, 2, 1, 7, R.string.reviews_todo_plot_help);
                ((PlotBase) mGraphs[7]).commits = mNode.getHists(0, mSelectionMode);
                ((PlotBase) mGraphs[7]).lastLapses = mNode.getHists(Constants.LAST_LAPSES_IDX, mSelectionMode);
                ((PlotBase) mGraphs[7]).suppressCum = true;
                if (mSelectionMode < 2)
                    mGraphs[7].mLegends = new String[]{"Already Scheduled Reviews", "Predict Forgotten Cards", "Workload from new Activations"};
            }

            { // Remembrance
                int[][] data = mNode.getHists(Constants.REMEMBERANCE_IDX, mSelectionMode);
                mGraphs[8] = new GraphPie("Remembrance", "remembrance", new String[]{"Perfect", "Good", "Medium", "Weak", "Poor"}, mNode.getSelectedNodeNames(), data, false, true, 0, 8, Color.BLACK, R.string.remembrance_chart_help);
                mGraphs[8].filterTexts = new String[]{"( (Recalls + Lapses) > 0) AND (Lapses = 0)", "( (Recalls + Lapses) > 0) AND ( 100 * Recalls > 85*(Recalls + Lapses)) AND ( Lapses > 0)", "( (Recalls + Lapses) > 0) AND ( (1000 * Recalls / (Recalls + Lapses)) BETWEEN 750 AND 849)", "( (Recalls + Lapses) > 0) AND ( (100 * Recalls / (Recalls + Lapses)) < 75) AND (Lapses < 5)", "( (Recalls + Lapses) > 0) AND ( (100 * Recalls / (Recalls + Lapses)) < 75) AND (Lapses >= 5)"};
            }

            { // Cards By Interval:
                int[][] data = mNode.getHists(2, mSelectionMode);
                // Interval-type plots span at least 10 on the x axis even when math[2][3] is
                // smaller.
                mGraphs[9] = new PlotBase("Card Interval", "cardInterval", "Interval [Days]", " Days Interval", "#Cards / Day", data, Constants.HIST_RANGES[2], Constants.HIST_DIFFS[2], 0, Math.max(10, math[2][3]), 0, 100, math[2], 0, null, -1, 0, 0, 9, R.string.card_interval_plot_help);
                ((PlotBase) mGraphs[9]).setSpecialRanges("1 Week, 1 Month, 3 Months, 1 Year, All");
                mGraphs[9].filterTexts = new String[]{"CurrInt BETWEEN [XMIN] AND ([XMAX])"};
            }

            { // Intervals/Review
                int[][] data = mNode.getHists(Constants.DAYS_PER_REVIEW_IDX, mSelectionMode);
                mGraphs[10] = new PlotBase("Interval/Review", "intervalReview", "Days/Review", " Days", "#Cards / Day", data, Constants.HIST_RANGES[Constants.DAYS_PER_REVIEW_IDX], Constants.HIST_DIFFS[Constants.DAYS_PER_REVIEW_IDX], 0, Math.max(10, math[Constants.DAYS_PER_REVIEW_IDX][3]), 0, 100, math[Constants.DAYS_PER_REVIEW_IDX], 0, null, -1, 0, 1, 10, R.string.days_per_review_plot_help);
                ((PlotBase) mGraphs[10]).setSpecialRanges("1 Week/Review, 1 Month/Review, 3 Months/Review, 1 Year/Review, All");
                // Days since the card's DayCommmited value are divided by its review count; cards
                // without reviews are excluded, avoiding a division by zero.
                mGraphs[10].filterTexts = new String[]{"(( (Recalls + Lapses) > 0) AND ((" + CardDatabase.getTodayAsDay() + "-DayCommmited) / (Recalls + Lapses)) BETWEEN [XMIN] AND [XMAX])"};
            }

            { // Recalls / Card
                int[][] data = mNode.getHists(4, mSelectionMode);
                mGraphs[11] = new PlotBase("Recalls / Card", "recalls", " #Recalls", "", "#Cards", data, Constants.HIST_RANGES[4], Constants.HIST_DIFFS[4], 0, Math.max(10, math[4][3]), 0, 10, math[4], 0, null, -1, 0, 1, 11, R.string.recalls_plot_help);
                mGraphs[11].filterTexts = new String[]{"Recalls BETWEEN [XMIN] AND ([XMAX])"};
                ((PlotBase) mGraphs[11]).doProdSum = true;
            }

            { // Lapses / Card
                int[][] data = mNode.getHists(5, mSelectionMode);
                mGraphs[12] = new PlotBase("Lapses / Card", "lapses", "#Lapses", "", "#Cards", data, Constants.HIST_RANGES[5], Constants.HIST_DIFFS[5], 0, Math.max(10, math[5][3]), 0, 10, math[5], 0, null, -1, 0, 1, 12, R.string.lapses_plot_help);
                mGraphs[12].filterTexts = new String[]{"Lapses BETWEEN [XMIN] AND ([XMAX])"};
                ((PlotBase) mGraphs[12]).doProdSum = true;
            }

            { // Forget Rate by Interval
                int[][] data = mNode.getHists(Constants.INTERVALS_FORGET_RATE_IDX, mSelectionMode);
                // The forget-rate plot also gets the counts of done and forgotten intervals as
                // weights and errors.
                mGraphs[13] = new PlotBase("Forget Rate (Interval)", "forgetRate", "Interval [Days]", " Days", "%", data, Constants.HIST_RANGES[Constants.INTERVALS_FORGET_RATE_IDX], Constants.HIST_DIFFS[Constants.INTERVALS_FORGET_RATE_IDX], 0, Math.max(10, math[Constants.INTERVALS_FORGET_RATE_IDX][3]), 0, 100, math[Constants.INTERVALS_FORGET_RATE_IDX], 1, null, -1, 0, 1, 13, R.string.forget_rate_plot_help);
                ((PlotBase) mGraphs[13]).weights = mNode.getHists(Constants.INTERVALS_DONE_IDX, mSelectionMode);
                ((PlotBase) mGraphs[13]).errors = mNode.getHists(Constants.INTERVALS_FORGOTTEN_IDX, mSelectionMode);
            }

            { // Card Difficulty
                int[][] data = mNode.getHists(7, mSelectionMode);
                mGraphs[14] = new PlotBase("Card Difficulty", "cardDifficulty", "Difficulty [%]", " %", "#Cards", data, Constants.HIST_RANGES[7], Constants.HIST_DIFFS[7], 0, 100, 0, 100, math[7], 0, null, 2, 0, 1, 14, R.string.card_difficulty_plot_help);
                mGraphs[14].filterTexts = new String[]{"CurrDiff BETWEEN [XMIN] AND ([XMAX])"};
            }

            { // Review Hour
                // Four histograms ordered D, C, B, A; the first is the main data and the others go
                // into data2nd to data4th, matching the legends from Wrong to Easy.
                int[][][] data = new int[][][]{mNode.getHists(Constants.REVIEW_HOUR_D_IDX, mSelectionMode), mNode.getHists(Constants.REVIEW_HOUR_C_IDX, mSelectionMode), mNode.getHists(Constants.REVIEW_HOUR_B_IDX, mSelectionMode), mNode.getHists(Constants.REVIEW_HOUR_A_IDX, mSelectionMode)};
                mGraphs[15] = new PlotBase("Review Hour", "reviewHour", "Time of Day", " O'Clock", "#Cards", data[0], Constants.HIST_RANGES[Constants.REVIEW_HOUR_D_IDX], Constants.HIST_DIFFS[Constants.REVIEW_HOUR_D_IDX], 0, 23, 0, 100, math[Constants.REVIEW_HOUR_D_IDX], 0, null, -1, 2, 1, 15, R.string.review_hour_plot_help);
                ((PlotBase) mGraphs[15]).data2nd = data[1];
                ((PlotBase) mGraphs[15]).data3rd = data[2];
                ((PlotBase) mGraphs[15]).data4th = data[3];
                ((PlotBase) mGraphs[15]).posHatchedLine = 10;
                if (mSelectionMode < 2)
                {
                    ((PlotBase) mGraphs[15]).setMath(new int[][]{math[Constants.REVIEW_HOUR_D_IDX], math[Constants.REVIEW_HOUR_C_IDX], math[Constants.REVIEW_HOUR_B_IDX], math[Constants.REVIEW_HOUR_A_IDX]});
                    mGraphs[15].mLegends = new String[]{"Wrong", "Close", "OK", "Easy"};
                }
            }

            { // Promptness of Reviews
                int[][][] data = new int[][][]{mNode.getHists(Constants.PROMPTNESS_D_IDX, mSelectionMode), mNode.getHists(Constants.PROMPTNESS_C_IDX, mSelectionMode), mNode.getHists(Constants.PROMPTNESS_B_IDX, mSelectionMode), mNode.getHists(Constants.PROMPTNESS_A_IDX, mSelectionMode)};
                mGraphs[16] = new PlotBase("Review Promptness", "reviewPromptness", "Delay in % of Interval", " %", "#Cards", data[0], Constants.HIST_RANGES[Constants.PROMPTNESS_D_IDX], Constants.HIST_DIFFS[Constants.PROMPTNESS_D_IDX], 0, Math.max(50, math[Constants.PROMPTNESS_D_IDX][3]), 0, 100, math[Constants.PROMPTNESS_D_IDX], 0, null, -1, 0, 1, 16, R.string.promptness_plot_help);
                ((PlotBase) mGraphs[16]).data2nd = data[1];
                ((PlotBase) mGraphs[16]).data3rd = data[2];
                ((PlotBase) mGraphs[16]).data4th = data[3];
                ((PlotBase) mGraphs[16]).doPercent = true;
                ((PlotBase) mGraphs[16]).posHatchedLine = 10;
                if (mSelectionMode < 2)
                {
                    ((PlotBase) mGraphs[16]).setMath(new int[][]{math[Constants.PROMPTNESS_D_IDX], math[Constants.PROMPTNESS_C_IDX], math[Constants.PROMPTNESS_B_IDX], math[Constants.PROMPTNESS_A_IDX]});
                    mGraphs[16].mLegends = new String[]{"Wrong", "Close", "OK", "Easy"};
                }
            }

            { // Answer Duration
                int[][][] data = new int[][][]{mNode.getHists(Constants.DURATION_D_IDX, mSelectionMode), mNode.getHists(Constants.DURATION_C_IDX, mSelectionMode), mNode.getHists(Constants.DURATION_B_IDX, mSelectionMode), mNode.getHists(Constants.DURATION_A_IDX, mSelectionMode)};
                mGraphs[17] = new PlotBase("Answer Duration", "answerDuration", "Time to Answer [s]", " s", "#Cards", data[0], Constants.HIST_RANGES[Constants.DURATION_D_IDX], Constants.HIST_DIFFS[Constants.DURATION_D_IDX], 0, 30, 0, 100, math[Constants.DURATION_D_IDX], 0, null, -1, 0, 1, 17, R.string.duration_plot_help);
                ((PlotBase) mGraphs[17]).data2nd = data[1];
                ((PlotBase) mGraphs[17]).data3rd = data[2];
                ((PlotBase) mGraphs[17]).data4th = data[3];
                ((PlotBase) mGraphs[17]).doPercent = true;
                ((PlotBase) mGraphs[17]).posHatchedLine = 10;
                if (mSelectionMode < 2)
                {
                    ((PlotBase) mGraphs[17]).setMath(new int[][]{math[Constants.DURATION_D_IDX], math[Constants.DURATION_C_IDX], math[Constants.DURATION_B_IDX], math[Constants.DURATION_A_IDX]});
                    mGraphs[17].mLegends = new String[]{"Wrong", "Close", "OK", "Easy"};
                }
            }

            { // TRANSITIONS
                int[][][] data = new int[][][]{mNode.getHists(Constants.TRANSITION_D_IDX, mSelectionMode), mNode.getHists(Constants.TRANSITION_C_IDX, mSelectionMode), mNode.getHists(Constants.TRANSITION_B_IDX, mSelectionMode), mNode.getHists(Constants.TRANSITION_A_IDX, mSelectionMode)};
                mGraphs[18] = new PlotBase("Transitions", "transitions", "Answer", "", "#Cards", data[0], Constants.HIST_RANGES[Constants.TRANSITION_D_IDX], Constants.HIST_DIFFS[Constants.TRANSITION_D_IDX], 0, 4, 0, 100, math[Constants.TRANSITION_D_IDX], 0, null, -1, 0, 1, 18, R.string.transitions_plot_help);
                ((PlotBase) mGraphs[18]).data2nd = data[1];
                ((PlotBase) mGraphs[18]).data3rd = data[2];
                ((PlotBase) mGraphs[18]).data4th = data[3];
                ((PlotBase) mGraphs[18]).doPercent = true;
                ((PlotBase) mGraphs[18]).posHatchedLine = 10;
                if (mSelectionMode < 2)
                {
                    ((PlotBase) mGraphs[18]).setMath(new int[][]{math[Constants.TRANSITION_D_IDX], math[Constants.TRANSITION_C_IDX], math[Constants.TRANSITION_B_IDX], math[Constants.TRANSITION_A_IDX]});
                    // Transition legends follow the same D-to-A order as the four histograms.
                    mGraphs[18].mLegends = new String[]{">D", ">C", ">B", ">A"};
                }
            }

            { // Retention
                int[][][] data = new int[][][]{mNode.getHists(Constants.RETENTION_D_IDX, mSelectionMode), mNode.getHists(Constants.RETENTION_C_IDX, mSelectionMode), mNode.getHists(Constants.RETENTION_B_IDX, mSelectionMode), mNode.getHists(Constants.RETENTION_A_IDX, mSelectionMode)};
                // Retention looks back at least 100 days, unlike the 7 days of the other date
                // plots.
                mGraphs[19] = new PlotBase("Retention", "retention", "Date", " Days", "Cards/Day", data[0], Constants.HIST_RANGES[Constants.RETENTION_D_IDX], Constants.HIST_DIFFS[Constants.RETENTION_D_IDX], Math.min(-100, math[Constants.RETENTION_D_IDX][2]), 0, -100, 0, math[Constants.RETENTION_D_IDX], 1, null, 0, 1, 1, 19, R.string.retention_plot_help);
                ((PlotBase) mGraphs[19]).data2nd = data[1];
                ((PlotBase) mGraphs[19]).data3rd = data[2];
                ((PlotBase) mGraphs[19]).data4th = data[3];
                ((PlotBase) mGraphs[19]).doPercent = true;
                ((PlotBase) mGraphs[19]).posHatchedLine = 10;
                ((PlotBase) mGraphs[19]).setSpecialRanges("Last 3 Months, Last Year, All");
                if (mSelectionMode < 2)
                {
                    ((PlotBase) mGraphs[19]).setMath(new int[][]{math[Constants.RETENTION_D_IDX], math[Constants.RETENTION_C_IDX], math[Constants.RETENTION_B_IDX], math[Constants.RETENTION_A_IDX]});
                    mGraphs[19].mLegends = new String[]{"Wrong", "Close", "OK", "Easy"};
                }
            }

            { // Game Score
                int[][] data = mNode.getHists(6, mSelectionMode);
                mGraphs[20] = new PlotBase("Game Score", "gameScore", "Score per card [pts]", " pts", "#Cards", data, Constants.HIST_RANGES[6], Constants.HIST_DIFFS[6], math[6][2], math[6][3], 0, 100, math[6], 0, null, -1, 0, 1, 20, R.string.game_score_plot_help);
            }

            // Tracker graphs are built only when the node holds enough histograms and the page
            // shows the plain node without search or filter; otherwise slots 21 to 27 stay null.
            if (mNode.histMins.length > Constants.USAGE_DURATION_A_IDX && mSelectionMode == 0 && mSearchText.equals("") && mFilterText.equals(""))
            {
                { // Usage Duration (Tracker)
                    int[][][] data = new int[][][]{mNode.getHists(Constants.USAGE_DURATION_E_IDX, mSelectionMode), mNode.getHists(Constants.USAGE_DURATION_D_IDX, mSelectionMode), mNode.getHists(Constants.USAGE_DURATION_C_IDX, mSelectionMode), mNode.getHists(Constants.USAGE_DURATION_B_IDX, mSelectionMode), mNode.getHists(Constants.USAGE_DURATION_A_IDX, mSelectionMode)};
                    mGraphs[21] = new PlotBase("Usage Duration", "usageDuration", "Date", " Days", "Minutes", data[0], Constants.HIST_RANGES_W_TRACK[Constants.USAGE_DURATION_E_IDX], Constants.HIST_DIFFS_W_TRACK[Constants.USAGE_DURATION_E_IDX], Math.min(-7, math[Constants.USAGE_DURATION_E_IDX][2]), 0, -100, 0, math[Constants.USAGE_DURATION_E_IDX], 1, null, 0, 1, 1, 21, R.string.usage_duration_plot_help);
                    ((PlotBase) mGraphs[21]).data2nd = data[1];
                    ((PlotBase) mGraphs[21]).data3rd = data[2];
                    ((PlotBase) mGraphs[21]).data4th = data[3];
                    ((PlotBase) mGraphs[21]).data5th = data[4];
                    ((PlotBase) mGraphs[21]).setMath(new int[][]{math[Constants.USAGE_DURATION_E_IDX], math[Constants.USAGE_DURATION_D_IDX], math[Constants.USAGE_DURATION_C_IDX], math[Constants.USAGE_DURATION_B_IDX], math[Constants.USAGE_DURATION_A_IDX]});
                    ((PlotBase) mGraphs[21]).doPercent = false;
                    ((PlotBase) mGraphs[21]).verticalUnitScaling = 60;
                    ((PlotBase) mGraphs[21]).setSpecialRanges("Last Week, Last Month, Last 3 Months, Last Year, All");
                    if (mSelectionMode < 2)
                    {
                        // The first usage series ("Other") starts hidden and is drawn in grey.
                        mGraphs[21].enablePlots = new boolean[]{false, true, true, true, true};
                        mGraphs[21].colLines = new int[]{Color.GRAY, mGraphs[21].colLines[1], mGraphs[21].colLines[2], mGraphs[21].colLines[3], mGraphs[21].colLines[4]};
                        mGraphs[21].mLegends = new String[]{"Other", "Edit", "Play", "Study", "Review"};
                    }
                }

                { // Progress
                    int[][][] data = new int[][][]{mNode.getHists(Constants.PROGRESS_A_IDX, mSelectionMode), mNode.getHists(Constants.PROGRESS_B_IDX, mSelectionMode), mNode.getHists(Constants.PROGRESS_C_IDX, mSelectionMode), mNode.getHists(Constants.PROGRESS_D_IDX, mSelectionMode)};
                    mGraphs[22] = new PlotBase("Maturation", "maturation", "Date", " Days", "#Cards / Day", data[0], Constants.HIST_RANGES_W_TRACK[Constants.PROGRESS_A_IDX], Constants.HIST_DIFFS_W_TRACK[Constants.PROGRESS_A_IDX], Math.min(-7, math[Constants.PROGRESS_A_IDX][2]), 0, -100, 0, math[Constants.PROGRESS_A_IDX], 1, null, 0, 1, 1, 22, R.string.maturation_plot_help);
                    ((PlotBase) mGraphs[22]).data2nd = data[1];
                    ((PlotBase) mGraphs[22]).data3rd = data[2];
                    ((PlotBase) mGraphs[22]).data4th = data[3];
                    ((PlotBase) mGraphs[22]).setMath(new int[][]{math[Constants.PROGRESS_A_IDX], math[Constants.PROGRESS_B_IDX], math[Constants.PROGRESS_C_IDX], math[Constants.PROGRESS_D_IDX]});
                    ((PlotBase) mGraphs[22]).doPercent = false;
                    ((PlotBase) mGraphs[22]).setSpecialRanges("Last Week, Last Month, Last 3 Months, Last Year, All");
                    if (mSelectionMode < 2)
                        mGraphs[22].mLegends = new String[]{"Young", "Mature", "Established", "Solid"};
                }

                { // Recalls & Lapses
                    int[][][] data = new int[][][]{mNode.getHists(Constants.TEMP_LAPSES_IDX, mSelectionMode), mNode.getHists(Constants.TEMP_RECALLS_IDX, mSelectionMode)};
                    mGraphs[23] = new PlotBase("Recalls & Lapses", "recallsAndLapses", "Date", " Days", "#Cards / Day", data[0], Constants.HIST_RANGES_W_TRACK[Constants.TEMP_LAPSES_IDX], Constants.HIST_DIFFS_W_TRACK[Constants.TEMP_LAPSES_IDX], Math.min(-7, math[Constants.TEMP_LAPSES_IDX][2]), 0, -100, 0, math[Constants.TEMP_LAPSES_IDX], 1, null, 0, 1, 1, 23, R.string.recalls_and_lapses_plot_help);
                    ((PlotBase) mGraphs[23]).data2nd = data[1];
                    ((PlotBase) mGraphs[23]).setMath(new int[][]{math[Constants.TEMP_LAPSES_IDX], math[Constants.TEMP_RECALLS_IDX]});
                    ((PlotBase) mGraphs[23]).doPercent = false;
                    ((PlotBase) mGraphs[23]).posHatchedLine = 10;
                    ((PlotBase) mGraphs[23]).setSpecialRanges("Last Week, Last Month, Last 3 Months, Last Year, All");
                    if (mSelectionMode < 2)
                    {
                        // Only two series exist here, so colours 0 and 3 are taken to match Lapses
                        // and Recalls.
                        mGraphs[23].colLines = new int[]{mGraphs[23].colLines[0], mGraphs[23].colLines[3]};
                        mGraphs[23].mLegends = new String[]{"Lapses", "Recalls"};
                    }
                }

                { // Cards Studied (Tracker)
                    int[][] data = mNode.getHists(Constants.CARDS_STUDIED_IDX, mSelectionMode);
                    mGraphs[24] = new PlotBase("Cards Studied", "cardsStudied", "Date", " Days", "#Views / Day", data, Constants.HIST_RANGES_W_TRACK[Constants.CARDS_STUDIED_IDX], Constants.HIST_DIFFS_W_TRACK[Constants.CARDS_STUDIED_IDX], Math.min(-7, math[Constants.CARDS_STUDIED_IDX][2]), 0, -100, 0, math[Constants.CARDS_STUDIED_IDX], 1, null, 0, 1, 1, 24, R.string.cards_studied_plot_help);
                    ((PlotBase) mGraphs[24]).setSpecialRanges("Last Week, Last Month, Last 3 Months, Last Year, All");
                }

                { // Games Played (Tracker)
                    int[][] data = mNode.getHists(Constants.GAMES_PLAYED_IDX, mSelectionMode);
                    mGraphs[25] = new PlotBase("Games Played", "gamesPlayed", "Date", " Days", "#Games / Day", data, Constants.HIST_RANGES_W_TRACK[Constants.GAMES_PLAYED_IDX], Constants.HIST_DIFFS_W_TRACK[Constants.GAMES_PLAYED_IDX], Math.min(-7, math[Constants.GAMES_PLAYED_IDX][2]), 0, -100, 0, math[Constants.GAMES_PLAYED_IDX], 1, null, 0, 1, 1, 25, R.string.games_played_plot_help);
                    ((PlotBase) mGraphs[25]).setSpecialRanges("Last Week, Last Month, Last 3 Months, Last Year, All");
                }

                { // Smiley Pie Chart
                    int[][] data = mNode.getHists(Constants.SMILEYS_IDX, mSelectionMode);
                    mGraphs[26] = new GraphPie("Smileys", "smileys", new String[]{ "", "", "", "", "", "", "", ""}, mNode.getSelectedNodeNames(), data, false, true, 1, 26, Color.BLACK, R.string.smileys_plot_help);
                    // The first eight smiley colours are reversed by taking colours 8 down to 1.
                    mGraphs[26].colLines = new int[]{mGraphs[26].colLines[8], mGraphs[26].colLines[7], mGraphs[26].colLines[6], mGraphs[26].colLines[5], mGraphs[26].colLines[4], mGraphs[26].colLines[3], mGraphs[26].colLines[2], mGraphs[26].colLines[1]};
                    ((GraphPie) mGraphs[26]).lastMonthData = mNode.getHists(Constants.SMILEYS_LM_IDX, mSelectionMode);
                    ((GraphPie) mGraphs[26]).isSmileyPie = true;
                }

                { // Halo Pie Chart
                    int[][] data = mNode.getHists(Constants.HALOS_IDX, mSelectionMode);
                    mGraphs[27] = new GraphPie(" Halos ", "halos", new String[]{ "", "", "", "", "", ""}, mNode.getSelectedNodeNames(), data, false, false, 1, 27, Color.BLACK, R.string.halos_plot_help);
                    // The halo pie has six series, so it gets six fixed RGB colours, one per label
                    // slot.
                    mGraphs[27].colLines = new int[]{Color.rgb(255, 0, 0), Color.rgb(192, 192, 192), Color.rgb(255, 230, 0), Color.rgb(0, 255, 0), Color.rgb(50, 50, 255), Color.rgb(150, 0, 255)};
                    ((GraphPie) mGraphs[27]).lastMonthData = mNode.getHists(Constants.HALOS_LM_IDX, mSelectionMode);
                    ((GraphPie) mGraphs[27]).isHaloPie = true;
                }

                ((PlotBase) mGraphs[21]).zoomSlaves = new PlotBase[]{(PlotBase) mGraphs[22], (PlotBase) mGraphs[23], (PlotBase) mGraphs[24], (PlotBase) mGraphs[25]};
                ((PlotBase) mGraphs[22]).zoomSlaves = new PlotBase[]{(PlotBase) mGraphs[21], (PlotBase) mGraphs[23], (PlotBase) mGraphs[24], (PlotBase) mGraphs[25]};
                ((PlotBase) mGraphs[23]).zoomSlaves = new PlotBase[]{(PlotBase) mGraphs[22], (PlotBase) mGraphs[21], (PlotBase) mGraphs[24], (PlotBase) mGraphs[25]};
                ((PlotBase) mGraphs[24]).zoomSlaves = new PlotBase[]{(PlotBase) mGraphs[22], (PlotBase) mGraphs[23], (PlotBase) mGraphs[21], (PlotBase) mGraphs[25]};
                ((PlotBase) mGraphs[25]).zoomSlaves = new PlotBase[]{(PlotBase) mGraphs[22], (PlotBase) mGraphs[23], (PlotBase) mGraphs[24], (PlotBase) mGraphs[21]};

                ((GraphPie) mGraphs[1]).rangeSlaves = new GraphPie[] {(GraphPie) mGraphs[26], (GraphPie) mGraphs[27]};
                ((GraphPie) mGraphs[26]).rangeSlaves = new GraphPie[] {(GraphPie) mGraphs[1], (GraphPie) mGraphs[27]};
                ((GraphPie) mGraphs[27]).rangeSlaves = new GraphPie[] {(GraphPie) mGraphs[26], (GraphPie) mGraphs[1]};
            }
            ((PlotBase) mGraphs[2]).autoSlaves = new PlotBase[]{(PlotBase) mGraphs[7], (PlotBase) mGraphs[3]};
            ((PlotBase) mGraphs[7]).autoSlaves = new PlotBase[]{(PlotBase) mGraphs[2], (PlotBase) mGraphs[3]};
            ((PlotBase) mGraphs[3]).autoSlaves = new PlotBase[]{(PlotBase) mGraphs[2], (PlotBase) mGraphs[7]};
            ((PlotBase) mGraphs[2]).zoomSlaves = new PlotBase[]{(PlotBase) mGraphs[3]};
            ((PlotBase) mGraphs[3]).zoomSlaves = new PlotBase[]{(PlotBase) mGraphs[2]};
            ((PlotBase) mGraphs[4]).zoomSlaves = new PlotBase[]{(PlotBase) mGraphs[5], (PlotBase) mGraphs[6]};
            ((PlotBase) mGraphs[5]).zoomSlaves = new PlotBase[]{(PlotBase) mGraphs[4], (PlotBase) mGraphs[6]};
            ((PlotBase) mGraphs[6]).zoomSlaves = new PlotBase[]{(PlotBase) mGraphs[4], (PlotBase) mGraphs[5]};

            profiler.addSplit("create Graphs");

            // Applies the saved selection first; the view mapping and drawing happen in
            // setGraphVisibility.
            readGraphVisibilityFromSettings();
            setGraphVisibility();

            profiler.addSplit("show Graphs");
            // Sharing is offered only once graphs exist.
            mShareButton.setVisibility(View.VISIBLE);
        }
        profiler.dumpToLog();
    }

    private void readGraphVisibilityFromSettings()
    {
        // Uses the comma-separated graph names stored in Settings.
        setGraphVisibility(Settings.sGraphsConfig);
    }

    private void setGraphVisibility(String gVisibles)
    {
        // Splits the names and marks each built graph visible only if its name appears exactly;
        // unnamed graphs become hidden. The shared sVisibles array is reset to all false first.
        String[] graphs = gVisibles.split(",");
        GraphBase.sVisibles = new boolean[Constants.PLOT_SOURCES.length];
        for (int i = 0; i < Constants.PLOT_SOURCES.length; i++)
        {
            if (mGraphs[i] == null) continue;
            mGraphs[i].setVisible(Tools.findInStrings(graphs, mGraphs[i].name) >= 0);
        }
    }

    private String getGraphConfigString()
    {
        // Joins the names of graphs visible in the selection, for example graphs 0 and 2 give
        // "cardStatus,knowledge".
        StringBuilder config = new StringBuilder();
        for (int i = 0; i < Constants.PLOT_SOURCES.length; i++)
        {
            if (mGraphs[i] == null) continue;
            if (mGraphs[i].getIsVisibleInEM())
            {
                config.append(",");
                config.append(mGraphs[i].name);
            }
        }
        // An empty selection falls back to the default three graphs, so the saved config never
        // lists zero graphs.
        if (config.length() == 0)
        {
            config.append(",");
            config.append("cardStatus,knowledge,dailyWorkload");
        }
        return config.toString().substring(1);
    }

    private void setGraphVisibility()
    {
        // Assigns consecutive view slots to visible graphs. For example, if graphs 0, 3 and 9 are
        // visible, slot 0 shows graph 0, slot 1 shows graph 3, slot 2 shows graph 9, and the views
        // from slot 3 on are hidden.
        int viewIdx = 0;
        System.gc();
        // The map is replaced before the null check, so touches never use an old mapping even when
        // no graphs exist.
        mMapToGraph = new HashMap<>(Constants.PLOT_SOURCES.length * 2);
        if (mGraphs == null) return;
        for (int i = 0; i < Constants.PLOT_SOURCES.length; i++)
        {
            if (mGraphs[i] == null) continue;
            if (mGraphs[i].getVisible())
            {
                mMapToGraph.put(viewIdx, i);
                mGraphs[i].setViewIdx(viewIdx);
                mPlotViews[viewIdx].setVisibility(View.VISIBLE);
                mGraphs[i].draw(mContext);
                viewIdx++;
            }
        }
        for (int i = viewIdx; i < Constants.PLOT_SOURCES.length; i++)
        {
            if (mPlotViews[i] == null) continue;
            mPlotViews[i].setVisibility(View.GONE);
        }
    }

    private void selectButtons(boolean select)
    {
        // Selection mode shows the select-all, select-none and default buttons and hides the size
        // and toggle buttons.
        if (select)
        {
            mSelectAllButton.setVisibility(View.VISIBLE);
            mSelectNoneButton.setVisibility(View.VISIBLE);
            mSelectDefaultButton.setVisibility(View.VISIBLE);
            mLinkPlotsButton.setVisibility(View.VISIBLE);

            mGraphSizeButton.setVisibility(View.GONE);
            mShowAsBinsButton.setVisibility(View.GONE);
            mDragAndZoomButton.setVisibility(View.GONE);
            mCumulativeButton.setVisibility(View.GONE);
            mLinkPlotsButton.setVisibility(View.GONE);
        }
        else
        {
            mSelectAllButton.setVisibility(View.GONE);
            mSelectNoneButton.setVisibility(View.GONE);
            mSelectDefaultButton.setVisibility(View.GONE);
            mGraphSizeButton.setVisibility(View.VISIBLE);
            // Outside selection mode, the toggle buttons appear only in expert mode, with
            // backgrounds showing the stored state.
            if (Settings.isExpertMode)
            {
                mLinkPlotsButton.setVisibility(View.VISIBLE);
                mShowAsBinsButton.setVisibility(View.VISIBLE);
                mShowAsBinsButton.setBackgroundResource(Settings.sShowBins ? R.drawable.ic_standard_button_down : R.drawable.ic_standard_button);
                mDragAndZoomButton.setVisibility(View.VISIBLE);
                mDragAndZoomButton.setBackgroundResource(Settings.sDragAndZoom ? R.drawable.ic_standard_button_down : R.drawable.ic_standard_button);
                mCumulativeButton.setVisibility(View.VISIBLE);
                mCumulativeButton.setBackgroundResource(Settings.sCummulative ? R.drawable.ic_standard_button_down : R.drawable.ic_standard_button);
                mLinkPlotsButton.setVisibility(View.VISIBLE);
                mLinkPlotsButton.setBackgroundResource(Settings.sLinkPlots ? R.drawable.ic_standard_button_down : R.drawable.ic_standard_button);
            }
        }
    }

    public StringBuilder[] getGeneralStats(AsyncTaskEx<Context, Integer, String> task)
    {
        CardDatabase.getTodayAsDay();
        // Runs on the worker thread. The published progress values advance the task's dialog
        // between the count queries.
        int nTotal = mNode.getnTotal(mSelectionMode, mLookExact, mFilterText);
        task.doPublishProgress(5);
        // With no cards, the huge denominator makes every percentage print as 0 % instead of
        // dividing by zero.
        int nTotal0 = nTotal > 0 ? nTotal : 1000000000;
        int nActive, nActiveTotal;
        if (Settings.notExpertMode)
            nActive = mNode.getnToRelease(mSelectionMode, mLookExact, mFilterText);
        else
            nActive = mNode.getnCommitted(mSelectionMode, mLookExact, mFilterText);
        int nInactive;
        nInactive = mNode.getnSuspendedSaveAndSlow(mSelectionMode, mLookExact, mFilterText);
        // The line labelled Inactive shows the rest after active and suspended cards. For example,
        // 100 cards with 30 active and 10 suspended give 60 (60 %).
        nActiveTotal = nTotal - nActive - nInactive;
        task.doPublishProgress(2);
        int nToStudy = mNode.getnToStudy(mSelectionMode, mLookExact, mFilterText);
        task.doPublishProgress(3);
        int nToReview = mNode.getnToReview(mSelectionMode, mLookExact, mFilterText);
        task.doPublishProgress(5);
        int nNodes, nSubNodes;
        // Node counts use the whole subtree for a plain node view, and the selected nodes
        // otherwise.
        if (mSelectionMode == 0 && mFilterText.equals(""))
        {
            nNodes = mNode.getnNodes();
            nSubNodes = mNode.getnSubNodes();
        }
        else
        {
            nNodes = mNode.getnNodesSelected();
            nSubNodes = mNode.getnSelectedSubNodes();
        }
        StringBuilder dispLeft = new StringBuilder();
        StringBuilder dispRight = new StringBuilder();
        if (mSearchText.isEmpty())
        {
            dispLeft.append("Stacks:\n");
            dispRight.append(String.format("%d", nNodes));
            dispRight.append("\n");
        }
        // SubStacks appears only when the subtree count exceeds the node count.
        int nFolders = nSubNodes - nNodes;
        if (nFolders > 0)
        {
            dispLeft.append("SubStacks:\n");
            dispRight.append(String.format("%d", nFolders));
            dispRight.append("\n");
        }
        dispLeft.append("Cards:\nActive:\nInactive:\n");
        dispRight.append(String.format("%d", nTotal));
        dispRight.append("\n");
        dispRight.append(String.format("%d (%.0f %%)", nActive, ((double) nActive) * 100.0 / (double) nTotal0));
        dispRight.append("\n");
        dispRight.append(String.format("%d (%.0f %%)", nActiveTotal, ((double) nActiveTotal) * 100.0 / (double) nTotal0));
        dispRight.append("\n");
        // Suspended is listed in expert mode or when such cards exist.
        if (Settings.isExpertMode || nInactive > 0)
        {
            dispLeft.append("Suspended:\n");
            dispRight.append(String.format("%d (%.0f %%)", nInactive, ((double) nInactive) * 100.0 / (double) nTotal0));
            dispRight.append("\n");
        }
        int gradeM2 = mNode.getDifficulty(mSelectionMode, mLookExact, mFilterText);
        if (Settings.isExpertMode)
        {
            dispLeft.append("Difficulty:\n");
            if (gradeM2 > 0)
            {
                dispRight.append(String.format("%d %%", gradeM2));
                dispRight.append("\n");
            }
            else
                dispRight.append("NA\n");
            // Mature retention is shown only for shallow nodes: levels below 3 for a plain node,
            // or below 2 for other modes.
            if ((mSelectionMode == 0 && mNode.getNodeLevel() < 3) ||
                    mNode.getNodeLevel() < 2)
            {
                dispLeft.append("Mature Retention:\n");
                int[] grades = mNode.getSumHists(Constants.MATURE_GRADES_IDX, mSelectionMode);
                if (grades != null)
                {
                    // The first three grades count as passed. For example, grades 400, 50, 30 and
                    // 40 give 480 passed of 520, so 480 * 100 / 520 shows 92 %. Below 501 answers,
                    // "not enough data" is shown instead.
                    int allPassed = grades[0] + grades[1] + grades[2];
                    int allGrades = allPassed + grades[3];
                    if (allGrades > 500)
                        dispRight.append(String.format("%d %%", allPassed * 100 / allGrades));
                    else
                        dispRight.append("not enough data");
                    dispRight.append("\n");
                }
                else
                {
                    dispRight.append("invalid data");
                    dispRight.append("\n");
                }
            }
        }
        dispLeft.append("To Review today:\n");
        // Learning models above 0 show review and study counts separately; otherwise one total is
        // shown.
        if (Settings.sLearningModel > 0)
        {
            dispRight.append(String.format("%d", nToReview));
            dispRight.append("\n");
            dispLeft.append("In Study Heap:\n");
            dispRight.append(String.format("%d", nToStudy));
            dispRight.append("\n");
        }
        else
        {
            dispRight.append(String.format("%d", nToReview + nToStudy));
            dispRight.append("\n");
        }
        // The days-in-use line appears only for the whole tree in plain mode.
        if (mNode == mTopNode && mSelectionMode == 0)
        {
            dispLeft.append("Memorion in use:\n");
            dispRight.append(String.format("%d days", Settings.getUniqueDaysUsed()));
            dispRight.append("\n");
        }
        return new StringBuilder[]{dispLeft, dispRight};
    }

    public void setProgressTextId()
    {
        // Picks the progress message: filter first, then selection (mode 2 or higher), then top
        // node versus sub node.
        if (mFilterText.equals(""))
            if (mSelectionMode >= 2)
                mProgressTextId = R.string.progress_calculate_selection_stats;
            else
                if (mNode == mTopNode)
                    mProgressTextId = R.string.progress_calculate_stats;
                else
                    mProgressTextId = R.string.progress_calculate_node_stats;
        else
            mProgressTextId = R.string.progress_calculate_filter_stats;
    }

    /**
     * Background task for command 201. It outlives a rotation through detach and attach, and
     * reports to whichever activity instance it is attached to.
     */
    class RotationAwareTask extends AsyncTaskEx<Context, Integer, String>
    {
        RotationAwareTask(Activity activity, int commandCode, int progressTextId, boolean useProgressDialog)
        {
            super(activity, null, commandCode, progressTextId, useProgressDialog, true, true);
        }

        public void start(Context context)
        {
            // The thread-pool executor lets this task run in parallel with other AsyncTasks
            // instead of waiting in the default serial queue.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mProgressDialog.setTitle("Calculating Statistics");
        }

        @Override
        protected String doInBackground(Context... params)
        {
            long startMillis = SystemClock.elapsedRealtime();
            Tools.logProg("_StatPage.execute, CC: " + comCode + ", CS: " + mComStage);
            // Clears the shared result fields, so messages shown after the run come only from this
            // run.
            CardTopNode.sTransactionResult = "";
            CardTopNode.sTransactionCharSeqResult = "";
            CardTopNode.sExceptionHappened = false;
            switch (comCode)
            {
                case 201:
                    // Statistics for the whole tree are recomputed on every start, since nothing
                    // marks the hists stale when cards are answered. This happens only for levels
                    // up to 3, the levels that have plots.
                    if (mNode.getNodeLevel() <= 3)
                        mTopNode.calcAllStats(mFilterText, this);
                    // getGeneralStats runs here, off the main thread, and its result is handed to
                    // onPostExecute through mDisp.
                    mDisp = getGeneralStats(this); // calc general stats
                    if (mProgressTextId != 0)
                        gaTimingEvent("StatPage:Task", _StatPage.this.mContext.getString(mProgressTextId), SystemClock.elapsedRealtime()-startMillis);
                    break;
            }
            // Timing text is added only when timings are enabled.
            _StatPage.this.mResultText = "";
            if (Settings.sShowTimings)
            {
                long elapsedTime = SystemClock.elapsedRealtime() - startMillis;
                _StatPage.this.mResultText = String.format("\nDuration %d ms", elapsedTime);
            }
            return "Done";
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            Tools.handlePostExecuteMessages(_StatPage.this.mContext, _StatPage.this.mResultText, 0, Gravity.BOTTOM);
            Tools.logProg("_StatPage.onPostExecute, CC: " + comCode + ", CS: " + mComStage);
            // onPostExecute runs on the main thread, so the summary texts and graphs can be
            // updated here.
            Settings.sAsyncRunning = false;
            switch (comCode)
            {
                case 201:
                {
                    mStatLeft.setText(mDisp[0]);
                    mStatRight.setText(mDisp[1]);
                    // The graphs are built only after the statistics are recalculated, so they
                    // read fresh histograms.
                    plotData();
                    break;
                }
            }
        }
    }

    private boolean mAccentToggle = false;
    /**
     * Blinks the back icon during tour step 2: 1200 ms and 200 ms phases alternate. It stops
     * rescheduling once the step changes.
     */
    private Runnable mUpdateTimeTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (Settings.isStarterMode && Settings.sTourStepBM == 2)
            {
                mTitleImage.setImageResource(mAccentToggle ? R.drawable.ic_further_here : R.drawable.ic_button_empty);
                mTitleImage.setBackgroundResource(R.drawable.icon_titlebar_back);
            }
            mAccentToggle = !mAccentToggle;
            if (Settings.sTourStepBM == 2)
                mHandler.postDelayed(this, mAccentToggle ? 1200L : 200L);
        }
    };

    private long mTimeResumed = 0L;

    /** Recursively clean up ImageView-containing objects for GC */
    private void unbindDrawables(View view)
    {
        if (view.getBackground() != null)
        {
            // Drops the drawable's callback, which refers back to the view, so the view can be
            // freed.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    private ViewGroup mOneColumnGroup = null;
    private ViewGroup mTwoColumnsGroup = null;

    /**
     * Shows the plot container for the given size, inflating each stub only once and hiding the
     * other one. It then re-collects the 29 plot views and tags each with its slot index for
     * onTouch.
     */
    private void showPlotsGroup (int size)
    {
        // narrow and compact graphs use the layout with more columns
        boolean singleLayout = size != 3 && size != 2;
        int columns = 1;
        int oneColumnId = R.id.stat_one_column_stub;
        int twoColumnId = R.id.stat_two_columns_stub;
        // Landscape tablets and large tablets get one more column. For example, size 2 on a
        // landscape tablet uses the three-column stub with columns set to 3, while size 0 on a
        // phone uses one column.
        if (Tools.sIsTablet && !Tools.sIsPortrait || Tools.sIsLargeTablet)
        {
            columns++;
            oneColumnId = R.id.stat_two_columns_stub;
            twoColumnId = R.id.stat_three_columns_stub;
        }
        ViewGroup group;
        ViewGroup removeGroup;
        if (singleLayout)
        {
            if (mOneColumnGroup == null) mOneColumnGroup = (ViewGroup) ((ViewStub) findViewById(oneColumnId)).inflate();
            group = mOneColumnGroup;
            removeGroup = mTwoColumnsGroup;
        }
        else
        {
            if (mTwoColumnsGroup == null) mTwoColumnsGroup = (ViewGroup) ((ViewStub) findViewById(twoColumnId)).inflate();
            group = mTwoColumnsGroup;
            removeGroup = mOneColumnGroup;
            columns++;
        }
        group.setVisibility(View.VISIBLE);
        if (removeGroup != null) removeGroup.setVisibility(View.GONE);
        mPlotViews = new ImageView[Constants.PLOT_SOURCES.length];
        mPlotViews[0] = group.findViewById(R.id.plot_1_view);
        mPlotViews[1] = group.findViewById(R.id.plot_2_view);
        mPlotViews[2] = group.findViewById(R.id.plot_3_view);
        mPlotViews[3] = group.findViewById(R.id.plot_4_view);
        mPlotViews[4] = group.findViewById(R.id.plot_5_view);
        mPlotViews[5] = group.findViewById(R.id.plot_6_view);
        mPlotViews[6] = group.findViewById(R.id.plot_7_view);
        mPlotViews[7] = group.findViewById(R.id.plot_8_view);
        mPlotViews[8] = group.findViewById(R.id.plot_9_view);
        mPlotViews[9] = group.findViewById(R.id.plot_10_view);
        mPlotViews[10] = group.findViewById(R.id.plot_11_view);
        mPlotViews[11] = group.findViewById(R.id.plot_12_view);
        mPlotViews[12] = group.findViewById(R.id.plot_13_view);
        mPlotViews[13] = group.findViewById(R.id.plot_14_view);
        mPlotViews[14] = group.findViewById(R.id.plot_15_view);
        mPlotViews[15] = group.findViewById(R.id.plot_16_view);
        mPlotViews[16] = group.findViewById(R.id.plot_17_view);
        mPlotViews[17] = group.findViewById(R.id.plot_18_view);
        mPlotViews[18] = group.findViewById(R.id.plot_19_view);
        mPlotViews[19] = group.findViewById(R.id.plot_20_view);
        mPlotViews[20] = group.findViewById(R.id.plot_21_view);
        mPlotViews[21] = group.findViewById(R.id.plot_22_view);
        mPlotViews[22] = group.findViewById(R.id.plot_23_view);
        mPlotViews[23] = group.findViewById(R.id.plot_24_view);
        mPlotViews[24] = group.findViewById(R.id.plot_25_view);
        mPlotViews[25] = group.findViewById(R.id.plot_26_view);
        mPlotViews[26] = group.findViewById(R.id.plot_27_view);
        mPlotViews[27] = group.findViewById(R.id.plot_28_view);
        mPlotViews[28] = group.findViewById(R.id.plot_29_view);
        // The tag is the view slot that setGraphVisibility maps to a graph index; views missing
        // from a layout stay null and are skipped.
        for (int i = 0; i < mPlotViews.length; i++)
            if (mPlotViews[i] != null)
            {
                mPlotViews[i].setTag(i);
                mPlotViews[i].setOnTouchListener(this);
            }
        // Graphs find their target views through this shared array, so it must be replaced
        // whenever the layout changes.
        GraphBase.sImageViews = mPlotViews;
        GraphBase.setGraphSize(mContext, size, columns);
        String sizeName = "";
        // Only sizes 0 to 3 have a name; any other value leaves the button label empty after the
        // colon.
        switch (size)
        {
            case 0:
                sizeName = "Normal"; break;
            case 1:
                sizeName = "Tall"; break;
            case 2:
                sizeName = "Narrow"; break;
            case 3:
                sizeName = "Compact"; break;
        }
        mGraphSizeButton.setText(getString(R.string.graphs_button) + ": " + sizeName);
    }
}
