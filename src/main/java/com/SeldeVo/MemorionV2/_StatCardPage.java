/*
 * Shows statistics for one card: a two-column table of its review attributes and, for active
 * cards, a plot of its answer history that responds to gestures. onCreate reads the card from
 * _ItemListPage's shared database at the "cardIdx" extra and sets up the title bar, plot view and
 * help text. onResume then posts updateDisplay_2, which fills the table and builds the PlotCard
 * graph. onTouch turns commands from Tools.onTouch into tap, long-tap, drag and touch-down actions
 * on that graph, and ignores touches until mGraphs exists.
 */
package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class _StatCardPage extends MemoActivity implements View.OnClickListener, android.content.DialogInterface.OnDismissListener, View.OnTouchListener
{
    final String           TAG                     = "_StatCardPage";

    private TextView mTitleView;
    private Button mNodeButton;
    private ViewGroup mTitlebar;
    private TextView mHelpText;
    private TextView mStatLeft;
    private TextView mStatRight;
    private ViewGroup mPage;

    /**
     * One title per graph; its length sizes mPlotViews, mGraphs and GraphBase.sBitmaps, and each
     * plot view's tag is its index into mGraphs.
     */
    private final String GRAPH_TITLES[] = { "AnswerHistory" };
    private GraphBase mGraphs[];
    private ImageView mPlotViews[];

    private Card mCard;
    private CardDatabase mDatabase;
    private int mCardIdx;
    private int mGraphIdx;
    /**
     * Set when a range-selection dialog is opened from a tap and written to the log on dismiss.
     */
    private int mComCode, mComStage;

    private boolean mEnableContextHelp = false;

    /**
     * Attach to view; get the data from the caller.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Tools.configOrientationChange(this);
        setContentView(R.layout.ncard_stat_page);
        mDatabase = _ItemListPage.sDatabase;
        mContext = this;
        // Without a database there is no card to show, so the page closes; finishing inside
        // onCreate skips onStart and onResume, so the delayed update that uses mTitleView and
        // mCard never runs.
        if (mDatabase == null) finish();
        else
        {
            Intent intent = getIntent();
            mCardIdx = intent.getIntExtra("cardIdx", -1);

            mCard = new Card("cardStat");
            // When the extra is absent, -1 is passed through unchanged as the card index.
            mCard.readCard(mDatabase, mCardIdx); // card data

            mPage = (ViewGroup)findViewById(R.id.page);

            ViewStub titlebarStub = (ViewStub) findViewById(R.id.titlebar_stub);
            mTitlebar = (ViewGroup) titlebarStub.inflate();
            mTitlebar.setBackgroundColor(Tools.sBarColorBg);
            mTitleView = (TextView)mTitlebar.findViewById(R.id.title_view);
            mNodeButton = (Button)mTitlebar.findViewById(R.id.node_button);
            // Weight 1 lets the title take the width left in the bar, with the node button removed
            // from layout by GONE below.
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            mTitleView.setLayoutParams(titleParams);
            mTitleView.setBackgroundResource(R.drawable.action_item_drawable);
            mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mNodeButton.setVisibility(View.GONE);
            mTitleView.setText(R.string.stat_card_page);

            mStatLeft = (TextView) findViewById(R.id.stat_left);
            mStatRight = (TextView) findViewById(R.id.stat_right);

            GraphBase.setGraphSize(mContext, 0, 1);
            // Only the first plot view is looked up by id, which fills the array while
            // GRAPH_TITLES holds its single title.
            mPlotViews = new ImageView[GRAPH_TITLES.length]; // one per graph
            int pidx = 0;
            mPlotViews[pidx] = (ImageView) findViewById(R.id.plot_1_view);
            for (int i=0; i<mPlotViews.length; i++)
            {
                // The tag is an Integer that onTouch casts back to choose the graph in mGraphs for
                // the touched view.
                mPlotViews[i].setTag(i); // the current graph index
                mPlotViews[i].setOnTouchListener(this);
            }

            mHelpText = (TextView) findViewById(R.id.help_text);
            SpannableStringBuilder help = new SpannableStringBuilder(getText(R.string.bm_plot_gestures_help));
            help = Alerts.prepareHelpTextwithLink(mContext, help);
            Alerts.mShowBlackOnWhite = false;
            // A separator and blank lines are put above the gesture help to set it apart from the
            // statistics.
            help.insert(0, "\n\n\n\n_______________________________\n\n");
            mPage.setBackgroundColor(Color.BLACK);
            mHelpText.setText(help);
            // LinkMovementMethod makes the link spans added by prepareHelpTextwithLink respond to
            // taps.
            mHelpText.setMovementMethod(LinkMovementMethod.getInstance());
        } // mDatabase
    } // onCreate

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        Tools.initToast(mContext);
        // The table and plot are rebuilt on every resume, posted to the title view's queue with a
        // 50 ms delay rather than run at once.
        int delay = 50; // msec to give onCreate a chance to settle...
        mTitleView.postDelayed(new Runnable() // will also update history plot and header
        {
            @Override
            public void run()
            {
                updateDisplay_2(0);
            }
        }, delay);
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    public void onBackPressed()
    {
        // finish is called before the key is passed on to the base class; no result is set for the
        // caller.
        finish();
        super.onBackPressed();
    }

    public void onClick(View view)
    {
        final int id = view.getId();
        switch (id)
        {
            case R.id.title_view:
                break;

            case R.id.title_image:
                finish();
                break;

            case R.id.help_button:
                // The boolean argument to the dialog is true only when Alerts.sLinkStart is not
                // null.
                CharSequence help = Alerts.prepareHelpTextWithLink(mContext, R.string.stat_card_page_help);
                Alerts.oneButton(mContext, this, Alerts.sHelpCaption,
                        help,
                        Alerts.sConfigText, (Alerts.sLinkStart != null),
                        R.drawable.ic_button_stat, getString(R.string.ok_button), null, null);
                break;

            default:
                // Any other clicked view id shows the under-construction notice; title_view has
                // its own empty case so that it does not.
                Alerts.oneButton(this, R.string.info_under_construction);
                break;

        }
    } // onClick

    @Override
    public void onDismiss(DialogInterface aDialog)
    {
        // A null dialog is treated as a confirmation by writing the positive button into the
        // shared result field.
        if (aDialog == null) Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
        Tools.logProg("PStackConfig.onDismiss, CC: " + mComCode + ", CS: " + mComStage);
    }

    /**
     * Respond to touch gestures on the graphs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        int cmd = Tools.onTouch(mContext, v, event);
        // Every command except -1 and the drag codes 16 to 19 is logged, which keeps frequent drag
        // moves out of the log.
        if (cmd != -1 && (cmd < 16 || cmd > 19)) Tools.logProg("_StatCardPage.onTouch: " + cmd, this, v);
        // mGraphs is created only by updateDisplay_2 for cards with history data, so before that,
        // or for inactive cards, touches are left unconsumed.
        if (mGraphs == null) return false; // no plot built yet
        switch(cmd)
        {
            case 0: // tap
                if (v.getTag() != null)
                {
                    mGraphIdx = (Integer)v.getTag();
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                    // The region comes from the recorded down position; 0 opens a choice of
                    // horizontal ranges, -1 is a tap inside the plot, and any other region is
                    // consumed without action.
                    int tapRegion = mGraphs[mGraphIdx].getTapRegion(mContext, Tools.sDownPosX, Tools.sDownPosY);
                    if (tapRegion == 0) // menu with choice for horizontal display range
                    {
                        if (mGraphs[mGraphIdx].specialRanges != null)
                        {
                            // Code 203 at stage 0 records which dialog is open so the dismiss
                            // handler can log it.
                            mComCode = 203;
                            mComStage = 0;
                            mGraphIdx = mGraphIdx;
                            Alerts.selectionDialog(mContext, this, R.string.title_select_horizontal_range, mGraphs[mGraphIdx].specialRanges);
                        }
                    }
                    else if (tapRegion == -1)
                    {
                        mGraphs[mGraphIdx].doTap(mContext, Tools.sDownPosX);
                        mGraphs[mGraphIdx].draw(mContext);
                    }
                }
                return true;

            case 1: // long tap
                if (v.getTag() != null)
                {
                    // Marks the long tap as handled so the following touch-up is not also treated
                    // as a plain tap.
                    Tools.sLongTapProcessed = true; // prevent subsequent touch-up to fall through into tap
                    int graphIdx = (Integer) v.getTag();
                    // Each long tap flips the graph's long-tap mode, then applies a tap at the
                    // current finger position and redraws.
                    mGraphs[graphIdx].inOnLongTapMode = !mGraphs[graphIdx].inOnLongTapMode; // toggle item
                    mGraphs[graphIdx].doTap(mContext, Tools.sCurrPosX);
                    mGraphs[graphIdx].draw(mContext);
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                return true;

            case 18: // keep the parent from taking over the gesture, then shift as for a drag
                // Only command 18 claims the gesture from parent views; 16 and 19 go straight to
                // the shift below.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case 16:
            case 19: // drag or drag-end to shift view (and zoom)
                // Command 19 is handled only when GraphBase.sDragAndZoom is on; otherwise it is
                // returned unconsumed.
                if (cmd == 19 && !GraphBase.sDragAndZoom) return false;
                if (v.getTag() != null)
                {
                    int graphIdx = (Integer)v.getTag();
                    // Both the down and the current positions are passed, so the shift and zoom
                    // are measured from where the gesture began.
                    mGraphs[graphIdx].shiftAndZoom(mContext, Tools.sDownPosX, Tools.sCurrPosX, Tools.sDownPosY, Tools.sCurrPosY);
                    mGraphs[graphIdx].draw(mContext);
                }
                return true;

            case 20: // touch down
                if (v.getTag() != null)
                {
                    int graphIdx = (Integer) v.getTag();
                    mGraphs[graphIdx].touchDown(Tools.sDownPosX, Tools.sDownPosY);
                    // The parent is kept from intercepting only when the touch landed on the
                    // graph's sides and drag-and-zoom is on; otherwise a parent can still take
                    // over the gesture.
                    v.getParent().requestDisallowInterceptTouchEvent(mGraphs[graphIdx].tappedOnSides && GraphBase.sDragAndZoom);
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                return true;

            default:
                return false;
        } // switch cmd
    } // onTouch

    /**
     * Results from Android calling actions.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Tools.logProg("_StatCardPage.onActivityResult, rc: "+ requestCode + "/" + resultCode);
        switch (requestCode)
        {
            // Only request code 207 is forwarded to the base class; other results are only logged.
            case 207:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    } // onActivityResult


    /**
     * Update display of history plot (if selected) and header message.
     */
    private void updateDisplay_2(int aMonth)
    {
        final int today = CardDatabase.getTodayAsDay();
        StringBuilder attrNames = new StringBuilder(); // column 1 for card attributes
        StringBuilder attrVals = new StringBuilder(); // column 2 for card attributes
        int committed = mCard.dayCommitted;
        int scheduled = mCard.dayNextReview;
        // A dayCommitted below -1 encodes a suspended card; -3 minus the stored value recovers the
        // real day, so -1003 gives 1000, and the scheduled day is decoded the same way.
        if (mCard.dayCommitted < -1)
        {
            attrNames.append("Suspended:\n");
            // The italic tag opened here is closed after the last value, so every value of a
            // suspended card is shown in italics.
            attrVals.append("true\n<i>"); // in italics indicate suspended state
            committed = -3 - committed;
            scheduled = -3 - scheduled;
        }
        // Labels must line up one per line with the values in attrVals; the active branch appends
        // seven values and the inactive branch seven n/a lines, matching Interval through
        // Activated.
        attrNames.append("Interval:\nDifficulty:\nRecalls:\nLapses:\nNext Review:\nLast Review:\nActivated:\nCreated:\n");
        if (Settings.isExpertMode || mCard.inCramMode()) attrNames.append("In Cram Mode:\n");
        attrNames.append("Game Score:");
        final String nean = getString(R.string.na) + "\n";
        // A card counts as active only when its decoded commit day is positive; otherwise the
        // seven activity rows show the not-available text.
        if (committed > 0)
        {
            // A negative previous value means there is none, so the parenthesis shows the first
            // three characters of the not-available text instead of a number.
            if (mCard.prevInt >= 0) attrVals.append(String.format("%d days (%d)\n", mCard.currInt, mCard.prevInt));
            else attrVals.append(String.format("%d days (%s)\n", mCard.currInt, nean.substring(0, 3)));
            if (mCard.prevDiff >= 0) attrVals.append(String.format("%d %% (%d)\n", mCard.currDiff, mCard.prevDiff));
            else attrVals.append(String.format("%d %% (%s)\n", mCard.currDiff, nean.substring(0, 3)));
            // The total is checked because with no answers the float division would give NaN; 3
            // recalls and 1 lapse give "3 of 4 (75 %)" and "1 of 4 (25 %)".
            if (mCard.recalls + mCard.lapses > 0)
            {
                attrVals.append(String.format("%d of %d (%.0f %%)\n", mCard.recalls, mCard.recalls+mCard.lapses, 100f * mCard.recalls/(mCard.recalls+mCard.lapses)));
                attrVals.append(String.format("%d of %d (%.0f %%)\n", mCard.lapses, mCard.recalls+mCard.lapses, 100f * mCard.lapses/(mCard.recalls+mCard.lapses)));
            }
            else attrVals.append("0 of 0 (0 %)\n0 of 0 (0 %)\n");

            // The number in parentheses is days from today, so a review due five days ahead shows
            // (5) and a past one a negative number.
            if (scheduled > 0)
                attrVals.append(String.format("%s (%d)\n", Card.toDateString(scheduled), scheduled - today));
            else attrVals.append(nean);

            if (mCard.dayLastReview > 0)
                attrVals.append(String.format("%s (%d)\n", Card.toDateString(mCard.dayLastReview), mCard.dayLastReview - today));
            else attrVals.append(nean);

            attrVals.append(String.format("%s (%d)\n", Card.toDateString(committed), committed - today));
        }
        else
        {
            attrVals.append(nean);
            attrVals.append(nean);
            attrVals.append(nean);
            attrVals.append(nean);
            attrVals.append(nean);
            attrVals.append(nean);
            attrVals.append(nean);
        }
        attrVals.append(String.format("%s (%d)\n", Card.toDateString(mCard.dayCreated), (int) Math.floor(mCard.dayCreated - today)));

        if (Settings.isExpertMode || mCard.inCramMode())
        {
            attrVals.append(mCard.inCramMode());
            attrVals.append("\n");
        }
        attrVals.append(mCard.gameScore);
        attrVals.append("\n");
        if (mCard.dayCommitted < -1) attrVals.append("</i>"); // end italics
        mStatLeft.setText(attrNames);
        // Html.fromHtml ignores plain newlines, so each becomes <br> to keep rows aligned with the
        // labels, while the italic tags of suspended cards take effect.
        mStatRight.setText(Html.fromHtml(attrVals.toString().replace("\n", "<br>")));

        // The plot needs a commit day above 1; 0, 1 and negative decoded days leave the text
        // saying there is no data.
        if (committed > 1) // skip plot for inactive cards
        {
            // read answer history string
            String ahist = mCard.answerHist;
            // With committed 990, an empty history becomes "G/2/990" and "A/x/1000" becomes
            // "G/2/990;A/x/1000".
            if (ahist.equals("")) ahist = "G/2/" + committed; // history starts with an activation entry
            else if (!ahist.startsWith("G/")) ahist = "G/2/" + committed + ";" + ahist;

            // extract data
            String[] rawData = ahist.split(";", -1); // semicolon-separated entries of slash-separated fields
            int nech = rawData.length; // one plus number of semicola
            StringBuilder sbx = new StringBuilder();
            StringBuilder sby = new StringBuilder();
            int xIdx = 0; // plot value of the answer code
            for (int i = 0; i < nech; i++)
            {
                // Field 0 gives the answer code in its first character and field 2 the day, so
                // each kept entry needs at least three slash-separated fields.
                String[] chunks = rawData[i].split("/", -1); // chunks[0] is single char A, B, ...
                switch (chunks[0].charAt(0))
                {
                    case 'G':
                        xIdx = -1;
                        break;
                    case 'A':
                        xIdx = 3;
                        break;
                    case 'B':
                        xIdx = 2;
                        break;
                    case 'C':
                        xIdx = 1;
                        break;
                    case 'D':
                        xIdx = 0;
                        break;
                    case 'J':
                        xIdx = 1;
                        break;
                    case 'K':
                        xIdx = 3;
                        break;
                    case 'S':
                        xIdx = -2;
                        break; // scheduled, not element of answer history
                    default:
                        xIdx = -3;
                        break;
                } // switch answer code
                // G maps to -1 and answer codes to 0 to 3, so they are kept, while S at -2 and
                // unknown codes at -3 are dropped.
                if (xIdx > -2) // output all but scheduled item
                {
                    // Values are collected as tab-joined text first so the arrays below can be
                    // sized from the number of kept entries.
                    sbx.append("\t");
                    sbx.append(xIdx);
                    sby.append("\t");
                    sby.append(chunks[2]); // third field holds the day
                }
            } // for nech

            if (sbx.length() > 0)
            {
                // Each builder starts with a tab, so the first character is skipped before
                // splitting; "\t-1\t3" becomes the two items -1 and 3.
                String strx[] = sbx.substring(1).toString().split("\t"); // split after skipping lead tab
                String stry[] = sby.substring(1).toString().split("\t");

                int nrep = strx.length; // number of items
                int irep[] = new int[nrep]; // answer code values
                int yval[] = new int[nrep]; // day values relative to today
                for (int i = 0; i < irep.length; i++)
                {
                    irep[i] = Integer.parseInt(strx[i]);
                    // The day is parsed as a double and floored, so a fractional day counts toward
                    // the lower whole day; with today at 1005, days 990 and 1000 become -15 and
                    // -5.
                    yval[i] = (int) Math.floor(Double.parseDouble(stry[i]) - today); // 0 for today, +1 for tomorrow, etc.
                }

                // The graph array and GraphBase's static image-view and bitmap arrays are set
                // before PlotCard is built and drawn; once mGraphs is non-null, onTouch starts
                // handling gestures.
                mGraphs = new GraphBase[GRAPH_TITLES.length];
                GraphBase.sImageViews = mPlotViews;
                GraphBase.sBitmaps = new Bitmap[GRAPH_TITLES.length];
                mGraphs[0] = new PlotCard("Answer History", "Date", "", irep, yval, 0, -1);
                for (int i=0; i<GRAPH_TITLES.length; i++)
                {
                    mPlotViews[i].setVisibility(View.VISIBLE); // in case it was previously set inactive
                    mGraphs[i].draw(mContext);
                }
            }
            else mHelpText.setText("\n------------------------\n\nInactive cards have no data for a plot.");
        } // committed
        else mHelpText.setText("\n------------------------\n\nInactive cards have no data for a plot.");

    } // updateDisplay_2

} // class _StatCardPage
