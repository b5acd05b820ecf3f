/*
 * Reads this app's first-install timestamp from the package manager and turns it into text through
 * DateTimeUtils.getFormatDateTime.
 */
package com.belribex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Date;

/**
 * 软件辅助类
 * 
 */
public class AppUtils {
	/**
	 * 获取app安装时间
	 * @return
	 */
	public static String getInstallDateTime(Context ctx) {
		// Stays at this initial empty value when the package lookup or the formatting throws, so
		// callers never see an exception.
		String dateTimeStr = "";
		PackageManager packageManager = ctx.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
			long firstInstallTime = packageInfo.firstInstallTime;
			Date date = new Date(firstInstallTime);
			dateTimeStr = DateTimeUtils.getFormatDateTime(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateTimeStr;
	}
}
