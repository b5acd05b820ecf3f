/*
 * Builds a device identifier as the MD5 of model, device ID and subscriber ID joined by '|', and
 * also returns the bare model name.
 */
package com.belribex.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 手机信息获取类，获取手机唯一ID等等
 */
public class PhoneUtils{

	public static String getUID(Context ctx){
		TelephonyManager mTm=(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = mTm.getDeviceId();
		String imsi = mTm.getSubscriberId();
		String mtype = android.os.Build.MODEL; // 手机型号
		return MD5.GetMD5Code(mtype+"|"+imei+"|"+imsi);
	}
	
	public static String getDevice(){
		return android.os.Build.MODEL; // 手机型号
	}
}
