/*
 * Reads the installed package's version name and a combined version code, returning the defaults
 * when the package lookup throws NameNotFoundException.
 */
package com.belribex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Version {
	public static String getVersion(Context context){
		String version = "未知";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pi.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	public static String getVersionCode(Context context){
		String code = "0";
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				// Int plus String concatenates: versionCode 3 with database version 7 gives "3" +
				// "07" = "307".
				code = pi.versionCode+getFormatDatabaseVersion();
				

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return code;
	}
	private static String getFormatDatabaseVersion(){
			// Pads single-digit versions to two digits.
			if(DBHelper.DATABASE_VERSION<=9){
				return "0"+DBHelper.DATABASE_VERSION;
			}
			return ""+DBHelper.DATABASE_VERSION;
	}
}
