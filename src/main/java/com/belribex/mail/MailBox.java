/*
 * Checks for new mail and notifies the user. checkMail runs only while a network is connected. It
 * calls MailReceiverService synchronously, and when the count is above zero it posts a
 * notification whose title carries the count and whose text is the newest unread subject. Tapping
 * the notification opens MailListActivity, and the phone vibrates once. A MailBox instance derives
 * its host from the address domain and can supply IMAP session properties.
 */
package com.belribex.mail;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Vibrator;

import com.belribex.taskkiller.R;
import com.belribex.utils.DBHelper;
import com.belribex.utils.NetworkUtils;

import java.util.Properties;

public class MailBox {

	String mailAddress;
	String password;
	String protocal;
	int  port;
	
	String host;
	
	public static String IMAP="imap";
	public static String POP3="pop3";
	
	public static int DEFAULT_POP3_PORT=110;
	public static int DEFAULT_IMAP_PORT=143;
	
	public MailBox(String mailAddress,String password,String protocal,int port){
		this.mailAddress=mailAddress;
		this.password=password;
		this.protocal=protocal;
		this.port=port;
		if(IMAP.equals(protocal)){
			host=IMAP+"."+mailAddress.substring(mailAddress.indexOf("@")+1);
		}else{
			host=POP3+"."+mailAddress.substring(mailAddress.indexOf("@")+1);
		}
	}
	public Properties getProperties(){
		// The properties are cloned so the IMAP settings added here never change the shared system
		// properties.
		Properties prop=(Properties)System.getProperties().clone();
		if(IMAP.equals(protocal)){
			prop.put("mail.store.protocol", IMAP); 
			prop.put("mail.imap.host", host); 
		}
		return prop;
	}
	
	public static void checkMail(Context context){
		
		if(NetworkUtils.isNetworkConnected(context)){
			int count=0;
	    	MailReceiverService mailService = new MailReceiverService(context);
			// This blocks the calling thread. The count is read only after receiving has finished.
			mailService.receiveMailBackground();
			count=mailService.getReceivedMailCount();
			if(count>0){
	        	showNotification(context,count);
			}
        }
	}
	
	private static void showNotification(Context ctx,int newMessageCount){
		
		String title="您收到"+newMessageCount+"封新邮件";
		String message=getLastestMessageSubject(ctx);
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);  
        Notification notification=new Notification(R.drawable.idodo, title,System.currentTimeMillis());  
        notification.flags=Notification.FLAG_AUTO_CANCEL;
    
        Intent mIntent=new Intent(ctx,MailListActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
        // The request code and the notification id are both R.string.app_name. Each new
        // notification therefore replaces the previous one, and FLAG_UPDATE_CURRENT updates the
        // existing PendingIntent.
        PendingIntent pi=PendingIntent.getActivity(ctx, R.string.app_name,mIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(ctx, title, message, pi);  
        notificationManager.notify(R.string.app_name, notification);
        //震动
        Vibrator vib=(Vibrator)ctx.getSystemService(Context.VIBRATOR_SERVICE);
        // No delay, then 200 ms on, 100 ms off and 200 ms on. The -1 means the pattern does not
        // repeat.
        long pattern[]={0,200,100,200};
        vib.vibrate(pattern, -1);
    }
	/**
	 * Counts mail rows with status -1.
	 */
	private static int getUnReadCount(Context ctx){
		int count=0;
		DBHelper dbHelper=new DBHelper(ctx);
		dbHelper.open();
		String sql="SELECT id FROM mail WHERE status=-1";
		Cursor cursor=dbHelper.rawQuery(sql,null);
		count=cursor.getCount();
		cursor.close();
		dbHelper.closeclose();
		return count;
	}
	private static String getLastestMessageSubject(Context ctx){
		String subject="";
		DBHelper dbHelper=new DBHelper(ctx);
		dbHelper.open();
		// Takes the title of the most recently received unread row whose send_time is 19
		// characters long. It returns "" when there is none.
		String sql="SELECT title FROM mail WHERE status=-1 and length(send_time)=19 order by receive_time desc";
		Cursor cursor=dbHelper.rawQuery(sql,null);
		if(cursor.moveToNext()){
			subject=cursor.getString(cursor.getColumnIndexOrThrow("title"));
		}
		cursor.close();
		dbHelper.closeclose();
		return subject;
	}
	
	private static int getThisRoundReceivedCount(Context ctx,String datetime){
		int count=0;
		DBHelper dbHelper=new DBHelper(ctx);
		dbHelper.open();
		// receive_time is compared as text, so the result is correct only if both values use the
		// same fixed-width format.
		String sql="SELECT id FROM mail WHERE status=-1 and receive_time>='"+datetime+"'";
		Cursor cursor=dbHelper.rawQuery(sql,null);
		count=cursor.getCount();
		cursor.close();
		dbHelper.closeclose();
		return count;
	}
}
