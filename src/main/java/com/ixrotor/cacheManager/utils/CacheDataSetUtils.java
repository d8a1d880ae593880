package com.ixrotor.cacheManager.utils;

import com.fendavik.exception.FendavikException;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.dataset.ProcDataSetFactory;
import com.runqian.report4.dataset.SQLDataSetFactory;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.ProcDataSetConfig;
import com.ixrotor.cache.h2.H2Utils;
import com.ixrotor.cacheManager.domain.DataSetCacheDefine;
import com.ixrotor.cacheManager.domain.DataSetCacheInfo;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.show.utils.MD5Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data set cache, in the embedded H2 database (H2Utils). Two tables:
 * <ul>
 * <li>DataSetCacheDefines(cachedatasetname, cacheTime): the data sets that may be cached, named
 * "&lt;data source&gt;.&lt;data set&gt;", and the seconds a result stays valid (0: no limit). The
 * administrator fills it; an empty table turns the cache off.</li>
 * <li>DataSetCaches(DataSetHashCode, cachedatasetname, createTime, expireTime, data): the cached
 * results, by the hash of the data set with its params and macros (getDataSetHashCode).</li>
 * </ul>
 */
public class CacheDataSetUtils {

	private static final String MODULE = "DataSetCache";

	/** Columns by which a cache entry or definition may be looked up. */
	private static final String COL_HASH = "DataSetHashCode";
	private static final String COL_NAME = "cachedatasetname";

	/** Set once both tables are known to exist. */
	private static volatile boolean tablesReady = false;

	private final H2Utils h2 = new H2Utils();

	/**
	 * Creates the table described by json, unless it exists: tableName, colsName and colsType (comma
	 * lists of the same length, paired by position).
	 */
	public void createCacheByJson(JSONObject json) throws FendavikException {
		String sql;
		try {
			String[] names = json.getString("colsName").split(",");
			String[] types = json.getString("colsType").split(",");
			if (names.length != types.length) {
				throw new FendavikException(MODULE, GEZLoggerManager.LOGLEVEL_ERROR,
						"column names and types differ in number", null, json.toString());
			}
			StringBuilder sb = new StringBuilder("create table if not exists ").append(json.getString("tableName")).append(" (");
			for (int i = 0; i < names.length; i++) {
				sb.append(i > 0 ? ", " : "").append(names[i].trim()).append(' ').append(types[i].trim());
			}
			sql = sb.append(')').toString();
		} catch (JSONException e) {
			throw new FendavikException(MODULE, GEZLoggerManager.LOGLEVEL_ERROR, "bad table description", e, null);
		}
		Connection conn = h2.getConnection();
		try {
			h2.updateSQL(sql, conn);
		} finally {
			h2.close(conn);
		}
	}

	/**
	 * Whether the data set "&lt;data source&gt;.&lt;data set&gt;" may be cached (it is listed in
	 * DataSetCacheDefines). False when the cache cannot be read.
	 */
	public boolean canUseDataSetCache(String cacheDataSetName) {
		try {
			return getDataSetDefine(COL_NAME, cacheDataSetName) != null;
		} catch (FendavikException e) {
			return false;
		}
	}

	/**
	 * The key of a data set result: the hash of the data source, data set name, params and macros.
	 */
	public String getDataSetHashCode(DataSetConfig dsc, Context ctx) {
		StringBuilder sb = new StringBuilder();
		sb.append(dsc.getDataSourceName()).append('.').append(dsc.getName());
		sb.append('|').append(sorted(ctx.getParamMap(false)));
		sb.append('|').append(sorted(ctx.getMacroMap(false)));
		return MD5Utils.md5(sb.toString());
	}

	/**
	 * The valid cache entry whose column field (DataSetHashCode or cachedatasetname) has the
	 * value, or null. An expired entry is dropped.
	 */
	public DataSetCacheInfo getDataSetCacheInfo(String field, String value) throws FendavikException {
		String col = column(field);
		Connection conn = open();
		try {
			PreparedStatement ps = conn.prepareStatement("select DataSetHashCode, expireTime from DataSetCaches where "
					+ col + "=? order by createTime desc");
			ps.setString(1, value);
			ResultSet rs = ps.executeQuery();
			long now = System.currentTimeMillis();
			while (rs.next()) {
				String key = rs.getString(1);
				Timestamp expire = rs.getTimestamp(2);
				if (expire == null || expire.getTime() > now) {
					return new DataSetCacheInfo(key);
				}
				PreparedStatement del = conn.prepareStatement("delete from DataSetCaches where DataSetHashCode=?");
				del.setString(1, key);
				del.executeUpdate();
			}
			return null;
		} catch (SQLException e) {
			throw new FendavikException(MODULE, GEZLoggerManager.LOGLEVEL_ERROR, "cannot read the data set cache", e, null);
		} finally {
			h2.close(conn);
		}
	}

	/**
	 * The cached data set of the entry (found by hashCode), or null when it is gone.
	 */
	@SuppressWarnings("unchecked")
	public DataSet getDataSetCache(DataSetCacheInfo info, String hashCode) throws FendavikException {
		Connection conn = open();
		try {
			PreparedStatement ps = conn.prepareStatement(
					"select cachedatasetname, data from DataSetCaches where DataSetHashCode=?");
			ps.setString(1, hashCode != null ? hashCode : info.getKey());
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			String name = rs.getString(1);
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(2)));
			String[] cols = (String[]) in.readObject();
			List<Object[]> rows = (List<Object[]>) in.readObject();
			in.close();
			DataSet ds = new DataSet(name);
			for (int c = 0; c < cols.length; c++) {
				ds.addCol(cols[c]);
			}
			for (int r = 0; r < rows.size(); r++) {
				ds.addRow();
				Object[] row = rows.get(r);
				for (int c = 0; c < row.length; c++) {
					ds.setData(r + 1, c + 1, row[c]);
				}
			}
			return ds;
		} catch (Exception e) {
			throw new FendavikException(MODULE, GEZLoggerManager.LOGLEVEL_ERROR, "cannot read a cached data set", e, null);
		} finally {
			h2.close(conn);
		}
	}

	/**
	 * The definition whose column field (cachedatasetname) has the value, or null.
	 */
	public DataSetCacheDefine getDataSetDefine(String field, String value) throws FendavikException {
		String col = column(field);
		Connection conn = open();
		try {
			PreparedStatement ps = conn.prepareStatement("select cachedatasetname, cacheTime from DataSetCacheDefines where "
					+ col + "=?");
			ps.setString(1, value);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return new DataSetCacheDefine(rs.getString(1), rs.getInt(2));
		} catch (SQLException e) {
			throw new FendavikException(MODULE, GEZLoggerManager.LOGLEVEL_ERROR, "cannot read the data set cache", e, null);
		} finally {
			h2.close(conn);
		}
	}

	/**
	 * Computes the data set dsc with ctx through its factory and caches the result under its
	 * hash code, valid for the definition's cacheTime; answers the new entry.
	 */
	public DataSetCacheInfo createDataSetCache(DataSetCacheDefine define, DataSetConfig dsc, Context ctx)
			throws FendavikException {
		String key = getDataSetHashCode(dsc, ctx);
		byte[] data;
		try {
			DataSet ds = factory(dsc).createDataSet(ctx, dsc, true);
			String[] cols = new String[ds.getColCount()];
			for (int c = 0; c < cols.length; c++) {
				cols[c] = ds.getColName(c + 1);
			}
			List<Object[]> rows = new ArrayList<Object[]>();
			for (int r = 1; r <= ds.getRowCount(); r++) {
				Object[] row = new Object[cols.length];
				for (int c = 0; c < cols.length; c++) {
					row[c] = ds.getData(r, c + 1);
				}
				rows.add(row);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(cols);
			out.writeObject(rows);
			out.close();
			data = bytes.toByteArray();
		} catch (Exception e) {
			throw new FendavikException(MODULE, GEZLoggerManager.LOGLEVEL_ERROR,
					"cannot cache the data set " + define.getCacheDataSetName(), e, null);
		}
		long now = System.currentTimeMillis();
		Connection conn = open();
		try {
			PreparedStatement ps = conn.prepareStatement("merge into DataSetCaches (DataSetHashCode, cachedatasetname, "
					+ "createTime, expireTime, data) key (DataSetHashCode) values (?, ?, ?, ?, ?)");
			ps.setString(1, key);
			ps.setString(2, define.getCacheDataSetName());
			ps.setTimestamp(3, new Timestamp(now));
			ps.setTimestamp(4, define.getCacheTime() > 0 ? new Timestamp(now + define.getCacheTime() * 1000L) : null);
			ps.setBytes(5, data);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new FendavikException(MODULE, GEZLoggerManager.LOGLEVEL_ERROR, "cannot write the data set cache", e, null);
		} finally {
			h2.close(conn);
		}
		return new DataSetCacheInfo(key);
	}

	/**
	 * The factory of the data set, as the engine chooses it: the one its config names, else the
	 * stored-procedure or the SQL factory.
	 */
	private static IDataSetFactory factory(DataSetConfig dsc) throws Exception {
		String name = dsc.getFactoryClass();
		if (name != null && name.length() > 0) {
			return (IDataSetFactory) Class.forName(name).newInstance();
		}
		return dsc instanceof ProcDataSetConfig ? new ProcDataSetFactory() : new SQLDataSetFactory();
	}

	/** A connection with both tables in place. */
	private Connection open() throws FendavikException {
		Connection conn = h2.getConnection();
		if (tablesReady) {
			return conn;
		}
		try {
			h2.updateSQL("create table if not exists DataSetCacheDefines (cachedatasetname varchar(255) primary key, "
					+ "cacheTime integer default 0)", conn);
			h2.updateSQL("create table if not exists DataSetCaches (DataSetHashCode varchar(64) primary key, "
					+ "cachedatasetname varchar(255), createTime timestamp, expireTime timestamp, data blob)", conn);
			tablesReady = true;
		} catch (FendavikException e) {
			h2.close(conn);
			throw e;
		}
		return conn;
	}

	private static String column(String field) throws FendavikException {
		if (COL_HASH.equalsIgnoreCase(field)) {
			return COL_HASH;
		}
		if (COL_NAME.equalsIgnoreCase(field)) {
			return COL_NAME;
		}
		throw new FendavikException(MODULE, GEZLoggerManager.LOGLEVEL_ERROR, "unknown column " + field, null, null);
	}

	/** The entries of a params or macros map in key order, as text. */
	private static String sorted(Map map) {
		Map<String, String> sorted = new TreeMap<String, String>();
		if (map != null) {
			for (Object o : map.entrySet()) {
				Map.Entry e = (Map.Entry) o;
				sorted.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
			}
		}
		return sorted.toString();
	}
}
