/*
 * A broadcast receiver that runs MailBox.checkMail synchronously in onReceive for every broadcast
 * it gets.
 */
package com.belribex.mail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MailCheckReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context ctx, Intent intent) {
    	MailBox.checkMail(ctx);
    }
     
}
