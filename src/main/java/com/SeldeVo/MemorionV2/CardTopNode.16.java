package com.SeldeVo.MemorionV2;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CardTopNode extends CardNode {

    // podatki za izris napredka
    public static Context mContext;
    public  int[]          mProgressHalos;
    public boolean[] mProgressHasGrace;
    public String[] mProgressAwards;
    public  int[]          mProgressSmileys;
    private int            mTodaysProgressSmiley;
    public boolean mProgressTodayIsBonusDay;
    public int mProgressSmiley;
    public int   mProgressCardsSeen[];
    public int          mProgressDaysToHalo;
    public int[] mProgressCardsSoon;
    public int mProgressMaxSmiley;
    public int mProgressMinSmiley;
    public int mProgressGamePointsForSmileyStep;
    public int mProgressCardsForSmileyStep;
    public int mProgressCardsToSmiley; // Koliko kartici jih morm se it da narediš next smiley
    public int mProgressCardsToSmileyRem;
    public int   mProgressGamePointsToSmiley;
    public int[] mProgressBonusEarned;
    public int mProgressMinDay;
    public Profiler profiler;
    public  boolean  transactionFinished;

    /**
     * Sets the statistics which will be used for the progress view.
     *
     * @return today's game points, at most 36
     */
    public int calcProgressStats(Context context, boolean useDemoData) {
        int i, n;
        boolean calcAllDays;
        // -1 marks "not computed"; these stay -1 if an exception hits before today's pass
        // finishes.
        mProgressSmiley = -1;
        mProgressCardsToSmiley = -1;
        mProgressCardsToSmileyRem = 0;
        mProgressCardsForSmileyStep = -1;
        mProgressGamePointsForSmileyStep = -1;
        mProgressGamePointsToSmiley = -1;
        // Full history is loaded only on the first call that wants it (arrays still null); later
        // calls refresh only today's slot.
        calcAllDays = (mProgressSmileys == null) && useDemoData;
        int        today = CardDatabase.getTodayAsDay();

        Profiler profiler = new Profiler("CardTopNode", "calcProgressStats", false);

        SQLiteDatabase db = mDatabase.getReadableDatabase();
        Cursor c = null;

        if (calcAllDays) {
            // Only rows from offset HB_DAY_NEG_FEW[1] onward are read, in ascending day order, so
            // the earliest day comes first.
            c = db.query("Tracking", new String[]{"Day", "Data"}, "Day >= " + (today + Constants.HB_DAY_NEG_FEW[1]) +
                    " AND Text =  ''", null, null, null, "Day ASC");
        }
        // Indices 0..24 are read below; the block data is expected to fill at least 25 values.
        int[] trackingValues = new int[25];
        boolean[] graceCandidates = new boolean[Constants.HB_DAY_NEG_FEW.length];
        if (calcAllDays) {
            mProgressSmileys = new int[Constants.HB_DAY_NEG_FEW.length];
            mProgressHalos = new int[Constants.HB_DAY_NEG_FEW.length];
            mProgressHasGrace = new boolean[Constants.HB_DAY_NEG_FEW.length];
            mProgressAwards = new String[Constants.HB_DAY_NEG_FEW.length];
            mProgressBonusEarned = new int[Constants.HB_DAY_NEG_FEW.length];
            mProgressCardsSeen = new int[Constants.HB_DAY_NEG_FEW.length];
            mProgressCardsSoon = new int[15];
            for (i = 0; i < mProgressHalos.length; i++) {
                // -3 marks a day with no stored data; it is raised to -1 at the end.
                mProgressHalos[i] = -3;
                mProgressAwards[i] = "";
                mProgressBonusEarned[i] = 0;
                mProgressCardsSeen[i] = 0;
            }
            for (i = 0; i < mProgressCardsSoon.length; i++) {
                mProgressCardsSoon[i] = 0;
            }
            mProgressMinDay = 0;
            // This call opens the transaction, so only this call commits or ends it (see the
            // finally block).
            db.beginTransaction();
        } else {
            mTodaysProgressSmiley = 0;
            if (useDemoData) {
                // Only today's slot is reset; past days keep the values from the full run.
                mProgressSmileys[Constants.TODAY_PROGRESS_POS] = 0;
                graceCandidates[Constants.TODAY_PROGRESS_POS] = false;
                mProgressHasGrace[Constants.TODAY_PROGRESS_POS] = false;
                mProgressBonusEarned[Constants.TODAY_PROGRESS_POS] = 0;
                mProgressCardsSeen[Constants.TODAY_PROGRESS_POS] = 0;
                mProgressCardsSoon[0] = 0;
            }
        }

        // Compute mProgressCardsSoon separately in both cases
        if (useDemoData) {
            // Index 0 is today, index 14 is two weeks ahead; the array has exactly 15 slots.
            for (int j = 0; j <= 14; j++) {
                i = CardDatabase.getTodayAsDay() + j;
                mProgressCardsSoon[j] = mDatabase.queryCursorGetN("DayNextReview = " + i);
            }
        }

        // glavna zanka
        boolean next1st3rd = true;
        int points = 0;
        int result = 0;
        try {
            // first pass: today's tracked values, then the stored days of the cursor
            do {
                int dayAs;
                int drillCount;
                if (next1st3rd) {
                    // Today's due count is written into tracked slot 16 first so toReviewCount
                    // below reads the current value.
                    Settings.setTrackedValue(mContext, 16, getnToReview(null), true);
                    trackingValues = Settings.getTrackedValues(mContext);
                    // Na danasnjo statistiko pristejem izpite v teku
                    drillCount = mDatabase.queryCursorGetN("(InDrill > 0 AND InDrill < 7) OR InDrill > 7");
                    dayAs = 0;
                    points = 0;
                } else {
                    // Day as an offset from today; past days are negative.
                    dayAs = c.getInt(0) - today;
                    // In a do-while, continue still evaluates the loop condition, so the cursor
                    // advances.
                    if (dayAs == 0) {
                        // today was already handled in the first pass
                        continue;
                    }
                    Settings.analyseBlockData(c.getBlob(1), trackingValues);
                    // Tracks the earliest offset seen; it starts at 0 and can only decrease.
                    mProgressMinDay = dayAs < mProgressMinDay ? dayAs : mProgressMinDay;
                    drillCount = 0;
                }
                int bonusEarned = trackingValues[24];
                int reviewedCount = trackingValues[9] + trackingValues[10];
                int toReviewCount = trackingValues[16];
                int totalCount = reviewedCount + toReviewCount;
                int newCount = trackingValues[5];
                int matureCount = trackingValues[10];

                if (next1st3rd && useDemoData) {
                    // Spread the expected reviews over the next days
                    n = getAutoTotal(true);
                    // Walking from 14 down to 1 means spillover into i+1 and i+2 lands on slots
                    // already processed, so it is not fed back into their own due. Example:
                    // soon[i]=20, n=3 gives due=3+2=5, extra=23/6=3.
                    i = 14;
                    int reviewDay = 6;
                    while (i > 0) {
                        int due = n + (mProgressCardsSoon[i] + 5) / 10;
                        int extra = (mProgressCardsSoon[i] + 3) / 6;
                        mProgressCardsSoon[i] += due + extra;
                        if (i + 1 <= 14) {
                            mProgressCardsSoon[i + 1] += (due + 1) / 2 + extra;
                        }
                        if (i + 2 <= 14) {
                            mProgressCardsSoon[i + 2] += (due + 0) / 2;
                        }
                        reviewDay = i + 6;
                        // Each target index is bounds-checked against 14, the last slot.
                        if (reviewDay <= 14) {
                            mProgressCardsSoon[reviewDay] += (due + 3) * 1 / 6;
                        }
                        if (reviewDay + 1 <= 14) {
                            mProgressCardsSoon[reviewDay + 1] += (due + 2) * 2 / 6;
                        }
                        if (reviewDay + 2 <= 14) {
                            mProgressCardsSoon[reviewDay + 2] += (due + 1) * 2 / 6;
                        }
                        if (reviewDay + 3 <= 14) {
                            mProgressCardsSoon[reviewDay + 3] += due * 1 / 6;
                        }
                        i -= 1;
                    }
                    // n is reused here for the count of cards whose InDrill low three bits are all
                    // set.
                    n = mDatabase.queryCursorGetN("InDrill & 7 = 7");
                    int todayCount = newCount + matureCount;
                    mProgressCardsSoon[1] += (todayCount + 1) / 2 + n;
                    mProgressCardsSoon[2] += todayCount / 2;
                    // After the loop reviewDay is 1+6=7, so these writes hit slots 7..10, inside
                    // the array.
                    mProgressCardsSoon[reviewDay] += (todayCount + 3) * 1 / 6;
                    mProgressCardsSoon[reviewDay + 1] += (todayCount + 2) * 2 / 6;
                    mProgressCardsSoon[reviewDay + 2] += (todayCount + 1) * 2 / 6;
                    mProgressCardsSoon[reviewDay + 3] += todayCount * 1 / 6;
                }

                // Slot 21 counts in eighths; whole cards go into seenTotal and the rest into
                // seenRem. Example: 19 gives 2 cards, remainder 3.
                int seenTotal = reviewedCount + trackingValues[11] + newCount + trackingValues[21] / 8;
                int seenRem = trackingValues[21] % 8;
                int gameCount = trackingValues[15];
                // At most 7 b, 7 s and 3 g; counts of 2, 0 and 5 give "bbggg". A negative count
                // would make substring throw.
                String awards = "bbbbbbbb".substring(0, Math.min(trackingValues[12], 7))
                        + "ssssssss".substring(0, Math.min(trackingValues[13], 7))
                        + "gggg".substring(0, Math.min(trackingValues[14], 3));
                int smiley = trackingValues[17];
                boolean smileyMissing = smiley < 0;
                // The bonus range is stored as absolute days, so it is shifted by today to compare
                // with dayAs.
                boolean bonusDay = (dayAs >= Settings.sReviewBonusFirstDay - today
                        && dayAs <= Settings.sReviewBonusLastDay - today) || trackingValues[23] > 0;

                // Past days with a stored smiley and no bonus keep that smiley and are not
                // rewritten.
                if (smileyMissing || next1st3rd || bonusDay) {
                    int newPoints;
                    int cardsForStep;
                    int cardsToSmiley;
                    // With nothing to review, the smiley comes only from cards seen, at thresholds
                    // 5, 10, 30, 50, 70 and 90.
                    if (totalCount <= 0 && !bonusDay) {
                        newPoints = points + seenTotal / 2;
                        if (seenTotal < 5) {
                            smiley = 0;
                            cardsForStep = 5;
                            cardsToSmiley = 5 - seenTotal;
                        } else if (seenTotal < 10) {
                            smiley = 1;
                            cardsForStep = 5;
                            cardsToSmiley = 10 - seenTotal;
                        } else if (seenTotal < 30) {
                            smiley = 2;
                            cardsForStep = 20;
                            cardsToSmiley = 30 - seenTotal;
                        } else if (seenTotal < 50) {
                            smiley = 3;
                            cardsForStep = 20;
                            cardsToSmiley = 50 - seenTotal;
                        } else if (seenTotal < 70) {
                            smiley = 4;
                            cardsForStep = 20;
                            cardsToSmiley = 70 - seenTotal;
                        } else if (seenTotal < 90) {
                            smiley = 5;
                            cardsForStep = 20;
                            cardsToSmiley = 90 - seenTotal;
                        } else {
                            smiley = 6;
                            cardsForStep = 5000;
                            cardsToSmiley = 5000;
                        }
                    } else {
                        // totalCount is positive here unless bonusDay is set, and then no division
                        // happens.
                        int percent = bonusDay ? 100 : reviewedCount * 100 / totalCount;
                        // Reviews still needed to reach 50%. Example: 10 to review, 4 done gives
                        // (10-4+1)/2=3, and 7 of 14 is 50%.
                        cardsToSmiley = (toReviewCount - reviewedCount + 1) / 2;
                        cardsForStep = totalCount / 2;
                        newPoints = points + percent / 8;
                        if (percent < 50 && !bonusDay) {
                            smiley = 0;
                        } else {
                            // 90% of totalCount rounded to nearest, minus what is done. Example:
                            // total 20, reviewed 12 gives 185/10=18, so 6 more.
                            cardsToSmiley = (totalCount * 9 + 5) / 10 - reviewedCount;
                            cardsForStep = totalCount * 4 / 10;
                            smiley = 1;
                        }
                        // Past 90% (or on a bonus day) each further smiley needs 20 more seen
                        // cards, starting at 21.
                        if (cardsToSmiley <= 0 || bonusDay) {
                            if (cardsToSmiley <= 0) {
                                // bonusDay stays true only when the bonus, not the 90% target,
                                // lifted the smiley.
                                bonusDay = false;
                            }
                            smiley++;
                            cardsToSmiley = 21 - seenTotal;
                            newPoints += seenTotal / 5;
                            if (cardsToSmiley <= 0) {
                                cardsToSmiley = 41 - seenTotal;
                                smiley++;
                            }
                            if (cardsToSmiley <= 0) {
                                cardsToSmiley = 61 - seenTotal;
                                smiley++;
                            }
                            if (cardsToSmiley <= 0) {
                                cardsToSmiley = 81 - seenTotal;
                                smiley++;
                            }
                            if (cardsToSmiley <= 0) {
                                cardsToSmiley = 101 - seenTotal;
                                smiley++;
                            }
                            if (cardsToSmiley <= 0) {
                                cardsToSmiley = 121 - seenTotal;
                                smiley++;
                            }
                            if (cardsToSmiley <= 0) {
                                smiley++;
                                cardsToSmiley = 5000;
                                cardsForStep = 5000;
                            } else {
                                cardsForStep = 20;
                            }
                        }
                    }
                    // Each game adds half a point; every 8 games raise the smiley one step, up to
                    // 64 games.
                    points = newPoints + gameCount * 4 / 8;
                    int pointsToSmiley = 8 - gameCount;
                    if (gameCount >= 8) {
                        pointsToSmiley = 16 - gameCount;
                        smiley++;
                    }
                    if (gameCount >= 16) {
                        smiley++;
                        pointsToSmiley = 24 - gameCount;
                    }
                    if (gameCount >= 24) {
                        smiley++;
                        pointsToSmiley = 32 - gameCount;
                    }
                    if (gameCount >= 32) {
                        smiley++;
                        pointsToSmiley = 40 - gameCount;
                    }
                    if (gameCount >= 40) {
                        smiley++;
                        pointsToSmiley = 48 - gameCount;
                    }
                    if (gameCount >= 48) {
                        smiley++;
                        pointsToSmiley = 56 - gameCount;
                    }
                    if (gameCount >= 56) {
                        smiley++;
                        pointsToSmiley = 64 - gameCount;
                    }
                    int pointsForStep;
                    if (gameCount >= 64) {
                        smiley++;
                        pointsToSmiley = 5000;
                        pointsForStep = 5000;
                    } else {
                        pointsForStep = 8;
                    }
                    // The smiley is capped at 8; 5000 means no further step.
                    if (smiley >= 8) {
                        seenRem = 0;
                        cardsForStep = 5000;
                        pointsForStep = 5000;
                        smiley = 8;
                        pointsToSmiley = 5000;
                        cardsToSmiley = 5000;
                    }
                    // Past days get the recalculated smiley written back into their stored block.
                    if (!next1st3rd) {
                        // store the recalculated smiley of a past day
                        trackingValues[17] = smiley;
                        mDatabase.updateTrackingTable(dayAs + today, Settings.genBlockData(trackingValues, false));
                    } else {
                        mProgressCardsToSmiley = cardsToSmiley;
                        mProgressCardsToSmileyRem = seenRem;
                        mProgressSmiley = smiley;
                        mProgressCardsForSmileyStep = cardsForStep;
                        mProgressGamePointsToSmiley = pointsToSmiley;
                        mProgressTodayIsBonusDay = bonusDay;
                        mProgressGamePointsForSmileyStep = pointsForStep;
                        // Today's points are capped at 36 for the return value.
                        result = Math.min(points, 36);
                        if (mProgressCardsSoon != null) {
                            // Due today plus cards in drill, capped at 160.
                            mProgressCardsSoon[0] = Math.min(toReviewCount + drillCount, 160);
                        }
                        // Every later iteration treats cursor rows as past days.
                        next1st3rd = false;
                    }
                }
                // Only days -5..-1 count; this method never resets these two fields, so their
                // range also covers values from earlier calls.
                if (smiley >= 0 && dayAs >= -5 && dayAs < 0) {
                    mProgressMinSmiley = Math.min(mProgressMinSmiley, smiley);
                    mProgressMaxSmiley = Math.max(mProgressMaxSmiley, smiley);
                }
                // A day with nothing left to review after some reviews is a grace candidate.
                if (toReviewCount == 0 && reviewedCount > 0) {
                    setHist(dayAs, true, graceCandidates, Constants.HB_DAY_NEG_FEW);
                }
                if (mProgressSmileys == null && useDemoData) {
                    // history arrays are missing: close this run and recalculate
                    if (calcAllDays) {
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        c.close();
                        c = null;
                    }
                    calcProgressStats(context, false);
                    return 0;
                }
                if (useDemoData) {
                    // setHist places each value in the slot whose HB_DAY_NEG_FEW entry matches
                    // dayAs.
                    setHist(dayAs, smiley, mProgressSmileys, Constants.HB_DAY_NEG_FEW);
                    setHist(dayAs, awards, mProgressAwards, Constants.HB_DAY_NEG_FEW);
                    setHist(dayAs, trackingValues[18], mProgressHalos, Constants.HB_DAY_NEG_FEW);
                    setHist(dayAs, bonusEarned, mProgressBonusEarned, Constants.HB_DAY_NEG_FEW);
                    setHist(dayAs, seenTotal, mProgressCardsSeen, Constants.HB_DAY_NEG_FEW);
                }
            } while (calcAllDays && c.moveToNext());

            int dataLdx = 1;
            // first history day that has data
            int dayIdx = 1;
            // dayIdx starts at 1 so that i-1 in the loop below stays in range.
            while (mProgressMinDay > Constants.HB_DAY_NEG_FEW[dayIdx]) {
                dayIdx++;
            }
            if (useDemoData) {
                int length = mProgressHalos.length;
                int streak = 0;
                for (i = dayIdx; i < length; i++) {
                    // A drop from smiley 2+ to below 2 is excused when the next day was fully
                    // reviewed and the day before had halo 4 or more.
                    if ((mProgressSmileys[i - 1] >= 2) && (mProgressSmileys[i] < 2)) {
                        // Preveri, al velja grace
                        if (i < length - 1) {
                            if (graceCandidates[i + 1]) {
                                if (i + 100 > 14) {
                                    if (mProgressHalos[i - 1] >= 4) {
                                        mProgressHasGrace[i] = true;
                                        mProgressSmileys[i] = 2;
                                    }
                                }
                            }
                        }
                    }
                    int daysHalo = mProgressHalos[i];
                    // Counts consecutive days with smiley 2 or more.
                    streak = (mProgressSmileys[i] >= 2) ? (streak + 1) : 0;
                    int daysToHalo;
                    if (mProgressSmileys[i] >= 1) {
                        int max = i - 3;
                        max = dayIdx > max ? dayIdx : max;
                        int graceEligible = 0;
                        for (int j = max; j < i; j++) {
                            if ((mProgressSmileys[j] >= 2) || mProgressHasGrace[i]) {
                                graceEligible++;
                            }
                        }
                        if (graceEligible > 0) {
                            mProgressHalos[i] = 1;
                            daysToHalo = 3 - streak;
                        } else if (dayIdx < max) {
                            mProgressHalos[i] = 0;
                            daysToHalo = 0;
                        } else {
                            // -1 means the days to the next halo cannot be given.
                            daysToHalo = -1; // Ne morem nastavt
                        }
                        // Halo steps at streaks of 3, 6, 10 and 30; example: streak 4 gives halo 2
                        // and 6-4=2 days to the next.
                        if (streak >= 3) {
                            mProgressHalos[i] = 2;
                            daysToHalo = 6 - streak;
                        }
                        if (streak >= 6) {
                            mProgressHalos[i] = 3;
                            daysToHalo = 10 - streak;
                        }
                        if (streak >= 10) {
                            mProgressHalos[i] = 4;
                            daysToHalo = 30 - streak;
                        }
                        if (streak >= 30) {
                            mProgressHalos[i] = 5;
                            daysToHalo = -1; // Ne morem nastavt
                        }
                    } else {
                        daysToHalo = -1;
                    }
                    if (i == Constants.TODAY_PROGRESS_POS) {
                        mProgressDaysToHalo = daysToHalo;
                    } else {
                        // A stored -2 halo is rewritten into that day's row; the previous cursor
                        // is closed before the new query.
                        if (daysHalo == -2) {
                            c.close();
                            c = null;
                            c = db.query("Tracking", new String[]{"Day", "Data"}, "Day = " +
                                            (today + Constants.HB_DAY_NEG_FEW[i]) +
                                            " AND Text =  ''",
                                    null, null,
                                    null, null);
                            if (c.moveToFirst()) {
                                mProgressHalos[i] = Math.max(mProgressHalos[i], -1);
                                Settings.analyseBlockData(c.getBlob(dataLdx), trackingValues);
                                trackingValues[18] = mProgressHalos[i];
                                // popravim bazo
                                mDatabase.updateTrackingTable(today + Constants.HB_DAY_NEG_FEW[i],
                                        Settings.genBlockData(trackingValues, false));
                            }
                        }
                    }
                }
                // Both -3 (no data) and -2 end up as -1 for the view.
                for (i = 0; i < length; i++) {
                    mProgressHalos[i] = Math.max(mProgressHalos[i], -1);
                }
                // Committed only if this call began the transaction; otherwise endTransaction in
                // finally rolls the writes back.
                if (calcAllDays) {
                    db.setTransactionSuccessful();
                }
                // Set even when no transaction was opened by this call.
                transactionFinished = true;
            }
        } catch (Exception e) {
            // Array lengths are logged to show which history arrays were missing or sized wrongly.
            Tools.logProg("progressSmileys" +
                    (mProgressSmileys == null ? ": null" : "Len: " + mProgressSmileys.length));
            Tools.logProg("progressHalos" +
                    (mProgressHalos == null ? ": null" : "Len: " + mProgressHalos.length));
            Tools.logProg("progressAwards" +
                    (mProgressAwards == null ? ": null" : "Len: " + mProgressAwards.length));
            Tools.logProg("progressBonusEarned" +
                    (mProgressBonusEarned == null ? ": null" : "Len: " + mProgressBonusEarned.length));
            Tools.logProg("progressCardsSeen" +
                    (mProgressCardsSeen == null ? ": null" : "Len: " + mProgressCardsSeen.length));
            Tools.handleException(e);
        } finally {
            try {
                // Ends only the transaction this call began.
                if (calcAllDays) {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                Tools.handleException(e);
            }
        }

        profiler.addSplit("calcProgressStats: end");
        profiler.dumpToLog();

        return result;
    }
}
