/* Stand-in for the platform's settings reader: the key/value pairs of mis2.properties at the classpath root. */
package com.runqian.mis2.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class ReadConfInfo {

	private static Properties props;

	/**
	 * The value of a setting, or null when the file does not name it.
	 */
	public static String getProperty(String key) {
		return load().getProperty(key);
	}

	/**
	 * Same as getProperty (both spellings are called).
	 */
	public static String getPropery(String key) {
		return getProperty(key);
	}

	private static synchronized Properties load() {
		if (props == null) {
			Properties p = new Properties();
			InputStream in = ReadConfInfo.class.getClassLoader().getResourceAsStream("mis2.properties");
			if (in != null) {
				try {
					p.load(new InputStreamReader(in, "UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
			props = p;
		}
		return props;
	}
}
