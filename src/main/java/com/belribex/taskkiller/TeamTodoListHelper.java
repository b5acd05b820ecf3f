package com.belribex.taskkiller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.belribex.mail.MailListActivity;
import com.belribex.utils.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 团队待办相关操作:加入团队、检查新待办并通知
 *
 */
public class TeamTodoListHelper {
	Context ctx;
	public TeamTodoListHelper(Context ctx){
		this.ctx=ctx;
	}
	
	public void joinTeam(String commandStr,String userName) {
		
		String teamId=commandStr.substring(commandStr.indexOf("]")+1);
		String joinUrl="";
		try {
			joinUrl="http://www.todoservice.example/servlet/TeamTodoListServlet?action=[JOIN_TEAM]"+"&teamid="+teamId+"&userid="+SettingUtils.getLogonName(ctx)
					+"&username="+URLEncoder.encode(userName,"GBK")
					+"&devicetoken="+Constant.DEVICE_TOKEN;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		NetworkUtils.requestByAsyn(joinUrl);
	}

	public boolean checkTodo(final String userId){
		boolean result=false;
		if(NetworkUtils.isNetworkConnected(ctx)){
            new Thread(new Runnable() {
                public void run() {
                	int count=getTodoCount(userId);
		    		if(count>0){//判断是否有新待办
		    			showNotification(ctx,count);
		    		}
                }
            }).start();
		}
		return result;
	}

	private int getTodoCount(String userId) {
		return 0;
	}
	
	
	
	/**
	 * 显示待办通知;
	 * @param ctx 上下文
	 * @param count 新待办数量
	 */
	@SuppressWarnings({ "deprecation"})
	private static void showNotification(Context ctx,int count) {

		String title="您收到"+count+"个新待办,抓紧办理哦";//通知标题
		String text="";//通知的内容

		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.idodo,title,System.currentTimeMillis());

		// When the flags=FLAG_AUTO_CANCEL, then don't need to cancel it.
		notification.flags=Notification.FLAG_AUTO_CANCEL;
		
		// Creates an Intent for the Activity
		Intent intent = new Intent(ctx,MailListActivity.class);
		
		// Starts in a new task and clears the activities above the target.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

        /**      
         * The last parameter @flags:
    	 * One of FLAG_CANCEL_CURRENT, FLAG_NO_CREATE, FLAG_ONE_SHOT, FLAG_UPDATE_CURRENT.
         */
		PendingIntent contentIntent = PendingIntent.getActivity(ctx,R.string.app_name,intent,PendingIntent.FLAG_UPDATE_CURRENT);

		// Sets the info for the views that show in the notification panel.
		notification.setLatestEventInfo(ctx,title,text,contentIntent);

		notificationManager.notify(R.string.app_name,notification);
		
		Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(new long[]{0,200,100,200}, -1);
		
	}
	
}
