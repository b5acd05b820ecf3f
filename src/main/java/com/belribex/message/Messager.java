/*
 * Registers this device for peer-to-peer push messages under the saved login phone number, and
 * sends notifications to other users addressed the same way. sendMessage builds a signed unicast
 * request. Its alias and alias type match what registerMe registers. Both calls run their network
 * work on a new thread and only print failures, so callers get no result back.
 */
package com.belribex.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belribex.utils.MD5;
import com.umeng.message.PushAgent;
import com.umeng.message.proguard.C;

import org.json.JSONException;

public class Messager{
	Context ctx;
	String phone;
	PushAgent mPushAgent;
	/**
	 * Alias type shared by registration and sending; a message reaches only aliases added under
	 * this same type.
	 */
	static String P2P_MESSAGE="P2P_MESSAGE";
	public Messager(Context ctx,PushAgent mPushAgent){
		this.ctx=ctx;
		this.mPushAgent=mPushAgent;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Read once here, so this instance never sees a later change to the saved login name.
		phone = settings.getString("user_logon_username", "");
	}
	public void registerMe(){
		new Thread(new Runnable(){
	        @Override
	        public void run() {
	        	try {
					// Adding an alias contacts the push service, hence the background thread; both
					// checked exceptions are only logged.
					mPushAgent.addAlias(phone, P2P_MESSAGE);
				} catch (C.e e1) {
					e1.printStackTrace();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
	        }
	    }).start();
	}
	
	public void sendMessage(String message,String toPhone){
		String msg=message;
		// The local phone shadows the field, so the recipient number, not this device's own, is
		// what the Runnable sends as alias.
		String phone=toPhone;
		new Thread(new Runnable(){
	        @Override
	        public void run() {
	        	String appkey="YOUR_UMENG_APPKEY";
	    		// The master secret does not ship in the app: it is read from the settings
	    		// (UMENG_APP_MASTER_SECRET), which nothing in the app writes.
	    		String appMasterSecret=PreferenceManager.getDefaultSharedPreferences(ctx).getString("UMENG_APP_MASTER_SECRET", "");
	    		String timestamp = System.currentTimeMillis() + "";
	    		// The token is the MD5 of the lower-cased key and secret plus the same timestamp
	    		// string sent below, so both must come from one reading of the clock.
	    		String validation_token = MD5.GetMD5Code(appkey.toLowerCase() + appMasterSecret.toLowerCase() + timestamp);
	    		
	    		try {
	    			AndroidUnicast unicast = new AndroidUnicast();
	    			unicast.setPredefinedKeyValue("appkey", appkey);
	    			unicast.setPredefinedKeyValue("timestamp", timestamp);
	    			unicast.setPredefinedKeyValue("validation_token", validation_token);
	    			// Devices register under their phone number as alias (registerMe), so the
	    			// recipient is addressed by alias, not by device token.
	    			unicast.setPredefinedKeyValue("type", "customizedcast");
	    			unicast.setPredefinedKeyValue("alias", phone);
	    			unicast.setPredefinedKeyValue("alias_type", P2P_MESSAGE);
	    			unicast.setPredefinedKeyValue("ticker", "Android unicast ticker");
	    			// The message text serves as both notification title and body.
	    			unicast.setPredefinedKeyValue("title", msg);
	    			unicast.setPredefinedKeyValue("text", msg);
	    			unicast.setPredefinedKeyValue("after_open", "go_app");
	    			unicast.setPredefinedKeyValue("display_type", "notification");
	    			unicast.setPredefinedKeyValue("production_mode", "true");
	    			unicast.send();
	    		} catch (Exception ex) {
	    			  ex.printStackTrace();
	    		}
	        }
	    }).start();
	}
}
