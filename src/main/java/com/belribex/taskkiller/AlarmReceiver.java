/*
 * Receives the reminder broadcast scheduled by Alarm and opens TaskNotifyActivity for that task,
 * passing on the task id and the nextwarningtime extra.
 */
package com.belribex.taskkiller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belribex.utils.StrUtils;

public class AlarmReceiver extends BroadcastReceiver {
	Context ctx;
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	ctx=context;
    	
    	Bundle bundle = intent.getExtras();
    	String id=bundle.getString("id");
    	// A broadcast without a task id shows nothing.
    	if(StrUtils.isEmpty(id)) return;
    	
    	Intent it = new Intent(ctx,TaskNotifyActivity.class);
    	// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context.
    	it.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
    	
    	it.putExtra("id", id);
    	it.putExtra("nextwarningtime", intent.getExtras().getString("nextwarningtime"));
    	
    	ctx.startActivity(it);
    }
}
