package com.SeldeVo.MemorionV2;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

/**
 * Measures the time a method takes, step by step. Each addSplit ends a named step; dumpToLog
 * writes the steps with their milliseconds and the total to the log under the tag. A disabled
 * profiler records and logs nothing.
 */
public class Profiler {
	private String mTag;
	private String mMethod;
	private final boolean mEnabled;
	private long mStart;
	private long mLast;
	private final ArrayList<String> mSplitNames = new ArrayList<String>();
	private final ArrayList<Long> mSplitTimes = new ArrayList<Long>();

	public Profiler(String tag, String method, boolean enabled) {
		mEnabled = enabled;
		reset(tag, method);
	}

	/**
	 * Starts anew for the given tag and method; earlier steps are dropped.
	 */
	public void reset(String tag, String method) {
		mTag = tag;
		mMethod = method;
		mSplitNames.clear();
		mSplitTimes.clear();
		mStart = SystemClock.elapsedRealtime();
		mLast = mStart;
	}

	/**
	 * Ends the current step under the given name.
	 */
	public void addSplit(String name) {
		if (!mEnabled)
			return;
		long now = SystemClock.elapsedRealtime();
		mSplitNames.add(name);
		mSplitTimes.add(now - mLast);
		mLast = now;
	}

	public void dumpToLog() {
		if (!mEnabled)
			return;
		Log.d(mTag, mMethod + ": begin");
		for (int i = 0; i < mSplitNames.size(); i++)
			Log.d(mTag, mMethod + ":      " + mSplitTimes.get(i) + " ms, " + mSplitNames.get(i));
		Log.d(mTag, mMethod + ": end, " + (mLast - mStart) + " ms");
	}

	/**
	 * The time since the start or the last reset, for example "readFromNodeDatabase: 120 ms".
	 */
	public String getTotal() {
		return mMethod + ": " + (SystemClock.elapsedRealtime() - mStart) + " ms";
	}
}
