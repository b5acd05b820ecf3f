/*
 * Reads string settings from the app's default SharedPreferences, returning def when the key is
 * absent.
 */
package com.belribex.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * 配置项读取
 */
public class Config {
	Context ctx;

	public Config(Context ctx) {
		this.ctx = ctx;
	}

	public String getValue(String key, String def) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, def);
	}
}
