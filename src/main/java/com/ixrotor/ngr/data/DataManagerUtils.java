package com.ixrotor.ngr.data;

import com.runqian.base4.util.ReportError;
import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.ide.base.DataSource;
import com.ixrotor.ngr.data.managers.DataSetTools;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Makes the managers of the data layer. The data sources are those of mis2.properties: the one
 * named by sys_datasourceName (keys db.*) and each datasource.&lt;name&gt;.url (keys
 * datasource.&lt;name&gt;.*), as the data source itself reads them; sys_datasourceName
 * "alone_model" names none.
 */
public class DataManagerUtils {

	private static final String DS_PREFIX = "datasource.";
	private static final String URL_SUFFIX = ".url";

	/**
	 * A new manager of the data sources of the settings.
	 */
	public static IDBManager newDBManager() {
		return new SettingsDBManager();
	}

	/**
	 * A new manager of the data sets (the data set descriptions of the report center).
	 */
	public static DataSetTools newDSManager() {
		return new DataSetTools();
	}

	/**
	 * Data sources read from the settings; each one once per manager.
	 */
	private static class SettingsDBManager implements IDBManager {

		private final Map<String, DataSource> dataSources = new HashMap<String, DataSource>();

		public DataSource getDataSource(String name) {
			if (name == null || name.trim().length() == 0) {
				name = ReadConfInfo.getProperty("sys_datasourceName");
				if (name == null) {
					return null;
				}
			}
			DataSource ds = dataSources.get(name);
			if (ds == null) {
				try {
					ds = new DataSource(name);
				} catch (ReportError e) {
					// not a data source of the settings
					return null;
				}
				dataSources.put(name, ds);
			}
			return ds;
		}

		public List<String> getDataSources(HttpServletRequest request) {
			List<String> names = new ArrayList<String>();
			String sysName = ReadConfInfo.getProperty("sys_datasourceName");
			if (sysName != null && sysName.trim().length() > 0 && !"alone_model".equals(sysName)
					&& ReadConfInfo.getProperty("db.url") != null) {
				names.add(sysName.trim());
			}
			for (String key : settingKeys()) {
				if (key.startsWith(DS_PREFIX) && key.endsWith(URL_SUFFIX)
						&& key.length() > DS_PREFIX.length() + URL_SUFFIX.length()) {
					String name = key.substring(DS_PREFIX.length(), key.length() - URL_SUFFIX.length());
					if (!names.contains(name)) {
						names.add(name);
					}
				}
			}
			return names;
		}

		public void release() {
			dataSources.clear();
		}
	}

	/**
	 * The keys of mis2.properties (the settings file ReadConfInfo reads).
	 */
	private static List<String> settingKeys() {
		List<String> keys = new ArrayList<String>();
		InputStream in = DataManagerUtils.class.getClassLoader().getResourceAsStream("mis2.properties");
		if (in == null) {
			return keys;
		}
		try {
			Properties p = new Properties();
			p.load(new InputStreamReader(in, "UTF-8"));
			for (Object key : p.keySet()) {
				keys.add(key.toString());
			}
			Collections.sort(keys);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception ignore) {
			}
		}
		return keys;
	}
}
