/* Stand-in for the reporting engine's data source: a named JDBC database, read from the settings, that makes connections. */
package com.runqian.report4.ide.base;

import com.runqian.base4.util.PwdUtils;
import com.runqian.base4.util.ReportError;
import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.usermodel.IConnectionFactory;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * A data source is read from mis2.properties by its name N:
 * - datasource.N.url, datasource.N.user, datasource.N.password, datasource.N.driver (JDBC driver
 *   class, optional), datasource.N.dbType;
 * - the name set in sys_datasourceName, when it has no datasource.N.url, takes the platform
 *   database's keys instead: db.url, db.user, db.password, db.driver, db.dbType.
 * Optional, with the same prefix: dbCharset, clientCharset, needTranContent, needTranSentence
 * (true/false). dbType codes, as the project's SQL builders use them: 0 HSQLDB, 1 Oracle,
 * 2 SQL Server, 9 DB2, 10 MySQL; 0 when not set.
 * A data source is handed out with its password as the settings hold it; the code that puts it
 * into a context encrypts it (PwdUtils.encrypt), and getConnection decrypts it.
 */
public class DataSource implements IConnectionFactory, Serializable {

	private static final long serialVersionUID = 1L;

	private final String driver;
	private final String url;
	private final String user;
	private String password;
	private final int dbType;
	private final String dbCharset;
	private final String clientCharset;
	private final boolean needTranContent;
	private final boolean needTranSentence;

	/**
	 * The data source the settings name so; a ReportError when they do not.
	 */
	public DataSource(String name) {
		String prefix = "datasource." + name + ".";
		if (ReadConfInfo.getProperty(prefix + "url") == null) {
			String sysName = ReadConfInfo.getProperty("sys_datasourceName");
			if (name == null || !name.equals(sysName) || ReadConfInfo.getProperty("db.url") == null) {
				throw new ReportError("no data source " + name + " in the settings");
			}
			prefix = "db.";
		}
		driver = setting(prefix + "driver");
		url = setting(prefix + "url");
		user = setting(prefix + "user");
		String pwd = ReadConfInfo.getProperty(prefix + "password");
		password = pwd == null ? "" : pwd;
		String type = setting(prefix + "dbType");
		dbType = type == null ? 0 : Integer.parseInt(type);
		dbCharset = setting(prefix + "dbCharset");
		clientCharset = setting(prefix + "clientCharset");
		needTranContent = "true".equalsIgnoreCase(setting(prefix + "needTranContent"));
		needTranSentence = "true".equalsIgnoreCase(setting(prefix + "needTranSentence"));
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getDBType() {
		return dbType;
	}

	public String getDBCharset() {
		return dbCharset;
	}

	public String getClientCharset() {
		return clientCharset;
	}

	public boolean getNeedTranContent() {
		return needTranContent;
	}

	public boolean getNeedTranSentence() {
		return needTranSentence;
	}

	/**
	 * A new connection; the password is taken as encrypted by PwdUtils.
	 */
	public Connection getConnection() throws Exception {
		if (driver != null) {
			Class.forName(driver);
		}
		return DriverManager.getConnection(url, user, PwdUtils.decrypt(password));
	}

	/** A setting, trimmed; null when not set or empty. */
	private static String setting(String key) {
		String v = ReadConfInfo.getProperty(key);
		return v == null || v.trim().length() == 0 ? null : v.trim();
	}
}
