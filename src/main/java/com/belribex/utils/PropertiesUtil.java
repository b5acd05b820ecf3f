/*
 * Loads the config properties on the first lookup and answers every later key from that cached
 * set.
 */
package com.belribex.utils;

import java.io.InputStream;
import java.util.Properties;

/**
 * 读取类路径下/assets/config.properties的配置
 */
public class PropertiesUtil {
	private static Properties props = null;

	public static String getValueByKey(String key) {
		if (props == null) {
			Properties p = new Properties();
			try {
				InputStream in = PropertiesUtil.class.getResourceAsStream("/assets/config.properties");
				p.load(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A failed load, including a missing resource, still caches the empty set, so later
			// lookups return null without trying again.
			props = p;
		}
		return props.getProperty(key);
	}
}
