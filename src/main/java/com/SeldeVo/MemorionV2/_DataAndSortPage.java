/*
 * Lets the user pick which two card fields and two extra data columns a card list shows, and which
 * single column sorts it, then returns the choice as a "sortConfig" string and an SQL ORDER BY
 * fragment in the result intent. onCreate parses the incoming config into the index arrays
 * mFieldIdx and mOrderIdx, which every button, dialog and preview row then reads and writes. Done
 * and Original build both strings in doDoneButton and finish. Shuffle sets the same result, then
 * runs a background task that randomizes the node's cards and finishes when it completes. While
 * context help is on, clicks show help instead of acting.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

public class _DataAndSortPage extends MemoActivity
        implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnDismissListener
{
    private static String TAG = "PDataAndSortPage";

    /**
     * ST_ORIGINAL and ST_ORDERED must stay 0 and 1, because genSelOrderDialog computes mSortType
     * as an OR of 0/1 bits and stores that number directly.
     */
    private final int ST_ORIGINAL = 0;
    private final int ST_ORDERED = 1;
    private final int ST_SHUFFLE = 2;

    /**
     * Selects behaviour elsewhere: 134 marks context-help dialogs so onDismiss reacts to them, and
     * 9 makes the background task shuffle the node's cards.
     */
    private int mComCode;
    private int mComStage;
    /**
     * Read from the intent with 5 as the default; in mode 5 the page edits a named node, and in
     * any other mode it edits the top node.
     */
    private int mCardListMode = 5;

    /**
     * Kept across a configuration change; reinitTask picks it up from
     * getLastNonConfigurationInstance.
     */
    private RotationAwareTask mTask;
    /**
     * Written on the background thread in doInBackground and read in onPostExecute, which shows a
     * toast only when it is non-empty.
     */
    private String mResultText;

    private int mProgressTextId;
    private boolean mEnableContextHelp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Tools.configOrientationChange(this);
        setContentView(R.layout.data_and_sort_page);
        mContext = this;
        // The top node is a static shared with the list page; when it is null the page closes
        // before anything dereferences it.
        mTopNode = _ItemListPage.sTopNode;
        if (mTopNode == null) {
            finish();
            return;
        }

        if (Settings.sColorDlgs)
            findViewById(R.id.page_content).setBackgroundResource(Tools.sColorDialogBgId);

        Intent intent = getIntent();
        mNodeFullName = intent.getStringExtra("nodeFullName");
        mCardListMode = intent.getIntExtra("cardListMode", 5);

        mSortConfig = intent.getStringExtra("sortConfig");
        mOrderBy = intent.getStringExtra("orderBy");

        intent.getStringExtra("reason");
        boolean extraDisabled = intent.getBooleanExtra("disable34", false);

        mDatabase = _ItemListPage.sDatabase;

        // Outside mode 5, sortConfig and orderBy come from the intent extras and shuffling is
        // hidden. In mode 5 the node's own settings replace the extras.
        if (mCardListMode != 5) {
            mNode = mTopNode;

            findViewById(R.id.shuffle_button).setVisibility(View.INVISIBLE);
        } else {
            try {
                // The -1 limit keeps empty path segments instead of dropping trailing ones. Any
                // exception here, including a null full name, closes the page.
                mNode = mTopNode.getNode(mNodeFullName.split("/", -1));

                mSortConfig = mNode.getSortConfig();
                mOrderBy = mNode.getOrderBy();
            } catch (Exception ex) {
                finish();
                return;
            }

            Button testButton = (Button)findViewById(R.id.original_button);
            testButton.setVisibility(View.VISIBLE);
        }

        LinearLayout bottomGroup = (LinearLayout)findViewById(R.id.bottom_group);
        Tools.revertOrderIfNeeded(bottomGroup);

        View view = bottomGroup.findViewById(R.id.shuffle_button);
        view.setOnClickListener(this);

        view = bottomGroup.findViewById(R.id.original_button);
        view.setOnClickListener(this);

        view = bottomGroup.findViewById(R.id.done_button);
        view.setOnClickListener(this);

        // Set Sort Type
        mSortType = ST_ORDERED;
        // The prefixes match the clauses doDoneButton writes, so a previous result fed back in
        // reselects its mode; for example "RandomList ASC" gives ST_SHUFFLE. Any other clause
        // counts as ST_ORDERED.
        if (mOrderBy.startsWith("DayCreated") || mOrderBy.startsWith("DayCreated"))
            mSortType = ST_ORIGINAL;
        else if (mOrderBy.startsWith("RandomList"))
            mSortType = ST_SHUFFLE;

        // Fills the static name and display arrays for this mode and node. It must run before they
        // are copied below and before initIndices looks names up in them.
        Tools.initStrings(this, mCardListMode, mNode);

        mFieldNames = Tools.sFieldNames;
        mFieldShows = Tools.sFieldShows;
        mExtraNames = Tools.sExtraNames;
        mExtraShows = Tools.sExtraShows;

        mOrderNames = Tools.sOrderNames;
        mOrderShows = Tools.sOrderShows;
        mOrderExplanations = Tools.sOrderExplanations;

        initIndices();

        // Restored values are applied after initIndices has parsed the config, so they replace the
        // parsed ones and unsaved edits survive a recreation.
        if (savedInstanceState != null) {
            mFieldIdx = savedInstanceState.getIntArray("fieldIdx");
            mOrderIdx = savedInstanceState.getIntArray("orderIdx");
            mSortConfig = savedInstanceState.getString("sortConfig");
            mOrderBy = savedInstanceState.getString("orderBy");
            mSortType = savedInstanceState.getInt("sortType");
        }

        // Must follow initIndices, because button and preview labels are read through the index
        // arrays.
        initButtons(extraDisabled);

        // Reconnects a shuffle task that was still running when the previous instance went away.
        reinitTask();
    }

    public void onStart() {
        super.onStart();

        // Context help is switched off every time the page becomes visible again.
        setEnableContextHelp(false, false);
    }

    public void onPause() {
        super.onPause();

        // The whole top node is saved on every pause, whatever was changed on this page.
        mTopNode.saveToNodeDatabase("DataAndSort.onPause");

        if (Settings.sAsyncRunning) {
        }
    }

    public void onBackPressed() {
        // In help mode, Back shows help for itself and does not leave the page.
        if (mEnableContextHelp) {
            Alerts.showContextHelp(this, this, R.string.data_and_sort_back_button_help);

            return;
        }
        // Cancelling returns the incoming intent without the sortConfig and orderBy extras that
        // doDoneButton would add.
        setResult(Activity.RESULT_CANCELED, getIntent());
        super.onBackPressed();
    }

    public void onSaveInstanceState(Bundle bundle) {
        // These keys are read back in onCreate when savedInstanceState is non-null.
        bundle.putIntArray("fieldIdx", mFieldIdx);
        bundle.putIntArray("orderIdx", mOrderIdx);
        bundle.putString("sortConfig", mSortConfig);
        bundle.putString("orderBy", mOrderBy);
        bundle.putInt("sortType", mSortType);

        super.onSaveInstanceState(bundle);
    }

    /**
     * Maps the tapped view to its help text. The help button instead turns help mode off, and
     * every path logs the caption held in Alerts.sHelpCaption.
     */
    private void showContextHelp(View view) {
        switch (view.getId()) {
            case R.id.done_button:
                Alerts.showContextHelp(this, this, R.string.done_button_help);
                break;

            case R.id.field1_button:
            case R.id.field2_button:
            case R.id.field3_button:
            case R.id.field4_button:
                Alerts.showContextHelp(this, this, R.string.field_button_help);
                break;

            case R.id.help_button:
                setEnableContextHelp(false, true);
                break;
            case R.id.order1_button:
            case R.id.order2_button:
            case R.id.order3_button:
            case R.id.order4_button:
                Alerts.showContextHelp(this, this, R.string.sort_order_button_help);
                break;
            case R.id.original_button:
                Alerts.showContextHelp(this, this, R.string.original_button_help);
                break;
            case R.id.shuffle_button:
                Alerts.showContextHelp(this, this, R.string.shuffle_button_help);
                break;

            default:
                Alerts.oneButton(this, R.string.warning_not_help_available, R.string.in_the_future_button);
                break;
        }
        gaHelpEvent("ctxHelp", Alerts.sHelpCaption);
    }

    /**
     * Setting mComCode to 134 makes onDismiss handle the help dialogs; when colored dialogs are
     * off, the dialog background color comes from resources.
     */
    private void setEnableContextHelp(boolean enable, boolean checkBoxState) {
        mComCode = 134;

        mEnableContextHelp = enable;
        Alerts.sShowMore = false;
        Alerts.setEnableContextHelp(enable,
                checkBoxState,
                this, (ViewGroup)findViewById(R.id.page_content),
                null,
                Settings.sColorDlgs ? Tools.sColorDialogBg : mContext.getResources().getColor(R.color.dlg_background));
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false leaves every touch to the views' normal handling.
        return false;
    }

    /**
     * The selector buttons only open a dialog and set finishAfter to false. Done and Original
     * build the result and finish. Shuffle builds the result without finishing, because its task
     * finishes the activity later.
     */
    public void onClick(View view) {
        if (mEnableContextHelp) {
            showContextHelp(view);

            return;
        }

        int id = view.getId();

        boolean alreadyFinished = false;
        boolean finishAfter = true;

        switch (id) {
            case R.id.done_button:
                alreadyFinished = true;
                break;
            case R.id.field1_button:
                finishAfter = false;
                genSelFieldDialog(0, "Select 1st field to display");
                break;
            case R.id.field2_button:
                finishAfter = false;
                genSelFieldDialog(1, "Select 2nd field to display");
                break;
            case R.id.field3_button:
                finishAfter = false;
                genSelExtraDialog(2, "Select 1st right data to display");
                break;
            case R.id.field4_button:
                finishAfter = false;
                genSelExtraDialog(3, "Select 2nd right data to display");
                break;
            case R.id.help_button:
                finishAfter = false;
                setEnableContextHelp(true, true);
                break;
            case R.id.order1_button:
                finishAfter = false;
                genSelOrderDialog(0);
                break;
            case R.id.order2_button:
                finishAfter = false;
                genSelOrderDialog(1);
                break;
            case R.id.order3_button:
                finishAfter = false;
                genSelOrderDialog(2);
                break;
            case R.id.order4_button:
                finishAfter = false;
                genSelOrderDialog(3);
                break;
            case R.id.original_button:
                // Order index 2 excludes a column from ORDER BY, so all four set to 2 plus
                // ST_ORIGINAL makes doDoneButton write the creation-day clause.
                mOrderIdx[0] = 2;
                mOrderIdx[1] = 2;
                mOrderIdx[2] = 2;
                mOrderIdx[3] = 2;
                mSortType = ST_ORIGINAL;

                alreadyFinished = true;

                break;
            case R.id.shuffle_button:
                mOrderIdx[0] = 2;
                mOrderIdx[1] = 2;
                mOrderIdx[2] = 2;
                mOrderIdx[3] = 2;

                // The command code must be set before executeCommandInBackground, which passes it
                // to the task.
                mComCode = 9;
                mSortType = ST_SHUFFLE;
                // The task starts before doDoneButton runs at the end of onClick. Both run on the
                // UI thread, so the result is already set when onPostExecute calls finish.
                executeCommandInBackground();

                break;
            default:
                return;
        }
        if (finishAfter)
            doDoneButton(alreadyFinished);
    }

    @Override
    public boolean onLongClick(View view) {
        Tools.logProg(TAG + ".onLongClick" , this, view);

        if (mEnableContextHelp) {
            showContextHelp(view);

            return true;
        }

        // A long press on any control other than help only reports that it is under construction.
        if (view.getId() != R.id.help_button)
            Alerts.oneButton(this, R.string.info_under_construction);
        else {
            setEnableContextHelp(true, false);
            Alerts.showContextHelp(mContext, this, R.string.data_and_sort_page_help);
        }

        // Returning true consumes the long press, so Android does not also deliver a click
        // afterwards.
        return true;
    }

    /**
     * Writes sortConfig as "order=field" pairs joined by ";". The two base pairs are always
     * written. An extra pair is written only when its column is not "Undefined"; otherwise its
     * order is reset to 2 so ORDER BY skips it too.
     */
    private void doDoneButton(boolean alreadyFinished) {
        StringBuilder newConfig = new StringBuilder();
        newConfig.append(mOrderNames[mOrderIdx[0]]);
        newConfig.append("=");
        newConfig.append(mFieldNames[mFieldIdx[0]]);
        newConfig.append(";");
        newConfig.append(mOrderNames[mOrderIdx[1]]);
        newConfig.append("=");
        newConfig.append(mFieldNames[mFieldIdx[1]]);
        if (!mExtraNames[mFieldIdx[2]].equals("Undefined")) {
            newConfig.append(";");
            newConfig.append(mOrderNames[mOrderIdx[2]]);
            newConfig.append("=");
            newConfig.append(mExtraNames[mFieldIdx[2]]);
        } else
            mOrderIdx[2] = 2;
        if (!mExtraNames[mFieldIdx[3]].equals("Undefined")) {
            newConfig.append(";");
            newConfig.append(mOrderNames[mOrderIdx[3]]);
            newConfig.append("=");
            newConfig.append(mExtraNames[mFieldIdx[3]]);
        } else
            mOrderIdx[3] = 2;

        StringBuilder orderBy = new StringBuilder();
        // The default label sits before ST_SHUFFLE, but Java matches case labels by value, so
        // default only handles ST_ORDERED and unknown values.
        switch (mSortType) {
            case ST_ORIGINAL:
                orderBy.append("DayCreated ASC, _id ASC");
                break;
            default:
                // Example: mOrderIdx {2,0,2,2} with field slot 1 named F gives "F COLLATE NOCASE "
                // plus mOrderNames[0], and the trailing comma is then removed. Extra columns get
                // no COLLATE NOCASE.
                if (mOrderIdx[0] != 2) {
                    orderBy.append(mFieldNames[mFieldIdx[0]]);
                    orderBy.append(" COLLATE NOCASE ");
                    orderBy.append(mOrderNames[mOrderIdx[0]]);
                    orderBy.append(",");
                }
                if (mOrderIdx[1] != 2) {
                    orderBy.append(mFieldNames[mFieldIdx[1]]);
                    orderBy.append(" COLLATE NOCASE ");
                    orderBy.append(mOrderNames[mOrderIdx[1]]);
                    orderBy.append(",");
                }
                if (mOrderIdx[2] != 2) {
                    orderBy.append(mExtraNames[mFieldIdx[2]]);
                    orderBy.append(" ");
                    orderBy.append(mOrderNames[mOrderIdx[2]]);
                    orderBy.append(",");
                }
                if (mOrderIdx[3] != 2) {
                    orderBy.append(mExtraNames[mFieldIdx[3]]);
                    orderBy.append(" ");
                    orderBy.append(mOrderNames[mOrderIdx[3]]);
                    orderBy.append(",");
                }
                // Drops the final comma. If all four orders are 2 the builder stays empty and
                // nothing is cut.
                if (orderBy.length() > 1)
                    orderBy.setLength(orderBy.length() - 1);
                break;
            case ST_SHUFFLE:
                orderBy.append("RandomList ASC");
                break;
        }
        Intent intent = getIntent();
        setResult(Activity.RESULT_OK, intent);
        // The extras go onto the same Intent object that was just passed to setResult.
        intent.putExtra("sortConfig", newConfig.toString());
        intent.putExtra("orderBy", orderBy.toString());

        // False only on the shuffle path, where the background task's onPostExecute finishes the
        // activity instead.
        if (alreadyFinished)
            finish();
    }

    /**
     * Serves slots 0 and 1. It lists mFieldShows with icons and checks the current choice; a pick
     * updates the index, the button and the preview text, then closes the dialog.
     */
    private void genSelFieldDialog(final int idx, String title) {
        AlertDialog.Builder builder = Alerts.getAlertDialog(this);

        builder.setSingleChoiceItems(Tools.addIconsCurly(mContext, mFieldShows, 1), mFieldIdx[idx],
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which >= 0) {
                            mFieldIdx[idx] = which;
                            mFieldButtons[idx].setText(Tools.addIconsCurly(mContext, mFieldShows[which], 0));
                            mPreviewText[idx].setText(Tools.addIconsCurly(mContext, mFieldShows[which], 0));

                            dialogInterface.dismiss();
                        }
                    }
                }
                );
        builder.setTitle(title);
        AlertDialog dlg = builder.create();
        dlg.show();

        Alerts.changeDialogBg(dlg);
    }

    /**
     * Serves slots 2 and 3. The choice is read from Alerts.sTextResult when the filter dialog
     * closes and matched against mExtraShows, with the "undefined" label forced to index 0. A text
     * with no match (-1) leaves the slot unchanged.
     */
    private void genSelExtraDialog(final int idx, String title) {
        Alerts.selectFilterOperationDialog(
                mContext,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dlg) {
                        int which = Tools.findInStrings(mExtraShows, Alerts.sTextResult);
                        if (Alerts.sTextResult.equals(getString(R.string.col_undefined)))
                            which = 0;

                        if (which >= 0) {
                            mFieldIdx[idx] = which;
                            mFieldButtons[idx].setText(mExtraShows[which]);
                            mPreviewText[idx].setText(mExtraShows[which]);
                            // Index 0 means no extra column, so its preview text is hidden.
                            mPreviewText[idx].setVisibility(which <= 0 ? View.GONE : View.VISIBLE);

                            dlg.dismiss();
                        }
                    }
                },
                title,
                mExtraShows[mFieldIdx[idx]],
                false,
                R.string.filter_label_help);
    }

    /**
     * A pick first resets all four orders to 2 and then sets only the chosen slot, so at most one
     * column sorts at a time. Example: choosing 0 for slot 1 while slot 0 held 1 leaves {2,0,2,2}.
     */
    private void genSelOrderDialog(final int idx) {
        AlertDialog.Builder builder = Alerts.getAlertDialog(this);

        builder.setSingleChoiceItems(mOrderExplanations, mOrderIdx[idx],
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which >= 0) {
                            for (int ii = 0; ii < mOrderIdx.length; ii++) {
                                mOrderIdx[ii] = 2;
                                mOrderButtons[ii].setText(mOrderExplanations[mOrderIdx[ii]]);
                            }
                            mOrderIdx[idx] = which;
                            mOrderButtons[idx].setText(mOrderExplanations[which]);

                            // Any index other than 2 sets bit 1. Choosing 2 for the only sorted
                            // column therefore returns mSortType to ST_ORIGINAL and disables the
                            // Original button; any active sort enables it.
                            int sortType =0;
                            for (int i : mOrderIdx)
                                sortType |= (i != 2 ? 1 : 0);
                            mSortType = sortType;

                            ((Button)findViewById(R.id.original_button)).setEnabled(mSortType != ST_ORIGINAL);

                            dialogInterface.dismiss();
                        }

                    }
                }
        );
        builder.setTitle("Set sort order");
        AlertDialog dlg = builder.create();
        dlg.show();

        Alerts.changeDialogBg(dlg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tools.logProg(TAG + ".onActivityResult, rc: " + requestCode + "/" + resultCode);

        // Only request code 207 is passed on to the superclass; every other result is just logged.
        if (requestCode == 207)
            super.onActivityResult(requestCode, resultCode, data);
    }

    // Place in onCreate
    private void reinitTask() {
        // The task is reattached to this activity. A task at 100% progress is detached and
        // dropped; one still running shows its progress dialog again.
        mTask = (RotationAwareTask) getLastNonConfigurationInstance();

        if (mTask != null) {
            mTask.attach(this);

            if (mTask.getProgress() >= 100) {
                mTask.detach();
                mTask = null;
            } else {
                mTask.showProgressDialog();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Acts only while mComCode is 134. After Shuffle sets it to 9, dismissals are ignored. The
        // negative button turns help mode off.
        if (mComCode == 134) {
            Alerts.sShowMore = false;

            if (Alerts.sButtonResult == DialogInterface.BUTTON_NEGATIVE)
                setEnableContextHelp(false, false);
        }
    }

    private void executeCommandInBackground() {
        setProgressTextId();

        // Set before the task starts and cleared again in onPostExecute.
        Settings.sAsyncRunning = true;

        mTask = new RotationAwareTask(
                this, null,
                mComCode, mProgressTextId, false);

        mTask.start(mContext);
    }

    public void setProgressTextId() {
        mProgressTextId = R.string.please_wait;
    }

    /**
     * As an inner class, it reads mNode, mHandler and mContext of the activity that created it.
     */
    class RotationAwareTask extends AsyncTaskEx<Context, Integer, String> {
        RotationAwareTask (
                Activity activity, DialogInterface.OnCancelListener cancelListener,
                int comCode, int progressTextId, boolean keepScreenOn) {
            super(activity, cancelListener, comCode, progressTextId, keepScreenOn, true, true);
        }

        public void start(Context context) {
            // Uses the thread-pool executor and passes the context as the single parameter.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[]{context});
        }

        @Override
        protected String doInBackground(Context... contexts) {
            long start = SystemClock.elapsedRealtime();

            // Clears the shared CardTopNode result fields before any work is done.
            CardTopNode.sTransactionResult = "";
            CardTopNode.sTransactionCharSeqResult = "";
            CardTopNode.sExceptionHappened = false;

            // Only code 9 does any work; for any other code the task just produces the timing text
            // and finishes the page.
            if (comCode == 9) {
                try {
                    // Shuffles the cards under the node's SQL name and passes this task along.
                    Card.setRandom(mNode.getSqlFullNameExact(), true, this);
                } catch (Exception ex) {
                    Tools.logProg("nodeName: " + mNodeFullName);
                    Tools.handleException(mContext, mHandler, ex);

                    // Give some feedback.
                    mHandler.post
                            (
                                    new Runnable() {
                                        public void run() {
                                            Alerts.oneButton(mContext, "Cards not shuffled.\n\nPlease contact developer about circumstances.");
                                        }
                                    }
                            )
                    ;
                }
            }

            String timingInfo = "";
            // With timings off the text stays empty, and onPostExecute then shows no toast.
            if (Settings.sShowTimings)
                timingInfo += String.format("\nDuration %d ms", SystemClock.elapsedRealtime() - start);

            mResultText = timingInfo;

            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Settings.sAsyncRunning = false;

            if (!mResultText.equals(""))
                Toast.makeText(mContext, mResultText, Toast.LENGTH_SHORT).show();

            // Runs after success or failure alike; the result was already set by doDoneButton
            // before the task started.
            finish();
        }
    }

    // Additional Fields
    private CardTopNode mTopNode;
    private CardNode mNode;
    private String mNodeFullName;

    /**
     * Slots 0 and 1 index mFieldNames and mFieldShows; slots 2 and 3 index mExtraNames and
     * mExtraShows, where index 0 means no extra column.
     */
    private int[] mFieldIdx = new int[4]; // Mapping to mFieldShows
    /**
     * Indexes mOrderNames and mOrderExplanations; the value 2 keeps that column out of ORDER BY.
     */
    private int[] mOrderIdx = new int[4]; // Mapping to mOrderShows

    private String[] mFieldNames;
    private String[] mFieldShows;
    private String[] mExtraNames;
    private String[] mExtraShows;

    private String[] mOrderNames;
    private String[] mOrderShows;
    private String[] mOrderExplanations;
    private CardDatabase mDatabase;

    private String mSortConfig;
    private String mOrderBy;

    private int mSortType;
    /**
     * Set by initIndices to the heading count, lowered to the lowest extra slot whose field
     * resolves to index 0.
     */
    private int mNumHeadings;

    private int[] mFieldButtonIds = new int[4];
    private int[] mOrderButtonIds = new int[4];

    private Button[] mFieldButtons = new Button[4];
    private Button[] mOrderButtons = new Button[4];

    private ViewGroup mPreviewGroup;
    private ImageView mPreviewImage;

    private TextView[] mPreviewText = new TextView[4];

    /**
     * Created as a field while the activity is built, so posted runnables run on the thread that
     * built the activity.
     */
    final Handler mHandler = new Handler();

    /**
     * Example: "a=X;b=Y;c=Z" looks up X and Y in mFieldNames and Z in mExtraNames, and a, b and c
     * in mOrderNames. Slot 3 then gets field 0 and order 2, and names not found fall back to index
     * 0. Fewer than two headings, or a heading without "=", throws; the exception is reported and
     * later slots keep their values.
     */
    private void initIndices()
    {
        String kp = "";
        String vp = "";
        try {
            String[] headings = mSortConfig.split(";", -1);
            mNumHeadings = headings.length;

            for (int ii = 0; ii < 2; ii++) {
                String[] fields = headings[ii].split("=", -1);
                kp = fields[0];
                vp = fields[1];

                mFieldIdx[ii] = Tools.findInStrings(mFieldNames, vp);
                mOrderIdx[ii] = Tools.findInStrings(mOrderNames, kp);
                mFieldIdx[ii] = (mFieldIdx[ii] >= 0) ? mFieldIdx[ii] : 0;
                mOrderIdx[ii] = (mOrderIdx[ii] >= 0) ? mOrderIdx[ii] : 0;
            }

            // Scans from the last heading down, so mNumHeadings ends at the lowest extra slot
            // whose field resolves to 0.
            for (int ee = headings.length - 1; ee >= 2; ee--) {
                String[] fields = headings[ee].split("=", -1);
                kp = fields[0];
                vp = fields[1];

                mFieldIdx[ee] = Tools.findInStrings(mExtraNames, vp);
                mOrderIdx[ee] = Tools.findInStrings(mOrderNames, kp);
                mFieldIdx[ee] = (mFieldIdx[ee] >= 0) ? mFieldIdx[ee] : 0;
                mOrderIdx[ee] = (mOrderIdx[ee] >= 0) ? mOrderIdx[ee] : 0;

                if (mFieldIdx[ee] == 0)
                {
                    mNumHeadings = ee;
                }
            }

            // Slots missing from the config get no extra column and order 2, so they neither show
            // nor sort.
            for (int ii = headings.length; ii < 4; ii++) {
                mFieldIdx[ii] = 0;
                mOrderIdx[ii] = 2;
            }
        } catch (Exception ex) {
            Tools.handleException(mContext, mHandler,
                    ex,
                    "mSortConfig: " + mSortConfig, false
            );
        }
    }

    /**
     * The arrays index 0 to 3 line up with slots field1 to field4 and order1 to order4, the same
     * slot numbers used by the index arrays.
     */
    private void initButtons(boolean extraDisabled) {
        mFieldButtonIds[0] = R.id.field1_button;
        mFieldButtonIds[1] = R.id.field2_button;
        mFieldButtonIds[2] = R.id.field3_button;
        mFieldButtonIds[3] = R.id.field4_button;

        mOrderButtonIds[0] = R.id.order1_button;
        mOrderButtonIds[1] = R.id.order2_button;
        mOrderButtonIds[2] = R.id.order3_button;
        mOrderButtonIds[3] = R.id.order4_button;

        for (int ii = 0; ii < 4; ii++) {
            mFieldButtons[ii] = (Button)findViewById(mFieldButtonIds[ii]);
            mOrderButtons[ii] = (Button)findViewById(mOrderButtonIds[ii]);
            mFieldButtons[ii].setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        // The preview row comes from a stub, so it is inflated once per onCreate.
        ViewStub previewStub = (ViewStub)findViewById(R.id.preview_stub);
        mPreviewGroup = (LinearLayout)previewStub.inflate();

        mPreviewImage = (ImageView)mPreviewGroup.findViewById(R.id.card_list_status);
        mPreviewText[0] = (TextView)mPreviewGroup.findViewById(R.id.card_list_text1);
        mPreviewText[1] = (TextView)mPreviewGroup.findViewById(R.id.card_list_text2);
        mPreviewText[2] = (TextView)mPreviewGroup.findViewById(R.id.card_list_text3);
        mPreviewText[3] = (TextView)mPreviewGroup.findViewById(R.id.card_list_text4);

        mPreviewGroup.setBackgroundResource(R.drawable.ic_black_frame);
        mPreviewImage.setImageResource(R.drawable.ic_commit_25);

        // The base fields show with icons added; only the extra slots below can be disabled.
        for (int ii = 0; ii < 2; ii++) {
            mFieldButtons[ii].setText(Tools.addIconsCurly(mContext, mFieldShows[mFieldIdx[ii]], 0));
            mPreviewText[ii].setText(Tools.addIconsCurly(mContext, mFieldShows[mFieldIdx[ii]], 0));

            mOrderButtons[ii].setText(mOrderExplanations[mOrderIdx[ii]]);

            mFieldButtons[ii].setOnClickListener(this);
            mOrderButtons[ii].setOnClickListener(this);
        }
        for (int ii = 2; ii < 4; ii++) {
            mFieldButtons[ii].setText(mExtraShows[mFieldIdx[ii]]);
            mPreviewText[ii].setText(mExtraShows[mFieldIdx[ii]]);

            mOrderButtons[ii].setText(mOrderExplanations[mOrderIdx[ii]]);

            // With extra columns disabled the slot 2 and 3 buttons are greyed out and get no click
            // listener.
            if (extraDisabled) {
                mFieldButtons[ii].setEnabled(false);
                mOrderButtons[ii].setEnabled(false);
            } else {
                mFieldButtons[ii].setOnClickListener(this);
                mOrderButtons[ii].setOnClickListener(this);
            }
        }

        // Outside expert mode, rows for unused extras are hidden. In expert mode the preview shows
        // its extra text group, with texts only for extras that are set.
        if (Settings.notExpertMode) {
            if (mFieldIdx[2] == 0) {
                LinearLayout linear = (LinearLayout)findViewById(R.id.row3);
                linear.setVisibility(View.GONE);
            }
            if (mFieldIdx[3] == 0) {
                LinearLayout linear = (LinearLayout)findViewById(R.id.row4);
                linear.setVisibility(View.GONE);
            }
        } else {
            mPreviewGroup.findViewById(R.id.text34_group).setVisibility(View.VISIBLE);
            if (mFieldIdx[2] != 0) mPreviewText[2].setVisibility(View.VISIBLE);
            if (mFieldIdx[3] != 0) mPreviewText[3].setVisibility(View.VISIBLE);
        }
    }
}
