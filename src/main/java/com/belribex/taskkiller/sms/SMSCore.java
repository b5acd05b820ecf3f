/*
 * Sends one text message to the given number via the default SmsManager, with no sent or delivery
 * callbacks.
 */
package com.belribex.taskkiller.sms;

import android.content.Context;
import android.telephony.SmsManager;

/**
 * 短信发送
 *
 */
public class SMSCore {

	public void SendSMS2(String phone, String text, Context ctx) {
		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendTextMessage(phone, null, text, null, null);
	}
}
