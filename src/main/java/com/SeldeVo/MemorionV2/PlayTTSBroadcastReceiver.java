package com.SeldeVo.MemorionV2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives "justListenPause" and "justListenPlay" intents and sets or
// clears the pause flag of _CardPlayPage accordingly; "justListenPlay" restarts a paused PlayTTSService.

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
			// The service holds while paused and goes on only when restarted.
			if (_CardPlayPage.sPauseJustListen && PlayTTSService.sThis != null) PlayTTSService.sThis.restartJustListen();
			_CardPlayPage.sPauseJustListen = false;
		}
	}

}
