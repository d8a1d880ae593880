/* Stand-in for the reporting engine's calculation context: the params, macros, data sources and session a report is calculated with. */
package com.runqian.report4.usermodel;

import com.runqian.base4.util.PwdUtils;
import com.runqian.base4.util.ReportError;
import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.ide.base.DataSource;

import java.io.Serializable;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * The map getters take a copy flag: true answers a copy, false the context's own map.
 * A connection or default data source not set here is looked up in the start-up context (getInitCtx).
 * So are a data source's settings and connection factory, and then the settings (mis2.properties,
 * see ide.base.DataSource): a data source they name is taken from there.
 */
public class Context implements Serializable {

	private static final long serialVersionUID = 1L;

	private static Context initCtx;

	private final Map<Object, Object> params = new HashMap<Object, Object>();
	private final Map<Object, Object> macros = new HashMap<Object, Object>();
	/** Data source name -> its settings, connection factory, open connection; data set name -> data set. */
	private final Map<Object, Object> dbConfigs = new HashMap<Object, Object>();
	private final Map<Object, Object> connFactories = new HashMap<Object, Object>();
	private transient Map<Object, Object> connections = new HashMap<Object, Object>();
	private final Map<Object, Object> dataSets = new HashMap<Object, Object>();
	private transient HttpSession session;
	private String defDataSourceName;

	public Context() {
	}

	/**
	 * A context holding the same entries as src.
	 */
	public Context(Context src) {
		if (src != null) {
			params.putAll(src.params);
			macros.putAll(src.macros);
			dbConfigs.putAll(src.dbConfigs);
			connFactories.putAll(src.connFactories);
			connections().putAll(src.connections());
			dataSets.putAll(src.dataSets);
			session = src.session;
			defDataSourceName = src.defDataSourceName;
		}
	}

	/**
	 * The start-up context, which holds the data sources shared by all reports.
	 */
	public static synchronized Context getInitCtx() {
		if (initCtx == null) {
			initCtx = new Context();
		}
		return initCtx;
	}

	public static synchronized void setInitCtx(Context ctx) {
		initCtx = ctx;
	}

	/**
	 * Charset of the pages: the setting jspCharset, UTF-8 when not set.
	 */
	public static String getJspCharset() {
		String cs = ReadConfInfo.getProperty("jspCharset");
		return cs == null || cs.trim().length() == 0 ? "UTF-8" : cs.trim();
	}

	/**
	 * Web folder of the report definitions: the setting mainDir, /reportFiles when not set.
	 */
	public static String getMainDir() {
		String dir = ReadConfInfo.getProperty("mainDir");
		return dir == null || dir.trim().length() == 0 ? "/reportFiles" : dir.trim();
	}

	public void setParamValue(String name, Object value) {
		params.put(name, value);
	}

	public Object getParamValue(String name) {
		return params.get(name);
	}

	public boolean containsParam(String name) {
		return params.containsKey(name);
	}

	/**
	 * Replaces all params by the entries of map.
	 */
	public void setParamMap(Map map) {
		params.clear();
		if (map != null) {
			params.putAll(map);
		}
	}

	public Map getParamMap(boolean copy) {
		return copy ? new HashMap<Object, Object>(params) : params;
	}

	/**
	 * A copy of all params.
	 */
	public Map getAllParamMap() {
		return new HashMap<Object, Object>(params);
	}

	public void setMacroValue(String name, String value) {
		macros.put(name, value);
	}

	public String getMacroValue(String name) {
		return (String) macros.get(name);
	}

	public Map getMacroMap(boolean copy) {
		return copy ? new HashMap<Object, Object>(macros) : macros;
	}

	public Map getDBConfigMap(boolean copy) {
		return copy ? new HashMap<Object, Object>(dbConfigs) : dbConfigs;
	}

	public void setDataSourceConfig(String name, DataSourceConfig config) {
		dbConfigs.put(name, config);
	}

	/**
	 * The settings of the data source set here, else in the start-up context, else made from the
	 * data source the settings name so; null when none.
	 */
	public DataSourceConfig getDataSourceConfig(String name) {
		DataSourceConfig config = (DataSourceConfig) dbConfigs.get(name);
		if (config == null && this != getInitCtx()) {
			config = (DataSourceConfig) getInitCtx().dbConfigs.get(name);
		}
		if (config == null) {
			DataSource ds = settingsDataSource(name);
			if (ds != null) {
				config = new DataSourceConfig();
				config.setDBType(ds.getDBType());
				config.setDBCharset(ds.getDBCharset());
				config.setClientCharset(ds.getClientCharset());
				config.setNeedTranContent(ds.getNeedTranContent());
				config.setNeedTranSentence(ds.getNeedTranSentence());
			}
		}
		return config;
	}

	public void setConnectionFactory(String name, IConnectionFactory factory) {
		connFactories.put(name, factory);
	}

	/**
	 * The connection factory set here, else in the start-up context, else the data source the
	 * settings name so; null when none.
	 */
	public IConnectionFactory getConnectionFactory(String name) {
		IConnectionFactory factory = (IConnectionFactory) connFactories.get(name);
		if (factory == null && this != getInitCtx()) {
			factory = (IConnectionFactory) getInitCtx().connFactories.get(name);
		}
		if (factory == null) {
			factory = settingsDataSource(name);
		}
		return factory;
	}

	public Map getConnectionFactoryMap(boolean copy) {
		return copy ? new HashMap<Object, Object>(connFactories) : connFactories;
	}

	public void setConnection(String name, Connection conn) {
		connections().put(name, conn);
	}

	/**
	 * The connection set under name here or in the start-up context, or null.
	 */
	public Connection getConnection(String name) {
		Connection conn = (Connection) connections().get(name);
		if (conn == null && this != getInitCtx()) {
			conn = (Connection) getInitCtx().connections().get(name);
		}
		return conn;
	}

	public Map getConnectionMap(boolean copy) {
		return copy ? new HashMap<Object, Object>(connections()) : connections();
	}

	/**
	 * Puts a data set made beforehand: calculating a report uses it instead of making the data set
	 * of that name.
	 */
	public void setDataSet(String name, DataSet ds) {
		dataSets.put(name, ds);
	}

	public Map getDataSetMap(boolean copy) {
		return copy ? new HashMap<Object, Object>(dataSets) : dataSets;
	}

	public void setDefDataSourceName(String name) {
		defDataSourceName = name;
	}

	/**
	 * The default data source set here, else the one of the start-up context.
	 */
	public String getDefDataSourceName() {
		if (defDataSourceName == null && this != getInitCtx()) {
			return getInitCtx().defDataSourceName;
		}
		return defDataSourceName;
	}

	public void setHttpSession(HttpSession session) {
		this.session = session;
	}

	public HttpSession getHttpSession() {
		return session;
	}

	/**
	 * The data source of that name in the settings, its password encrypted as a context holds it;
	 * null when the settings have none of that name.
	 */
	private static DataSource settingsDataSource(String name) {
		DataSource ds;
		try {
			ds = new DataSource(name);
		} catch (ReportError e) {
			return null;
		}
		ds.setPassword(PwdUtils.encrypt(ds.getPassword()));
		return ds;
	}

	/** Connections are not carried through serialization. */
	private Map<Object, Object> connections() {
		if (connections == null) {
			connections = new HashMap<Object, Object>();
		}
		return connections;
	}
}
