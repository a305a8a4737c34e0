package com.SeldeVo.MemorionV2;

import android.text.TextUtils;

/*
 * TrackingData stores and analyses data. Tracking data is String encoded
 */
public class TrackingData {
	public int [] mDailyStats;
	public int [] mUsageDuration;
	public int day;
	final int TRACKING_VERSION = 1;
	
	public TrackingData() {
	}
	
	/**
	 * Generate the tracking information as a version line followed by one tab separated line per array,
	 * each starting with the array length
	 * @return the save string
	 */
	public String generateSaveString() {
		// Example: usage {5, 7} and daily {3} give "1\n2\t5\t7\n1\t3".
		final StringBuilder sb = new StringBuilder(Integer.toString(TRACKING_VERSION)).append("\n");
		sb.append(mUsageDuration.length);
		for (int i = 0; i < mUsageDuration.length; ++i) {
			sb.append("\t").append(mUsageDuration[i]);
		}
		sb.append("\n").append(mDailyStats.length);
		for (int i = 0; i < mDailyStats.length; ++i) {
			sb.append("\t").append(mDailyStats[i]);
		}
		return sb.toString();
	}

	/**
	 * Restore the tracking information from a save string
	 * @param savedString string created by generateSaveString
	 */
	public void analyseSavedString(String savedString) {
		String [] lines = TextUtils.split(savedString, "\n");
		// Only version 1 is parsed. Any other version leaves both arrays as they were, which is
		// null on a fresh object.
		int version = Integer.parseInt(lines[0]);	
		
		if (version == TRACKING_VERSION) {
			String [] stringVals = TextUtils.split(lines[1], "\t");
			// Starts at 1 because field 0 holds the array length.
			int index = 1;
			int durationListLength = Integer.parseInt(stringVals[0]);
			mUsageDuration = new int[durationListLength];
			for (int i = 0; i < mUsageDuration.length; ++i) {
				mUsageDuration[i] = Integer.parseInt(stringVals[index++]);
			}
			stringVals = TextUtils.split(lines[2], "\t");
			index = 1;
			int dailyStatsLength = Integer.parseInt(stringVals[0]);
			mDailyStats = new int[dailyStatsLength];
			for (int i = 0; i < mDailyStats.length; ++i) {
				mDailyStats[i] = Integer.parseInt(stringVals[index++]);
			}
		}		
	}
}
