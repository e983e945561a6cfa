/*
 * Carries a capture request as a system broadcast: requestCapture sends an intent with the fixed
 * action, and a registered instance calls its listener's onCapture only when a received intent
 * carries that action.
 */
package com.dalvolor.osnativefuncs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PrintRangeSettingReceiver extends BroadcastReceiver {
	
	public interface CaptureListener {
		void onCapture();	
	}
	
	final static String action = "com.dalvolor.osnativefuncs.ACTION_CAPTURE";
	private CaptureListener captureListener;

	public PrintRangeSettingReceiver(CaptureListener captureListener) {
		this.captureListener = captureListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (action.equals(intent.getAction()))
			captureListener.onCapture();
	}
	
	public static void requestCapture(Context context) {
		Intent intent = new Intent(action);
		
		context.sendBroadcast(intent);
	}
}
