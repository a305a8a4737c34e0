package com.SeldeVo.MemorionV2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives "justListenPause" and "justListenPlay" intents and sets or
// clears the pause flag of _CardPlayPage accordingly.

public class PlayTTSBroadcastReceiver extends BroadcastReceiver {
	private final static String TAG = "PlayTTSBroadcastReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action leaves sPauseJustListen unchanged; the two actions differ, so at most
		// one branch runs.
		if (intent.getAction().equals("justListenPause"))  {
			_CardPlayPage.sPauseJustListen = true;
		}
		
		if (intent.getAction().equals("justListenPlay"))  {
			_CardPlayPage.sPauseJustListen = false;
		}
	}

}
