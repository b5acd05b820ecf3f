/*
 * Uploads the tables listed for backup to a sync server as one JSON payload, and records when an
 * upload succeeded. The constructor reads the logged-in username from the default preferences.
 * runBackup checks that username and network connectivity, then calls backup on a new thread.
 * backup builds the JSON through ClientDatabase and sends it with postTable; only after an HTTP
 * 200 does it store a flag and a timestamp in preferences. canBackup is a separate static check on
 * the tasks table.
 */
package com.belribex.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.NetworkUtils;
import com.belribex.utils.StrUtils;
import com.belribex.utils.Version;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

public class BackupManager {
	
	/**
	 * AUTO_BACKUP_KEY is set to "1" after a successful upload, and AUTO_BACKUP_TIME holds the time
	 * of the latest one as returned by DateTimeUtils.
	 */
	public static final String AUTO_BACKUP_KEY = "AUTO_BACKUP_KEY";
	public static final String AUTO_BACKUP_TIME = "AUTO_BACKUP_TIME";
	
	String phonenumber = "";
	/**
	 * Read only once, in the constructor, so an existing instance never sees a later login or
	 * logout; it defaults to an empty string, which turns runBackup into a no-op.
	 */
	final String userLogonUsername;
	Context ctx;

	/**
	 * 构造函数
	 * @param ctx 活动上下文
	 * @param phonenumber 手机号码
	 */
	public BackupManager(Context ctx, String phonenumber) {
		this.ctx = ctx;
		this.phonenumber = phonenumber;
		//获取当前登陆用户名
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		userLogonUsername = settings.getString("user_logon_username", "");
	}
	
	/**
	 * post数据到服务器
	 * @param url	接收数据的服务器路径
	 * @param content	传送的内容
	 * @param phonenumber 手机号码
	 * @param type	数据类型
	 * @param version	版本号
	 * @return 如果发送成功返回true，失败false
	 */
	private boolean postTable(String url, String content, String phonenumber, 
			String type, String version){
      boolean b = false;
      HttpPost httpRequest =new HttpPost(url);
      List<NameValuePair> params=new ArrayList<NameValuePair>(); 
      //内容形式为“长度|内容”
      params.add(new BasicNameValuePair("content", content.length()+"|"+content));
      params.add(new BasicNameValuePair("phonenumber", phonenumber));
      params.add(new BasicNameValuePair("type", type));
      params.add(new BasicNameValuePair("version", version));
      
      try{
    	  // All form fields are encoded as GBK, so the server must decode them with the same
    	  // charset.
    	  httpRequest.setEntity(new UrlEncodedFormEntity(params, "GBK"));//发出HTTP request   
          HttpClient httpClient = new DefaultHttpClient(); 
			// Connect and read timeouts are both 5000 ms, so a stalled server ends the call
			// instead of blocking it.
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 5000);
          HttpResponse httpResponse=httpClient.execute(httpRequest);
          if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
              b = true;
          }else{
        	  b = false;
          }
      }catch(ClientProtocolException e){
    	  e.printStackTrace();  
      }catch(UnsupportedEncodingException e){
    	  e.printStackTrace();   
      }catch(IOException e){
    	  e.printStackTrace(); 
      }
      return b;
	}
	
	/**
	 * 开始备份
	 */
	public void runBackup(){
		if (StrUtils.isNotEmpty(userLogonUsername)){
			//判断网络是否连接
			if(NetworkUtils.isNetworkConnected(ctx)){
				// The upload runs off the calling thread and its result is discarded; success
				// shows only through the preferences that backup writes.
				Thread t = new Thread(new Runnable(){
	            	public void run(){
	            		
						backup();
					
	            	}
				});
	            t.start();
			}
			
		}
	}
	
	/**
	 * 备份用户数据
	 * @return 上传成功(并记下备份时间)返回true，失败false
	 */
	public boolean backup(){
        //使用json格式传输
		ClientDatabase cd = new ClientDatabase(ctx);
		String[] tables = cd.getTableNames();
        String json = cd.getJson(tables);

		// The logged-in username is sent in the phonenumber field; the phonenumber given to the
		// constructor is not sent.
		if (!postTable(
				"http://sync-host.example/servlet/UserServlet", 
				json, userLogonUsername, "json", Version.getVersionCode(ctx))) {
			return false;
		}
		// This point is reached only after a 200 response, so a failed upload leaves the previous
		// timestamp untouched.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(AUTO_BACKUP_KEY, "1");
		editor.putString(AUTO_BACKUP_TIME, DateTimeUtils.getCurrentDateTime());
		editor.commit();
		return true;
	}
	/**
	 * 判断有否有需要备份的记录
	 */
	public static boolean canBackup(Context ctx){
		// Zero rows give false, and one row whose content equals the fixed string below gives
		// false; two or more rows give true whatever their content.
		boolean b = true;
		String strSQL = "SELECT content FROM tasks";
		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();
		Cursor rsContent = dbHelper.rawQuery(strSQL, null);
		int count = rsContent.getCount();
		if (count == 1){
			rsContent.moveToNext();
			String content = rsContent.getString(rsContent.getColumnIndexOrThrow("content"));
			if (content.equals("能做工作总结的待办提醒")){
				b = false;
			}
		}else if (count == 0){
			b = false;
		}
		//释放
		rsContent.close();
		dbHelper.closeclose();
		
		return b;
	}
}
