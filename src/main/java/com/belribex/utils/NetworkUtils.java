/*
 * Checks connectivity through ConnectivityManager and performs blocking HTTP requests whose
 * responses are decoded as GBK. request has a GET form and a POST form that return only the first
 * response line; requestEx returns the whole body. Failures are printed and yield the initial
 * empty string. requestByAsyn runs the GET form on a new thread.
 */
package com.belribex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络工具类
 */
public class NetworkUtils{  
    /** 
     * 判断是否有网络 
     * @param context 
     * @return  true 网络可用，false（包括wifi和gprs等）
     */  
    public static boolean isNetworkConnected(Context context){  
		// A null context gives false without touching any service.
		if(context!=null){
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				// Reports isAvailable of the active network, which can differ from whether a
				// connection is actually established.
				return mNetworkInfo.isAvailable();
			}
		}
		return false;  
    }  
  
    /** 
     * url请求，返回响应的第一行
     * @param urlStr 
     * @return 
     */  
    public static String request(final String urlStr) {  
        String result = "";  
        HttpURLConnection urlConn = null;  
        InputStreamReader input = null;
        try {  
            URL url = new URL(urlStr);  
            urlConn = (HttpURLConnection) url.openConnection();
            //是gbk编码，客户端也要设置成gbk
            urlConn.setRequestProperty("Accept-Charset", "GBK");
            urlConn.connect();
            input = new InputStreamReader(urlConn.getInputStream(),"GBK");  
            BufferedReader buffer = new BufferedReader(input);   
           	// Only the first line is read, and readLine returns null for an empty body.
           	result = buffer.readLine();
        } catch (Exception e) {  
            e.printStackTrace();  
        } finally {  
            // Closing errors are printed and swallowed, so whatever result was read is still
            // returned.
            try {
            	input.close();  
                urlConn.disconnect();
            } catch (Exception e) {  
                e.printStackTrace();  
            }  
        }  
        return result;  
    }
    
    /** 
     * url的POST请求，表单(UTF-8编码)放在请求体里而不在url里，返回响应的第一行
     * @param urlStr 
     * @param form 如 "a=1&b=2"，值已经URL编码
     * @return 
     */  
    public static String request(final String urlStr, final String form) {  
        String result = "";  
        HttpURLConnection urlConn = null;  
        try {  
            urlConn = (HttpURLConnection) new URL(urlStr).openConnection();
            urlConn.setRequestProperty("Accept-Charset", "GBK");
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Enabling output turns the request into a POST with the form as its body.
            urlConn.setDoOutput(true);
            OutputStream output = urlConn.getOutputStream();
            // The form is sent as UTF-8 bytes to match the declared Content-Type, while the
            // response below is decoded as GBK.
            output.write(form.getBytes("UTF-8"));
            output.close();
            BufferedReader buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "GBK"));
            result = buffer.readLine();
            buffer.close();
        } catch (Exception e) {  
            e.printStackTrace();  
        } finally {  
            // urlConn is null only when the URL was invalid or openConnection failed.
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }  
        return result;  
    }
    
    /** 
     * 异步请求函数
     * @param urlStr 
     */  
    public static void requestByAsyn(final String urlStr) {  
        // The thread is neither tracked nor joined, and the response is discarded.
        new Thread(new Runnable(){
        	@Override
			public void run() {
        		NetworkUtils.request(urlStr);  
        	}
        }).start();
    }
  
	/**
	 * url请求:response包含汉字
	 * 
	 * @param urlStr
	 * @return
	 */
	public static String requestEx(String urlStr) {
		String result = "";
		HttpURLConnection urlConn = null;
		InputStreamReader input = null;
		try {
			URL url = new URL(urlStr);
			urlConn = (HttpURLConnection) url.openConnection();
			// getInputStream connects implicitly, so no connect call is needed here.
			input = new InputStreamReader(urlConn.getInputStream(), "GBK");
			BufferedReader buffer = new BufferedReader(input);
			String inputLine = "";
			int len;
			char[] array = new char[5240];
			// Reads the whole body in chunks of up to 5240 chars and concatenates them until read
			// returns -1.
			while ((len = buffer.read(array)) != -1) {
				inputLine += new String(array, 0, len);
			}
			result = inputLine;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				input.close();
				urlConn.disconnect();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return result;
	}
  
    /* 
     * 当前网络连接类型 
     * cmwap ：China Mobile 中国移动 cmwap中国移动的无线应用协议接入模式为cmwap；
     *cmnet ：China Mobile 中国移动 Cmnet中国移动为互联网接入模式；
     *uniwap ：中国联通Wap接入模式； 
     *uninet  : 中国联通因特网接入模式； 
     *ctwap : 中国电信Wap接入模式； 
     *ctnet ：中国电信因特网接入模式； 
     */  
    public static int getAPNType(Context context) {  
        // Returns -1 with no active network, 1 for wifi, 3 for a mobile cmnet connection and 2 for
        // any other mobile connection; other network types also give -1.
        int netType = -1;  
        ConnectivityManager connMgr = (ConnectivityManager) context  
                .getSystemService(Context.CONNECTIVITY_SERVICE);  
  
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();  
        if (networkInfo == null) {  
            return netType;  
        }  
        int nType = networkInfo.getType();  
        if (nType == ConnectivityManager.TYPE_MOBILE) {  
            // getExtraInfo can be null on some mobile networks; that counts as other mobile.
            if ("cmnet".equalsIgnoreCase(networkInfo.getExtraInfo())) {  
                netType = 3;  
            } else {  
                netType = 2;  
            }  
        } else if (nType == ConnectivityManager.TYPE_WIFI) {  
            netType = 1;  
        }  
        return netType;  
    } 
 
	/**
	 * 判断WIFI网络是否可用
	 * @param context
	 * @return
	 */
	public static boolean isWifiConnected(Context context) {
		if(context!=null){
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Queries the wifi interface directly, so this can be true even when another network
			// is the active one.
			NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo != null) {
				return mWiFiNetworkInfo.isAvailable();
			}
		}
		return false;
	}
	
	/**
	 * 判断MOBILE网络是否可用
	 * @param context
	 * @return
	 */
	public static boolean isMobileConnected(Context context) {
		boolean result = false;
		if(context!=null){
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mMobileNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mMobileNetworkInfo != null) {
				// Reports isAvailable of the mobile interface, whatever network is currently
				// active.
				result = mMobileNetworkInfo.isAvailable();
			}
		}
		return result;
	}
}
