/*
 * Reads one key from assets/norvofen.properties, opening and parsing the file anew on each call.
 */
package com.norvofen.union.util;

import android.content.Context;
import android.util.Log;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * Reads the SDK config assets/norvofen.properties.
 */
public class PropertyUtil {

	private static final String TAG = "PropertyUtil";

	private static final String CONFIG_FILE = "norvofen.properties";

	/**
	 * 获取配置中的配置项
	 * @param name 配置项key
	 * @param defval 默认值
	 * @return 读取到返回值，配置文件或配置项不存在时返回默认值
	 */
	public static String getConfig(Context context, String name, String defval) {
		Properties prop = new Properties();
		try {
			// Reading through a UTF-8 reader keeps non-ASCII values intact; Properties.load on a
			// raw stream would decode them as ISO-8859-1.
			Reader reader = new InputStreamReader(context.getAssets().open(CONFIG_FILE), "UTF-8");
			prop.load(reader);
			reader.close();
		} catch (Exception e) {
			Log.e(TAG, "读取配置失败: " + e.getMessage());
			// Any failure to open or parse returns the default, whatever the key.
			return defval;
		}
		return prop.getProperty(name, defval);
	}
}
