/*
 * Lets the user choose which card fields a list shows in its two main and two extra columns, and
 * how the list is ordered, then hands that choice back to the calling page. onCreate reads the
 * starting sort config and order-by clause from the intent or from the selected node. initIndices
 * parses them into per-column indices into the string tables filled by Tools, and initButtons
 * mirrors those indices on the buttons and on a preview row. The selection dialogs change the
 * indices, and doDoneButton turns them back into a sortConfig string and an SQL ORDER BY clause,
 * returned as RESULT_OK extras. The shuffle button first runs RotationAwareTask to randomise the
 * cards and lets that task close the page, while a context-help mode makes clicks show help
 * instead of acting.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class PDataAndSortPage extends MemoActivity implements View.OnClickListener,
        View.OnLongClickListener, DialogInterface.OnDismissListener
{
    private static String TAG = "PDataAndSortPage";

    /**
     * Root of the card tree, taken from _ItemListPage.sTopNode; the page closes at once if it is
     * null, and the tree is saved to the node database on every pause.
     */
    private CardTopNode mTopNode;

    // input
    private String mNodeFullName;
    /**
     * Mode 5 means a single node named by nodeFullName, whose own sort config and order-by replace
     * the intent values; any other mode works on the top node and hides the shuffle button.
     * Defaults to 5 when the extra is absent.
     */
    private int mCardListMode = 5;        // cardListMode
    private CardNode mNode;
    /**
     * Semicolon-separated headings of the form order=field, parsed by initIndices and rebuilt by
     * doDoneButton.
     */
    private String mSortConfig;
    /**
     * SQL order-by clause; its prefix decides the starting mSortType.
     */
    private String mOrderBy;

    // created
    private String mResultText;
    private CardDatabase mDatabase;

    // shared
    private int mComCode;
    private int mComStage;

    // original
    private int mNumHeadings;
    /**
     * Values of mSortType. ST_SHUFFLE doubles as an order index: an mOrderIdx entry equal to 2
     * means that column takes no part in the ORDER BY clause.
     */
    final private int ST_ORIGINAL = 0;    // select original button
    final private int ST_ORDERED = 1;    // default sort order
    final private int ST_SHUFFLE = 2;    // sort by shuffled cards list

    // buttons
    private int mSortType;
    /**
     * Four entries each: positions 0 and 1 are the main fields and 2 and 3 the extra info columns,
     * matching the positions in mFieldIdx, mOrderIdx and mPreviewText.
     */
    private Button[] mFieldButtons;
    private Button[] mOrderButtons;
    private ImageView mPreviewImage;
    private TextView[] mPreviewText;
    private ViewGroup mPreviewGroup;
    private int[] mFieldButtonIds;
    private int[] mOrderButtonIds;
    private String[] mFieldNames;
    private String[] mFieldShows;
    private String[] mExtraNames;
    private String[] mExtraShows;
    private String[] mOrderNames;
    private String[] mOrderShows;
    private String[] mOrderExplanations;
    //
    private int[] mFieldIdx;
    /**
     * Per-column index into mOrderNames and mOrderExplanations, with ST_SHUFFLE meaning unsorted;
     * mFieldIdx holds the matching index into mFieldNames for columns 0-1 and into mExtraNames for
     * columns 2-3.
     */
    private int[] mOrderIdx;
    //
    private int mProgressTextId;
    /**
     * Background shuffle task, picked up again after a configuration change through
     * getLastNonConfigurationInstance in reinitTask.
     */
    private RotationAwareTask mTask = null;
    /**
     * While true, clicks, long clicks and Back show help for the touched view instead of acting.
     */
    private boolean mEnableContextHelp = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Tools.configOrientationChange(this);
        setContentView(R.layout.data_and_sort_page);
        mContext = this;

        // The tree and the database both come from statics of _ItemListPage; without a loaded tree
        // there is nothing to edit, so the page closes.
        mTopNode = _ItemListPage.sTopNode;
        if (mTopNode == null) {
            finish();
            return;
        }

        Intent intent = getIntent();
        mNodeFullName = intent.getStringExtra("nodeFullName");
        mCardListMode = intent.getIntExtra("cardListMode", 5);
        mSortConfig = intent.getStringExtra("sortConfig");
        mOrderBy = intent.getStringExtra("orderBy");
        String reason = intent.getStringExtra("reason");

        // disable34 turns off the buttons of the two extra columns in initButtons.
        boolean disable34 = intent.getBooleanExtra("disable34", false);
        mDatabase = _ItemListPage.sDatabase;

        if (mCardListMode != 5) {
            mNode = mTopNode;
            findViewById(R.id.shuffle_button).setVisibility(View.INVISIBLE);
        } else {
            // The node path is split on '/' keeping empty segments; a missing name or an unknown
            // path throws, and the page closes without setting a result.
            try {
                mNode = mTopNode.getNode(mNodeFullName.split("/", -1));
                mSortConfig = mNode.getSortConfig();
                mOrderBy = mNode.getOrderBy();
            } catch (Exception e) {
                finish();
                return;
            }
            findViewById(R.id.original_button).setVisibility(View.VISIBLE);
        }

        LinearLayout doneButtonLayout = (LinearLayout) findViewById(R.id.bottom_group);
        Tools.revertOrderIfNeeded(doneButtonLayout);
        doneButtonLayout.findViewById(R.id.shuffle_button).setOnClickListener(this);
        doneButtonLayout.findViewById(R.id.original_button).setOnClickListener(this);
        doneButtonLayout.findViewById(R.id.done_button).setOnClickListener(this);

        // handle original order sort
        mSortType = ST_ORDERED;
        // A clause starting with DayCreated selects original order and one starting with
        // RandomList selects shuffled order; anything else is an ordinary field sort.
        if ((mOrderBy.startsWith("DayCreated")) ||
                (mOrderBy.startsWith("DayCreated")))
            mSortType = ST_ORIGINAL;
        else if (mOrderBy.startsWith("RandomList"))
            mSortType = ST_SHUFFLE;

        // initStrings fills the static name tables for this mode and node, and the page keeps
        // references to them; every index in mFieldIdx and mOrderIdx points into these arrays.
        Tools.initStrings(this, mCardListMode, mNode);
        mFieldNames = Tools.sFieldNames;
        mFieldShows = Tools.sFieldShows;
        mExtraNames = Tools.sExtraNames;
        mExtraShows = Tools.sExtraShows;
        mOrderNames = Tools.sOrderNames;
        mOrderShows = Tools.sOrderShows;
        mOrderExplanations = Tools.sOrderExplanations;

        mFieldIdx = new int[4];
        mOrderIdx = new int[4];
        // Must come after the tables are fetched, because the config parts are looked up in them
        // by name.
        initIndices();

        // After recreation the saved indices, strings and sort type replace what initIndices
        // derived, so edits made before the restart survive.
        if (savedInstanceState != null) {
            mFieldIdx = savedInstanceState.getIntArray("fieldIdx");
            mOrderIdx = savedInstanceState.getIntArray("orderIdx");
            mSortConfig = savedInstanceState.getString("sortConfig");
            mOrderBy = savedInstanceState.getString("orderBy");
            mSortType = savedInstanceState.getInt("sortType");
        }

        // Buttons are filled only once the indices are final; reinitTask then reconnects to a
        // shuffle that was still running when the page was recreated.
        initButtons(disable34);
        reinitTask();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        setEnableContextHelp(false, false);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Persists the tree every time the page leaves the foreground, labelling the save with
        // this caller.
        mTopNode.saveToNodeDatabase("DataAndSort.onPause");
    }

    @Override
    public void onBackPressed()
    {
        // In context-help mode Back shows help about itself and stays on the page; otherwise the
        // launching intent is returned as RESULT_CANCELED.
        if (mEnableContextHelp)
            Alerts.showContextHelp(this, this, R.string.data_and_sort_back_button_help);
        else {
            setResult(Activity.RESULT_CANCELED, getIntent());
            super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the column indices, both strings and the sort type so that onCreate can restore
        // them.
        outState.putIntArray("fieldIdx", mFieldIdx);
        outState.putIntArray("orderIdx", mOrderIdx);
        outState.putString("sortConfig", mSortConfig);
        outState.putString("orderBy", mOrderBy);
        outState.putInt("sortType", mSortType);
        super.onSaveInstanceState(outState);
    }

    public void onClick(View view)
    {
        // Context-help mode swallows every click and shows help for the touched view.
        if (mEnableContextHelp) {
            showContextHelp(view);
            return;
        }

        int buttonId = view.getId();
        switch (buttonId) {
            case R.id.shuffle_button:
                // Shuffle marks every column as unsorted and starts the randomising task with
                // command 9; doDoneButton(false) then stores the RandomList result without closing
                // the page.
                mOrderIdx[0] = ST_SHUFFLE;
                mOrderIdx[1] = ST_SHUFFLE;
                mOrderIdx[2] = ST_SHUFFLE;
                mOrderIdx[3] = ST_SHUFFLE;

                mComCode = 9;
                mSortType = ST_SHUFFLE;
                executeCommandInBackground();
                // the background task finishes the page when done
                doDoneButton(false);
                break;
            case R.id.original_button:
                // Original order also marks every column as unsorted; doDoneButton then returns
                // DayCreated and _id ascending and closes the page.
                mOrderIdx[0] = ST_SHUFFLE;
                mOrderIdx[1] = ST_SHUFFLE;
                mOrderIdx[2] = ST_SHUFFLE;
                mOrderIdx[3] = ST_SHUFFLE;

                mSortType = ST_ORIGINAL;
                doDoneButton(true);
                break;
            case R.id.done_button:
                doDoneButton(true);
                break;
            case R.id.field1_button:
                // Fields 1 and 2 choose from the main field list with icons, fields 3 and 4 from
                // the extra info list.
                genSelFieldDialog(0, "Select 1st field to display");
                break;
            case R.id.field2_button:
                genSelFieldDialog(1, "Select 2nd field to display");
                break;
            case R.id.field3_button:
                genSelExtraDialog(2, "Select 1st right info to display");
                break;
            case R.id.field4_button:
                genSelExtraDialog(3, "Select 2nd right info to display");
                break;
            case R.id.order1_button:
                // Each order button edits one column; genSelOrderDialog resets the others when a
                // choice is made.
                genSelOrderDialog(0);
                break;
            case R.id.order2_button:
                genSelOrderDialog(1);
                break;
            case R.id.order3_button:
                genSelOrderDialog(2);
                break;
            case R.id.order4_button:
                genSelOrderDialog(3);
                break;
            case R.id.help_button:
                setEnableContextHelp(true, true);
                break;
        }
    }

    @Override
    public boolean onLongClick(View view)   // context help
    {
        // In initButtons the help button is the only view given this listener. There a long click
        // enters context-help mode and shows the page help; in help mode it shows help for the
        // view, and any other view gets a placeholder alert.
        Tools.logProg(TAG + ".onLongClick", this, view);

        if (mEnableContextHelp) {
            showContextHelp(view);
            return true;
        } else if (view.getId() != R.id.help_button) {
            Alerts.oneButton(this, "Under construction", "To bad...");
        } else {
            setEnableContextHelp(true, false);
            Alerts.showContextHelp(mContext, this, R.string.data_and_sort_page_help);
        }
        return true;
    }

    private void showContextHelp(View view)
    {
        // Maps the touched view to its help text. A click on help itself leaves the mode, views
        // without an entry get a generic warning, and Alerts.sHelpCaption is then reported through
        // gaHelpEvent for every case.
        switch (view.getId()) {
            case R.id.help_button:      // leave context help mode
                setEnableContextHelp(false, true);
                break;
            case R.id.shuffle_button:
                Alerts.showContextHelp(this, this, R.string.shuffle_button_help);
                break;
            case R.id.original_button:
                Alerts.showContextHelp(this, this, R.string.original_button_help);
                break;
            case R.id.done_button:
                Alerts.showContextHelp(this, this, R.string.done_button_help);
                break;
            case R.id.field1_button:
            case R.id.field2_button:
            case R.id.field3_button:
            case R.id.field4_button:
                Alerts.showContextHelp(this, this, R.string.field_button_help);
                break;
            case R.id.order1_button:
            case R.id.order2_button:
            case R.id.order3_button:
            case R.id.order4_button:
                Alerts.showContextHelp(this, this, R.string.order_button_help);
                break;
            default:
                Alerts.oneButton(this, R.string.warning_not_help_available, R.string.in_the_future_button);
                break;
        }
        gaHelpEvent("ctxHelp", Alerts.sHelpCaption);
    }

    private void setEnableContextHelp(boolean enabled, boolean isDismiss)
    {
        // Code 134 tells onDismiss that dialogs now closing belong to context help, so a Negative
        // button press there can end the mode; a shuffle click replaces it with 9.
        mComCode = 134;
        mEnableContextHelp = enabled;
        Alerts.sShowMore = false;

        Alerts.setEnableContextHelp(enabled, isDismiss, this, (ViewGroup) findViewById(R.id.page),
                null, mContext.getResources().getColor(R.color.dlg_background));
    }

    private void doDoneButton(boolean finish)
    {
        // Builds both result strings from the column indices. The config always holds the two main
        // columns as order=field and adds each extra column only when its name is not Undefined.
        // An Undefined extra has its order reset to unsorted, so it also drops out of the ORDER BY
        // below. E.g. field {1,3,0,2} and order {0,2,2,1}, with extra 0 Undefined, gives
        // O0=F1;O2=F3;O1=E2.
        StringBuilder sortCfgStr = new StringBuilder();
        sortCfgStr.append(mOrderNames[mOrderIdx[0]]);
        sortCfgStr.append("=");
        sortCfgStr.append(mFieldNames[mFieldIdx[0]]);
        sortCfgStr.append(";");
        sortCfgStr.append(mOrderNames[mOrderIdx[1]]);
        sortCfgStr.append("=");
        sortCfgStr.append(mFieldNames[mFieldIdx[1]]);
        if (!mExtraNames[mFieldIdx[2]].equals("Undefined")) {
            sortCfgStr.append(";");
            sortCfgStr.append(mOrderNames[mOrderIdx[2]]);
            sortCfgStr.append("=");
            sortCfgStr.append(mExtraNames[mFieldIdx[2]]);
        } else
            mOrderIdx[2] = ST_SHUFFLE;
        if (!mExtraNames[mFieldIdx[3]].equals("Undefined")) {
            sortCfgStr.append(";");
            sortCfgStr.append(mOrderNames[mOrderIdx[3]]);
            sortCfgStr.append("=");
            sortCfgStr.append(mExtraNames[mFieldIdx[3]]);
        } else
            mOrderIdx[3] = ST_SHUFFLE;


        ///////////////////
        // ORDER BY CLAUSE
        ///////////////////
        StringBuilder orderBySb = new StringBuilder();

        // Shuffle and original ignore the columns. Otherwise, in column order 0 to 3, each column
        // whose order is not ST_SHUFFLE adds its name, COLLATE NOCASE for main fields only, then
        // its order name and a comma. E.g. order {0,2,2,2} with field 1 gives F1 COLLATE NOCASE
        // O0. If every column is unsorted the clause stays empty.
        switch (mSortType) {
            case ST_SHUFFLE:
                orderBySb.append("RandomList");
                orderBySb.append(" ASC");
                break;
            case ST_ORIGINAL:
                orderBySb.append("DayCreated");
                orderBySb.append(" ASC, ");
                orderBySb.append("_id");
                orderBySb.append(" ASC");
                break;
            default:
                if (mOrderIdx[0] != ST_SHUFFLE) {
                    orderBySb.append(mFieldNames[mFieldIdx[0]]);
                    orderBySb.append(" COLLATE NOCASE");
                    orderBySb.append(" " + mOrderNames[mOrderIdx[0]]);
                    orderBySb.append(",");
                }
                if (mOrderIdx[1] != ST_SHUFFLE) {
                    orderBySb.append(mFieldNames[mFieldIdx[1]]);
                    orderBySb.append(" COLLATE NOCASE");
                    orderBySb.append(" " + mOrderNames[mOrderIdx[1]]);
                    orderBySb.append(",");
                }
                if (mOrderIdx[2] != ST_SHUFFLE) {
                    orderBySb.append(mExtraNames[mFieldIdx[2]]);
                    orderBySb.append(" " + mOrderNames[mOrderIdx[2]]);
                    orderBySb.append(",");
                }
                if (mOrderIdx[3] != ST_SHUFFLE) {
                    orderBySb.append(mExtraNames[mFieldIdx[3]]);
                    orderBySb.append(" " + mOrderNames[mOrderIdx[3]]);
                    orderBySb.append(",");
                }
                // The clause is either empty or ends in a comma, so this strips the trailing comma
                // and leaves an empty clause untouched.
                if (orderBySb.length() > 1)
                    orderBySb.setLength(orderBySb.length() - 1);
        }

        //
        // Activity result
        //
        Intent intent = getIntent();
        // The launching intent is reused as the result and carries the new sortConfig and orderBy
        // extras.
        setResult(Activity.RESULT_OK, intent);

        intent.putExtra("sortConfig", sortCfgStr.toString());
        intent.putExtra("orderBy", orderBySb.toString());
        if (finish)
            finish();
    }

    private void genSelFieldDialog(final int idx, String title)
    {
        // Offers the main field list with icon markup and preselects the column's current field. A
        // choice stores its index and shows it on both the button and the preview row; sel is
        // checked to be non-negative before it is used as an index.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setSingleChoiceItems(Tools.addIconsCurly(mContext, mFieldShows, 1),
                mFieldIdx[idx],
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int sel)
                    {
                        if (sel >= 0) {
                            mFieldIdx[idx] = sel;
                            mFieldButtons[idx].setText(Tools.addIconsCurly(mContext, mFieldShows[sel], 0));
                            mPreviewText[idx].setText(Tools.addIconsCurly(mContext, mFieldShows[sel], 0));
                            dialog.dismiss();
                        }
                    }
                });

        alert.setTitle(title);
        AlertDialog dlg = alert.create();
        dlg.show();
    }

    private void genSelExtraDialog(final int idx, String title)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // Works like the field dialog but over the plain-text extra list; the preview text is
        // hidden when the first entry is chosen and shown for any other.
        alert.setSingleChoiceItems(mExtraShows,
                mFieldIdx[idx],
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int sel)
                    {
                        if (sel >= 0) {
                            mFieldIdx[idx] = sel;
                            mFieldButtons[idx].setText(mExtraShows[sel]);
                            mPreviewText[idx].setText(mExtraShows[sel]);
                            mPreviewText[idx].setVisibility((sel > 0) ? View.VISIBLE : View.GONE);
                            dialog.dismiss();
                        }
                    }
                });

        alert.setTitle(title);
        AlertDialog dlg = alert.create();
        dlg.show();
    }

    private void genSelOrderDialog(final int idx)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setSingleChoiceItems(mOrderExplanations,
                mOrderIdx[idx],
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int sel)
                    {
                        if (sel >= 0) {
                            // Only one column can hold an order at a time: all four are reset to
                            // unsorted and their buttons relabelled before the chosen one is set.
                            for (int i = 0; i < mOrderIdx.length; i++) {
                                mOrderIdx[i] = ST_SHUFFLE;
                                mOrderButtons[i].setText(mOrderExplanations[mOrderIdx[i]]);
                            }
                            mOrderIdx[idx] = sel;

                            mOrderButtons[idx].setText(mOrderExplanations[sel]);
                            // tot becomes 1 if any column is sorted and 0 otherwise, which equals
                            // ST_ORDERED or ST_ORIGINAL. E.g. entry 0 for column 2 gives {2,0,2,2}
                            // and tot 1. Picking entry 2 leaves every column unsorted with tot 0,
                            // so the result uses original order and the original button is
                            // disabled.
                            int tot = 0;
                            for (int o : mOrderIdx)
                                tot |= (o == ST_SHUFFLE) ? 0 : 1;
                            mSortType = tot;

                            findViewById(R.id.original_button).setEnabled(tot != 0);
                            dialog.dismiss();
                        }
                    }
                });
        alert.setTitle("Set sort order");
        AlertDialog dlg = alert.create();
        dlg.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Tools.logProg(TAG + ".onActivityResult, rc: " + requestCode + "/" + resultCode);
        // Only request code 207 reaches the base class; every other result is just logged.
        if (requestCode == 207)
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void reinitTask()
    {
        // Picks up a task retained across a configuration change and binds it to this new
        // activity. A task at 100 percent or more is released; otherwise its progress dialog is
        // shown again.
        mTask = (RotationAwareTask) getLastNonConfigurationInstance();
        if (mTask != null) {
            mTask.attach(this);
            if (mTask.getProgress() >= 100) {
                mTask.detach();
                mTask = null;
            } else
                mTask.showProgressDialog();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Reacts only while mComCode marks context help, so that pressing the Negative button in a
        // help dialog ends context-help mode; dismissals after a shuffle click, which sets 9, are
        // ignored.
        if (mComCode == 134) {
            Alerts.sShowMore = false;
            if (Alerts.sButtonResult == DialogInterface.BUTTON_NEGATIVE)
                setEnableContextHelp(false, false);               // turn off in onDismiss
        }
    }

    private void executeCommandInBackground()
    {
        // Settings.sAsyncRunning stays true from here until onPostExecute clears it. The task
        // receives the current mComCode, which decides its work in doInBackground.
        setProgressTextId();
        Settings.sAsyncRunning = true;
        mTask = new RotationAwareTask(this, null, mComCode, mProgressTextId, false);
        mTask.start(mContext);
    }

    public void setProgressTextId()
    {
        // Every command uses the same please-wait text in its progress dialog.
        mProgressTextId = R.string.please_wait;
    }

    // Sort menu
    private void initIndices()
    {
        // Splitting with -1 keeps trailing empty headings. The first two headings are main fields:
        // each order=field part is looked up by name, and an unknown name maps to 0. At least two
        // headings containing '=' are needed; otherwise the exception is reported and the
        // remaining entries keep their values.
        try {
            String[] headings = mSortConfig.split(";", -1);
            mNumHeadings = headings.length;
            for (int idx = 0; idx < 2; idx++) {
                String[] part = headings[idx].split("=", -1);
                mFieldIdx[idx] = Tools.findInStrings(mFieldNames, part[1]);
                mOrderIdx[idx] = Tools.findInStrings(mOrderNames, part[0]);
                mFieldIdx[idx] = (mFieldIdx[idx] < 0) ? 0 : mFieldIdx[idx];
                mOrderIdx[idx] = (mOrderIdx[idx] < 0) ? 0 : mOrderIdx[idx];
            }
            // Headings from the last down to the third are extra columns. Because the loop runs
            // downward, mNumHeadings ends at the lowest extra position whose field index is 0, or
            // stays at the heading count if there is none.
            for (int idx = headings.length - 1; idx >= 2; idx--) {
                String[] part = headings[idx].split("=", -1);
                mFieldIdx[idx] = Tools.findInStrings(mExtraNames, part[1]);
                mOrderIdx[idx] = Tools.findInStrings(mOrderNames, part[0]);
                mFieldIdx[idx] = (mFieldIdx[idx] < 0) ? 0 : mFieldIdx[idx];
                mOrderIdx[idx] = (mOrderIdx[idx] < 0) ? 0 : mOrderIdx[idx];
                if (mFieldIdx[idx] == 0)
                    mNumHeadings = idx;
            }
            // Columns with no heading get field 0 and no order; e.g. 'A=x;B=y' has two headings,
            // so columns 2 and 3 become field 0 with order ST_SHUFFLE.
            for (int idx = headings.length; idx < 4; idx++) {
                mFieldIdx[idx] = 0;
                mOrderIdx[idx] = ST_SHUFFLE;
            }
        } catch (Exception e) {
            Tools.handleException(mContext, e, "mSortConfig: " + mSortConfig, false);
        }
    }

    private void initButtons(boolean disable34)
    {
        mFieldButtonIds = new int[]{R.id.field1_button, R.id.field2_button,
                R.id.field3_button, R.id.field4_button};
        mOrderButtonIds = new int[]{R.id.order1_button, R.id.order2_button,
                R.id.order3_button, R.id.order4_button};
        mFieldButtons = new Button[4];
        mOrderButtons = new Button[4];

        // Button ids line up with column positions 0 to 3, and the field buttons are left-aligned.
        for (int i = 0; i < 4; i++) {
            mFieldButtons[i] = (Button) findViewById(mFieldButtonIds[i]);
            mOrderButtons[i] = (Button) findViewById(mOrderButtonIds[i]);
            mFieldButtons[i].setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        TextView buttonView = (TextView) findViewById(R.id.help_button);
        buttonView.setOnLongClickListener(this);            // long click = context help

        // A ViewStub can be inflated only once, so the preview row is built here a single time,
        // and its views are cached for the selection dialogs.
        ViewStub card = (ViewStub) findViewById(R.id.preview_stub);
        mPreviewGroup = (LinearLayout) card.inflate();
        mPreviewImage = (ImageView) mPreviewGroup.findViewById(R.id.card_list_status);
        mPreviewText = new TextView[4];
        mPreviewText[0] = (TextView) mPreviewGroup.findViewById(R.id.card_list_text1);
        mPreviewText[1] = (TextView) mPreviewGroup.findViewById(R.id.card_list_text2);
        mPreviewText[2] = (TextView) mPreviewGroup.findViewById(R.id.card_list_text3);
        mPreviewText[3] = (TextView) mPreviewGroup.findViewById(R.id.card_list_text4);

        mPreviewGroup.setBackgroundResource(R.drawable.ic_black_frame);
        mPreviewImage.setImageResource(R.drawable.ic_commit_25);

        // Main columns show field names with icon markup on both the button and the preview; extra
        // columns below show plain text.
        for (int i = 0; i < 2; i++) {
            mFieldButtons[i].setText(Tools.addIconsCurly(mContext, mFieldShows[mFieldIdx[i]], 0));
            mPreviewText[i].setText(Tools.addIconsCurly(mContext, mFieldShows[mFieldIdx[i]], 0));
            mOrderButtons[i].setText(mOrderExplanations[mOrderIdx[i]]);

            mFieldButtons[i].setOnClickListener(this);
            mOrderButtons[i].setOnClickListener(this);
        }
        for (int i = 2; i < 4; i++) {
            mFieldButtons[i].setText(mExtraShows[mFieldIdx[i]]);
            mPreviewText[i].setText(mExtraShows[mFieldIdx[i]]);
            mOrderButtons[i].setText(mOrderExplanations[mOrderIdx[i]]);

            // With disable34 the extra column buttons are disabled and get no click listener.
            if (disable34) {
                mFieldButtons[i].setEnabled(false);
                mOrderButtons[i].setEnabled(false);
            } else {
                mFieldButtons[i].setOnClickListener(this);
                mOrderButtons[i].setOnClickListener(this);
            }
        }
        // Outside expert mode, an extra column whose field index is 0 has its whole row hidden. In
        // expert mode the rows stay, and the preview shows each extra text whose index is not 0.
        if (Settings.notExpertMode) {
            if (mFieldIdx[2] == 0) {
                LinearLayout ll = (LinearLayout) findViewById(R.id.row3);
                ll.setVisibility(View.GONE);
            }
            if (mFieldIdx[3] == 0) {
                LinearLayout ll = (LinearLayout) findViewById(R.id.row4);
                ll.setVisibility(View.GONE);
            }
        } else {// expert mode
            View ll = mPreviewGroup.findViewById(R.id.text34_group);
            ll.setVisibility(View.VISIBLE);
            if (mFieldIdx[2] != 0) {
                mPreviewText[2].setVisibility(View.VISIBLE);
            }
            if (mFieldIdx[3] != 0) {
                mPreviewText[3].setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Touches are never consumed here.
        return false;
    }

    /**
     * Runs the command in comCode off the UI thread; the only one handled is 9, which shuffles the
     * cards of mNode. It relies on the enclosing page's fields mNode, mContext and mResultText,
     * and finishes the page when done.
     */
    class RotationAwareTask extends AsyncTaskEx<Context, Integer, String>
    {
        RotationAwareTask(Activity parent, DialogInterface.OnCancelListener canListener,
                          int comCode, int progressTextId, boolean imageFlag)
        {
            super(parent, canListener, comCode, progressTextId, imageFlag, true, true);
        }

        public void start(Context context)
        {
            // Runs on the shared thread pool rather than the serial default executor, passing the
            // context as the single parameter.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
        }

        @Override
        protected String doInBackground(Context... context)
        {
            long tMonitor = SystemClock.elapsedRealtime();
            String timeProg = "";

            // Clears the static transaction results and the exception flag of CardTopNode before
            // the command runs.
            CardTopNode.sTransactionResult = "";
            CardTopNode.sTransactionCharSeqResult = "";
            CardTopNode.sExceptionHappened = false;
            switch (comCode) {
                case 9:     // shuffle
                    try {
                        // setRandom is called on the node's exact SQL full name, with this task
                        // passed along.
                        Card.setRandom(mNode.getSqlFullNameExact(), true, this);
                    } catch (Exception e) {
                        Tools.logProg("nodeName: " + mNodeFullName);
                        Tools.handleException(mContext, e);
                        // The failure alert is posted through mHandler rather than shown from the
                        // background thread.
                        mHandler.post(new Runnable()
                        {
                            public void run()
                            {
                                Alerts.oneButton(mContext, "Cards not shuffled.\n\n" +
                                        "Please contact developer about circumstances.");
                            }
                        });
                    }
                    break;
            }

            // With timings enabled, a 250 ms run adds the line Duration 250 ms to the result;
            // otherwise the text stays empty and no toast appears.
            if (Settings.sShowTimings) {
                timeProg += "\n" + String.format("Duration %d ms", SystemClock.elapsedRealtime() - tMonitor);
            }
            mResultText = timeProg;
            return "Done";
        }

        @Override
        protected void onPostExecute(String which)
        {
            // Clears the busy flag, shows the timing toast if there is one, and closes the page;
            // for a shuffle the result was already set by doDoneButton(false).
            super.onPostExecute(which);
            Settings.sAsyncRunning = false;
            if (!mResultText.equals("")) {
                Toast.makeText(mContext, mResultText, Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }
}
