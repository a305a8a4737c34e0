package com.SeldeVo.MemorionV2;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Root node of the card tree. calcAllStats fills the histograms of the nodes found by each card's
 * item path and then derives the summary statistics from them.
 */
public class CardTopNode extends CardNode {

    public Profiler profiler = null;
    public String mStatFilter = "";
    public boolean transactionFinished = false;


    /** collect all answers to get a snapshot of what happened
     * @param statFilter filter added as Where clause when accessing the database
     * @param _gpd pointer to calling AsyncTask - used to display progress (i.e. percentage done) */
    public void calcAllStats(String statFilter, AsyncTaskEx<Context, Integer, String> _gpd ) {
        mStatFilter = statFilter;
        Cursor cursor = null;
        int i, p;
        SQLiteDatabase db;
        Profiler profiler = new Profiler(CardTopNode.class.getSimpleName(), "calcAllStats", false);
        clearNodeMap();
        profiler.addSplit("nodeMap");
        /* The number of cards is determined in advance.
         * For progress display the number of collected cards is updated over the whole progress dialog.
         */
        db = mDatabase.getReadableDatabase();
        // ItemPath must be the last column and AnswerHist the one before it. The loop below reads
        // the path by the last column index, and only the leading PLOT_SOURCES_DIRECT columns are
        // taken as histogram values.
        cursor = db.query("FlashCards", Tools.appendStrings(Constants.PLOT_SOURCES_DIRECT,
                new String[]{"AnswerHist", "ItemPath"}),
                (mStatFilter.isEmpty() ? null : mStatFilter), null, null, null, null);
        profiler.addSplit("query");
        cursor.getColumnNames();
        final int cursorParams = cursor.getColumnCount();
        // the last two columns are the answer history and the item path
        int nAnswers = cursorParams - 2;
        int nTotalAnswers = cursor.getCount();
        if ( _gpd != null ) _gpd.setProgressRange(nTotalAnswers);
        // There are about 100 progress updates in all. The minimum of 1 prevents a modulo by zero
        // when there are fewer than 100 cards.
        int progressStepLen = Math.max(nTotalAnswers /100, 1);
        int answerHist_idx = cursor.getColumnIndex("AnswerHist");
        int lastReview_idx = cursor.getColumnIndex("DayLastReview");
        int dayNextReview_idx = cursor.getColumnIndex("DayNextReview");
        int currInterval_idx = cursor.getColumnIndex("CurrInt");
        int recalls_idx = cursor.getColumnIndex("Recalls");
        int lapses_idx = cursor.getColumnIndex("Lapses");
        profiler.addSplit("count");
        initHists();
        int[] cursorValues = new int[cursorParams];
        int today = CardDatabase.getTodayAsDay();
        // Only flagged columns are shifted relative to today. HIST_TODAY_OFFSETS is indexed by
        // column, so it needs at least nAnswers entries.
        int[] todayOffset = new int[Constants.HIST_TODAY_OFFSETS.length];
        for (i = 0; i < todayOffset.length; i++) {
            todayOffset[i] = Constants.HIST_TODAY_OFFSETS[i] ? today : 0;
        }
        // Work done inside the transaction is committed only when every step through
        // calcIntervalsForgetRate finishes. Any exception leaves transactionFinished false.
        db.beginTransaction();
        boolean recoverCallFlag = false;
        try {
            for ( i=0 ; cursor.moveToNext() ; i++ ) {
                CardNode nd = getNodeFast(cursor.getString(cursor.getColumnCount()-1));
                if (nd != null) {
                    // Column 0 is taken as the day of the last review. Values below -1 count as
                    // suspended; values from -1 to 1 count as not yet committed.
                    int dayLastReview = cursor.getInt(0);
                    if (dayLastReview <= 1) {
                        if (dayLastReview < -1) {
                            nd.histSuspended++;
                        } else {
                            nd.histUncommitted++;
                        }
                    } else {
                        // This is now relative to today: a review 40 days ago gives -40.
                        dayLastReview -= today;
                        for (p = 0; p < nAnswers; p++) {
                            cursorValues[p] = cursor.getInt(p)-todayOffset[p];
                            // The column position doubles as the histogram index. Overdue next
                            // reviews fall into bucket 0.
                            if (p != dayNextReview_idx) {
                                incHist(nd, cursorValues[p], p);
                            } else {
                                incHist(nd, Math.max(cursorValues[p], 0), p); // same value but limited to values >= 0 for histograms
                            }
                        }
                        // These columns must lie among the first nAnswers columns, otherwise
                        // values from an earlier card are read.
                        int daySinceLastReview = cursorValues[lastReview_idx];
                        int currInterval = cursorValues[currInterval_idx];
                        int recalls = cursorValues[recalls_idx];
                        int lapses = cursorValues[lapses_idx];
                        incHistKnowledge(nd, dayLastReview, daySinceLastReview,
                                currInterval, Constants.KNOWLEDGE_IDX);
                        int recallsPlusLapses = recalls+lapses;
                        if (recallsPlusLapses > 0) {
                            // Recall rate in percent: 3 recalls and 1 lapse give 75. Cards with 5
                            // or more lapses go into bucket -1.
                            incHist(nd, (lapses < 5) ? recalls*100/(recallsPlusLapses) : -1, Constants.RECALL_RATE_IDX);
                            // Last review 40 days ago with 4 reviews in total gives 10.
                            incHist(nd, -dayLastReview/recallsPlusLapses, Constants.DAYS_PER_REVIEW_IDX);
                        }
                        String answers = cursor.getString(answerHist_idx);
                        try {
                            if (!answers.isEmpty()) {
                                // Entries look like grade/interval/day[/duration]. If any entry
                                // throws, the rest of this card's history is skipped, but what was
                                // already counted is kept.
                                String[] aparts = answers.split(";", -1);
                                int lastInterval = 0;
                                int lastIdx = -1;
                                int llastInterval = -1;
                                int lastState = -1;
                                // an unknown grade keeps the state of the previous answer
                                int state = -1;
                                for (p = 0; p < aparts.length; p++) {
                                    String pa = aparts[p];
                                    String[] pparts = pa.split("/", -1);
                                    String grade = pparts[0];
                                    char iGrade = grade.charAt(0);
                                    // Lowercase grades only add to the duration count. 'S' entries
                                    // are ignored and leave the previous-entry values unchanged.
                                    if (iGrade >= 'a') {
                                        nd.nReviewDurations++;
                                        continue;
                                    } else if (iGrade == 'S') {
                                        continue;
                                    }
                                    switch (iGrade) {
                                        case 'A':
                                        case 'G':
                                        case 'K':
                                            state = 0;
                                            break;
                                        case 'B':
                                            state = 1;
                                            break;
                                        case 'C':
                                        case 'J':
                                            state = 2;
                                            break;
                                        case 'D':
                                        case 'L':
                                            state = 3;
                                            break;
                                        default:
                                            break;
                                    }
                                    if ((pparts.length > 3) && (state >= 0)) {
                                        int duration = Math.max(0, Integer.parseInt(pparts[3]));
                                        // The per-grade histograms are laid out downwards from the
                                        // A index, so state 0 gives the A histogram.
                                        incHist(nd, duration, Constants.DURATION_A_IDX - state);
                                        nd.mReviewDurationSum += duration;
                                        nd.nReviewDurations++;
                                    }
                                    incHist(nd, state, Constants.GRADES_IDX);
                                    // The integer part is the day and the fraction is the time of
                                    // day.
                                    double review_day = Double.parseDouble(pparts[2]);
                                    int idxDay = (int) Math.floor(review_day - today);
                                    if (idxDay >= -30) {
                                        incHist(nd, state, Constants.GRADES_LM_IDX);
                                    }
                                    // The fraction 0.5 gives 48 - 1 = 47 quarter hours, 47/4 =
                                    // 11.75, so hour 11. The fraction 0 gives -1, and the check
                                    // below skips it.
                                    int idxHour = (int) Math.floor(Math.floor((review_day - Math.floor(review_day)) * 96 - 1) / 4);
                                    if (state == 3) {
                                        incHist(nd, idxDay, Constants.LAST_LAPSES_IDX);
                                    }
                                    if (idxHour >= 0) {
                                        incHist(nd, idxHour, Constants.REVIEW_HOUR_A_IDX - state);
                                    }
                                    int interval = Integer.parseInt(pparts[1]);
                                    incHist(nd, idxDay, interval - lastInterval,
                                            Constants.INTERVAL_SUM_IDX);
                                    incHist(nd, idxDay, Constants.REVIEWS_DONE_IDX);
                                    incHist(nd, idxDay, dayNextReview_idx);
                                    // This is skipped for the first graded entry because
                                    // lastInterval is still 0. With the previous review at -50, an
                                    // interval of 10 and this review at -37, the card is 3 days
                                    // late, giving 30 percent.
                                    if ((lastIdx >= -10000) && (lastInterval > 0)) {
                                        int daysTooLate = idxDay - lastIdx - lastInterval;
                                        incHist(nd, (daysTooLate * 100) / lastInterval,
                                                Constants.PROMPTNESS_A_IDX - state);
                                    }
                                    // llastInterval holds the position of the previous graded
                                    // entry in aparts, not an interval. It is -1 until one exists.
                                    if (llastInterval >= 0) {
                                        String[] lpparts = aparts[llastInterval].split("/", -1);
                                        if (iGrade != 'G') {
                                            incHist(nd, Integer.parseInt(lpparts[1]), Constants.INTERVALS_DONE_IDX);
                                        }
                                        if (state == 3) {
                                            incHist(nd, Integer.parseInt(lpparts[1]), Constants.INTERVALS_FORGOTTEN_IDX);
                                        }
                                        if ((lastState >= 0) && (state >= 0)) {
                                            incHist(nd, state, Constants.TRANSITION_A_IDX + lastState);
                                        }
                                    }
                                    // Only answers given after an interval of at least 20 days
                                    // count as mature.
                                    if (lastInterval >= 20) { // long intervals only...
                                        incHist(nd, state, Constants.MATURE_GRADES_IDX);
                                        incHist(nd, idxDay, Constants.RETENTION_A_IDX + state );
                                    }
                                    llastInterval = p;
                                    lastIdx = idxDay;
                                    lastInterval = interval;
                                    lastState = state;
                                }
                            } else {
                                // With no history, the current interval is booked on day -1400.
                                incHist(nd, -1400, currInterval, Constants.INTERVAL_SUM_IDX);
                            }
                        } catch (Exception e) {
                            if (answers != null) {
                                Tools.logProg("answerHist: "+answers);
                            }
                            Tools.handleException(e);
                        }
                    }
                } else {
                    // The path matched no node. recoverCards runs only after the transaction has
                    // ended.
                    recoverCallFlag = true;
                }
                if ((_gpd != null) && ((i%progressStepLen) == 0)) {
                    _gpd.doPublishProgress(i+1);
                }
            }
            cursor.close();
            if (db.isOpen()) {
                cursor = db.query("Tracking",
                        new String[] {"Day", "Text", "Data"},
                        "", null,null, null, null);
                String text = "undef";
                int day = 0;
                int[] data = new int[25];
                try {
                    while (cursor.moveToNext()) {
                        day = cursor.getInt(0)-today;
                        text = cursor.getString(1);
                        // Only rows with empty text carry block data. Data slot 17 is a 1-based
                        // smiley value, shifted to 0-based below, and slot 18 holds halos.
                        if (text.isEmpty()) {
                            Settings.analyseBlockData(cursor.getBlob(2), data);
                            incHistVector(day, Constants.HIST_RANGES.length, 8, data);
                            if (data[17] >= 1) {
                                incHist(this, data[17]-1, Constants.SMILEYS_IDX);
                                if (day >= -30) {
                                    incHist(this, data[17]-1, Constants.SMILEYS_LM_IDX);
                                }
                            }
                            if (data[18] >= 0) {
                                incHist(this, data[18], Constants.HALOS_IDX);
                                if (day >= -30) {
                                    incHist(this, data[18],Constants.HALOS_LM_IDX);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Tools.logProg("day: "+day+", type: "+text);
                    Tools.handleException(e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    cursor = null;
                }
            }
            // These steps run only after every card and tracking row has been collected.
            rescaleKnowledge();
            calcCardStatus();
            calcRememberance();
            adaptNextReviewDay();
            propagateHists();
            calcIntervalsForgetRate();
            db.setTransactionSuccessful();
            transactionFinished = true;
        } catch (Exception e)  {
            Tools.handleException(e);
        } finally {
            if (db.isOpen()) {
                db.endTransaction();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (recoverCallFlag) {
            recoverCards(null, _gpd);
        }
        profiler.addSplit("calcAllStats: end");
        profiler.dumpToLog();
    }

}
