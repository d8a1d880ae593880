package com.ixrotor.common.loadresource;

import com.ixrotor.common.log.GEZLoggerManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The report settings: the properties file reportConfig.properties at the classpath root (UTF-8),
 * read afresh on each call.
 */
public class SourceUtil {

	private static final String CONFIG_FILE = "reportConfig.properties";

	/**
	 * The settings as a new map; empty (and logged) if the file is missing or unreadable.
	 */
	public static Map<String, String> loadReportConfig() {
		Map<String, String> map = new HashMap<String, String>();
		InputStream is = SourceUtil.class.getClassLoader().getResourceAsStream(CONFIG_FILE);
		if (is == null) {
			GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, CONFIG_FILE + " not found on the classpath");
			return map;
		}
		try {
			Properties props = new Properties();
			props.load(new InputStreamReader(is, "UTF-8"));
			for (String name : props.stringPropertyNames()) {
				map.put(name, props.getProperty(name));
			}
		} catch (IOException e) {
			GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, "cannot read " + CONFIG_FILE + ": " + e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return map;
	}

	/** Same as loadReportConfig. */
	public static Map<String, String> getReportConfigMap() {
		return loadReportConfig();
	}
}
