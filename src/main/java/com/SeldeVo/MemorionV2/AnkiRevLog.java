package com.SeldeVo.MemorionV2;

import android.database.Cursor;

/**
 * Maps to a row of table "revlog".
 */
class AnkiRevLog {
	/**
	 * Maps ease factor in permille to 0..100, e.g. 1300 -> 100, 2500 -> 40, 3300 or more -> 0.
	 */
	public static int factorToDiff(int factor) {
		return Math.max(0, Math.min(100, 100 - (factor - 1300) / 20));
	}
	public AnkiRevLog(final Cursor c) {
		int i = 0;
		id = c.getLong(i++);
		cid = c.getLong(i++);
		ease = c.getInt(i++);
		ivl = c.getInt(i++);
		factor = c.getInt(i++);
		time = c.getInt(i++);
		type = c.getInt(i++);   // learn = 0, review = 1, relearn = 2
		logDay = CardDatabase.getAsDay(id);
		logTime = (float) CardDatabase.getTime(id);
		// logTime is the fraction of the day, so logTime * 96 counts 15-minute slots.
		final int logTimeFloored = (int) (logTime * 24.0F * 4.0F);
		final String logTimeAppendix = ((String.valueOf(logTimeFloored / 96.0F)) + "000").substring(1, 4);
		currDiff = factorToDiff(factor);
		currInt = ivl;
		switch(type)
		{
			case 0: // learn
			case 2: // relearn
				// A positive ivl is in days and schedules the next review; a negative one is in
				// seconds and is kept as study history only.
				if(0 < ivl)
				{
					lastGrade = 3 - ease;
					dayNextReview = (dayLastReview = logDay) + ivl;
					if(0 == type) {
						answerHist = Card.makeAnswerHistReview(6, ivl, logDay + logTimeAppendix, time);
						dayCommitted = logDay;
					}
				}
				else
				{
					answerHist = Card.makeAnswerHistStudy(String.valueOf(logDay), time, false);
				}
				break;
			case 1: // review
				// ease 1 gives grade 3, counted as a lapse; any other ease counts as a recall.
				lastGrade = 4 - ease;
				if(3 == lastGrade) {lapses = 1;} else recalls = 1;
				dayLastReview = logDay;
				// Negative intervals are clamped to 0 days.
				currInt = Math.max(0, ivl);
				dayNextReview = logDay + currInt;
				answerHist += Card.makeAnswerHistReview(lastGrade, currInt, logDay + logTimeAppendix, time);
				break;
		}
	}
	/**
	 * Merges cand into this entry: cand's history goes first, joined with ";", and dayCommitted
	 * keeps the earliest positive day.
	 */
	public void update(final AnkiRevLog cand) {
		prevInt = cand.currInt;
		prevDiff = cand.currDiff;
		if(((cand.dayCommitted < dayCommitted) || (dayCommitted == -1)) && (cand.dayCommitted > 0)) dayCommitted     = cand.dayCommitted;
		recalls += cand.recalls;
		lapses += cand.lapses;
		if(0 < cand.answerHist.length())
		{
			if(0 < answerHist.length()) answerHist = ";" + answerHist;
			answerHist = cand.answerHist + answerHist;
		}
	}
	long id; // id = epoch-milliseconds of when the review was done
	long cid;
	int usn; // update sequence number for this revlog
	int ease; // Anki study buttons start at 1
	int ivl; // negative = seconds, positive = days
	int lastIvl;
	int factor;
	int lastGrade;
	int time; // in milliseconds
	int type; // 0=learning, 1=review, 2=relearn
	int logDay;              // Memorion specific day of answer
	float logTime;         // time of answer
	int dayCommitted = -1;
	int dayLastReview = 1;
	int dayNextReview = -1;
	int currInt = -1;
	int currDiff = 40;
	int prevInt = -1;
	int prevDiff = -1;
	String answerHist = "";
	int recalls = 0;
	int lapses = 0;
	static String[] FIELDS = new String[]{"id", "cid", "ease", "ivl", "factor", "time", "type"};
}
