/*
 * Reads the logged-in user name from the default SharedPreferences. An unset key yields an empty
 * string, which isLogon treats as logged out.
 */
package com.belribex.taskkiller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belribex.utils.StrUtils;

/**
 * 设置工具类
 *
 */
public class SettingUtils {
    public static String getLogonName(Context ctx){
        SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(ctx);
        String username=settings.getString("user_logon_username", "");
        return username;
    }

    public static boolean isLogon(Context ctx){
        return StrUtils.isNotEmpty(getLogonName(ctx));
    }
}
