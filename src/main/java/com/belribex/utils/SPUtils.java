/*
 * Reads and writes string values in the app's default shared preferences, keyed by name; a missing
 * key gives the default the caller passes.
 */
package com.belribex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SharedPreferences读写
 */
public class SPUtils {
	public static String getString(Context ctx, String key, String def) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getString(key, def);
	}

	public static void putString(Context ctx, String key, String value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		// commit writes synchronously, and its success flag is ignored.
		editor.commit();
	}
}
