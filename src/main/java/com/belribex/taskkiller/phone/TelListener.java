/*
 * Logs each call state change (idle, ringing, off-hook) under one tag, followed by the number
 * passed with it; the constructor argument is not stored.
 */
package com.belribex.taskkiller.phone;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class TelListener extends PhoneStateListener {
	public TelListener( PhoneRecorder recorder ) {
	}
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		switch( state ) {
		case TelephonyManager.CALL_STATE_IDLE :
			Log.i("TelephoneState", "IDLE");
			break;
		case TelephonyManager.CALL_STATE_RINGING :
			Log.i("TelephoneState", "RINGING");
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK :
			Log.i("TelephoneState", "OFFHOOK");
			
			break;
		}
		// Runs for every state, including unknown ones; String.valueOf prints a null number as
		// "null".
		Log.i("TelephoneState", String.valueOf(incomingNumber));
	}
}
