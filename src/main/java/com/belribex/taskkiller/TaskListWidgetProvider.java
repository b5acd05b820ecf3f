/*
 * Home-screen widget listing today's tasks. onUpdate builds one RemoteViews layout with three
 * parts: an add button that opens MantainActivity to add a task for today, a list whose rows come
 * from TodayTasksUpdateService, and a row template that opens TaskDetailActivity. It then applies
 * that layout to every instance of this provider. Other code calls notifyWidget, whose broadcast
 * comes back through onReceive and makes the list reload its data.
 */
package com.belribex.taskkiller;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

public class TaskListWidgetProvider extends AppWidgetProvider {
    public static final String BT_REFRESH_ACTION = "com.belribex.taskkiller.BT_REFRESH_ACTION";
    public static final String EXTRA_ITEM = "com.belribex.taskkiller.EXTRA_ITEM";
    ComponentName thisWidget; 
    RemoteViews views;
    int appWidgetId;
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Only the first id is stored; the update below targets all instances through the
		// ComponentName instead.
		appWidgetId = appWidgetIds[0];
		thisWidget = new ComponentName(context, TaskListWidgetProvider.class);
		
		views = new RemoteViews(context.getPackageName(), R.layout.task_list_widget_form);
		
		// 添加待办
		Intent btIntent = new Intent();
		btIntent.setComponent(new ComponentName("com.belribex.taskkiller", "com.belribex.taskkiller.MantainActivity"));
		btIntent.putExtra("OPERATE_TYPE", "ADD");
		btIntent.putExtra("DATE", "今天");
		
		// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the extras set above.
		PendingIntent btPendingIntent = PendingIntent.getActivity(context, 0, 
				btIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.img_widget_add, btPendingIntent);

		// 待办列表
		Intent serviceIntent = new Intent(context, TodayTasksUpdateService.class);
		views.setRemoteAdapter(R.id.lst_today_task, serviceIntent);
		
		// 待办列表的Intent
		Intent detailIntent = new Intent();
		detailIntent.setComponent(new ComponentName("com.belribex.taskkiller", "com.belribex.taskkiller.TaskDetailActivity"));
		PendingIntent pendingIntentTemplate = PendingIntent.getActivity(
				context, 1, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    // A tapped row's fill-in intent is merged into this template, so one PendingIntent serves
	    // every row.
	    views.setPendingIntentTemplate(R.id.lst_today_task, pendingIntentTemplate);
		
		appWidgetManager.updateAppWidget(thisWidget, views);
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(BT_REFRESH_ACTION)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TaskListWidgetProvider.class));
			try {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Makes the list's remote adapter fetch its rows again; the call exists only
					// from API 11, hence the guard.
					appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.lst_today_task);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Every intent is passed on, so the standard widget update broadcasts still reach
		// onUpdate.
		super.onReceive(context, intent);
	}

	public static void notifyWidget(Context context) {
		// setPackage limits delivery to receivers inside this app.
		Intent intent = new Intent().setAction(TaskListWidgetProvider.BT_REFRESH_ACTION).setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
