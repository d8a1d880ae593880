/*
 * Stand-in for the reporting engine's input saver: turns the data submitted from an input report
 * into insert, update and delete statements (values always as parameters) on the report's data
 * sources.
 *
 * Submitted data: "B3=\"value\";C3=\"value\"..." (cell name of the calculated report, then the value
 * quoted and backslash-escaped), as the import writes it. Submitted values are also set on the
 * cached report.
 *
 * Save rules: the report's custom property "inputSave", a JSON array of rules
 *   {"name":"ds1", "dataSource":"gezdemo", "table":"demo_orders", "keys":["ORDER_ID"],
 *    "fields":{"ORDER_ID":"A", "AMOUNT":"E", "NOTE":"B1"}}
 * A field bound to a column ("E") takes that column of every data row (row type -91) and of every
 * submitted row below the report, one record per row; a field bound to a cell ("B1") takes that
 * cell in every record. A rule without column fields makes one record. Only records with a
 * submitted cell are saved. dataSource may be left out (the context's default data source).
 *
 * Submit type per rule name (setSubmitType, {"ds1":"insert"|"update"|"delete"|"auto"}; auto when
 * not given): insert, update or delete every record by its keys as shown before the submit; auto
 * updates a record whose shown keys exist in the table and inserts the others. An inserted record
 * whose keys exist already is updated instead, or refused with key-repeat errors on.
 *
 * Saving by the listener (setSaveDataByProcessor): the statements are not run but handed to the
 * listener's public method saveData(List<InputSQL>, Context, HttpServletRequest), which it must
 * have.
 */
package com.runqian.report4.input;

import com.runqian.base4.util.ArgumentTokenizer;
import com.runqian.base4.util.Escape;
import com.runqian.base4.util.SQLTool;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.runqian.report4.usermodel.IConnectionFactory;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.IRowCell;
import com.runqian.report4.usermodel.input.IInputListener;
import com.runqian.report4.usermodel.input.InputSQL;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebDataSaverWithSubmit {

	private static final String RULES = "inputSave";

	private final IReport report;
	private final Context context;
	private final IInputListener listener;
	private final HttpServletRequest request;
	private boolean keyRepeatError;
	private boolean autoCommit = true;
	private JSONObject submitType;
	private boolean saveDataByProcessor;
	private HashMap conns;
	private String data;

	public WebDataSaverWithSubmit(IReport report, Context context, IInputListener listener,
			HttpServletRequest request, HttpServletResponse response) {
		this.report = report;
		this.context = context == null ? new Context() : context;
		this.listener = listener;
		this.request = request;
	}

	/**
	 * On: inserting a record whose keys exist already is an error (off: that record is updated).
	 */
	public void setKeyRepeatError(boolean keyRepeatError) {
		this.keyRepeatError = keyRepeatError;
	}

	/**
	 * On: save commits and closes its connections and tells the listener. Off: the connections
	 * are left open in the map given to setConns for the caller to commit or roll back.
	 */
	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	public void setSubmitType(JSONObject submitType) {
		this.submitType = submitType;
	}

	/**
	 * On: the statements are made but not run; the listener saves the data (see the class comment).
	 */
	public void setSaveDataByProcessor(boolean saveDataByProcessor) {
		this.saveDataByProcessor = saveDataByProcessor;
	}

	/**
	 * Map (data source name -> connection) the connections of a submit are kept in.
	 */
	public void setConns(HashMap conns) {
		this.conns = conns;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Saves the submitted data.
	 */
	public void save() throws Exception {
		Map<String, String> values = parseData(data);
		Map<String, Object> before = new HashMap<String, Object>();
		for (Map.Entry<String, String> e : values.entrySet()) {
			int[] rc = cellOf(e.getKey());
			if (rc != null && rc[0] <= report.getRowCount() && rc[1] <= report.getColCount()) {
				INormalCell cell = report.getCell(rc[0], (short) rc[1]);
				before.put(e.getKey(), cell.getValue());
				cell.setValue(e.getValue());
			}
		}
		List<InputSQL> sqls = new ArrayList<InputSQL>();
		HashMap own = new HashMap();
		boolean done = false;
		try {
			for (Rule rule : rules()) {
				String type = submitType != null && submitType.has(rule.name) ? submitType.optString(rule.name) : "auto";
				for (int row : rule.recordRows(values.keySet())) {
					if (!rule.touched(row, values.keySet())) {
						continue;
					}
					InputSQL sql = statement(rule, type, row, values, before, own);
					if (sql == null) {
						continue;
					}
					sqls.add(sql);
					if (!saveDataByProcessor) {
						execute(sql, connection(sql.getDsName(), own));
					}
				}
			}
			if (saveDataByProcessor) {
				handOver(sqls);
			}
			if (autoCommit) {
				DataSaverWithSubmit.commitAll(own);
			}
			done = true;
		} finally {
			if (autoCommit) {
				if (!done) {
					DataSaverWithSubmit.rollbackAll(own);
				}
				DataSaverWithSubmit.closeAllCon(own);
			}
		}
		if (autoCommit && listener != null) {
			listener.afterCommit();
		}
	}

	/** Hands the statements to the listener's saveData. */
	private void handOver(List<InputSQL> sqls) throws Exception {
		if (listener == null) {
			throw new Exception("no input listener to save the data");
		}
		Method m;
		try {
			m = listener.getClass().getMethod("saveData", List.class, Context.class, HttpServletRequest.class);
		} catch (NoSuchMethodException e) {
			throw new Exception("the input listener " + listener.getClass().getName() + " cannot save data");
		}
		try {
			m.invoke(listener, sqls, context, request);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			throw t instanceof Exception ? (Exception) t : new Exception(t);
		}
	}

	/** The statement for one record, or null when it has nothing to do. */
	private InputSQL statement(Rule rule, String type, int row, Map<String, String> values,
			Map<String, Object> before, HashMap own) throws Exception {
		Map<String, Object> now = new LinkedHashMap<String, Object>();
		Map<String, Object> old = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, String> f : rule.fields.entrySet()) {
			String cell = rule.cellName(f.getValue(), row);
			Object shown = cellValue(cell);
			Object prev = before.containsKey(cell) ? before.get(cell) : shown;
			Object val = values.containsKey(cell) ? typed(values.get(cell), prev) : shown;
			now.put(f.getKey(), val);
			old.put(f.getKey(), prev);
		}
		Map<String, String> keyInput = new LinkedHashMap<String, String>();
		List<Object> newKeys = new ArrayList<Object>();
		List<Object> oldKeys = new ArrayList<Object>();
		for (String k : rule.keys) {
			Object v = now.get(k);
			keyInput.put(k, v == null ? null : v.toString());
			newKeys.add(v);
			oldKeys.add(old.get(k));
		}
		if ("delete".equals(type)) {
			return blank(oldKeys) ? null : delete(rule, oldKeys, keyInput);
		}
		if ("update".equals(type)) {
			return blank(oldKeys) ? null : update(rule, now, oldKeys, keyInput);
		}
		if ("auto".equals(type) && !blank(oldKeys) && exists(rule, oldKeys, own)) {
			return update(rule, now, oldKeys, keyInput);
		}
		if (blank(new ArrayList<Object>(now.values()))) {
			return null;
		}
		if (!rule.keys.isEmpty() && !blank(newKeys) && exists(rule, newKeys, own)) {
			if (keyRepeatError) {
				throw new Exception("主键重复：" + rule.table + " " + keyInput);
			}
			return update(rule, now, newKeys, keyInput);
		}
		return insert(rule, now, keyInput);
	}

	private InputSQL insert(Rule rule, Map<String, Object> now, Map<String, String> keyInput) {
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (String f : now.keySet()) {
			cols.append(cols.length() > 0 ? "," : "").append(f);
			marks.append(marks.length() > 0 ? "," : "").append('?');
		}
		String sql = "insert into " + rule.table + " (" + cols + ") values (" + marks + ")";
		return new InputSQL(rule.ds, sql, now.values().toArray(), keyInput);
	}

	private InputSQL update(Rule rule, Map<String, Object> now, List<Object> keys, Map<String, String> keyInput) {
		StringBuilder sql = new StringBuilder("update " + rule.table + " set ");
		List<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : now.entrySet()) {
			sql.append(params.isEmpty() ? "" : ",").append(e.getKey()).append("=?");
			params.add(e.getValue());
		}
		sql.append(where(rule, keys, params));
		return new InputSQL(rule.ds, sql.toString(), params.toArray(), keyInput);
	}

	private InputSQL delete(Rule rule, List<Object> keys, Map<String, String> keyInput) {
		List<Object> params = new ArrayList<Object>();
		String sql = "delete from " + rule.table + where(rule, keys, params);
		return new InputSQL(rule.ds, sql, params.toArray(), keyInput);
	}

	private static String where(Rule rule, List<Object> keys, List<Object> params) {
		StringBuilder sb = new StringBuilder(" where ");
		for (int i = 0; i < rule.keys.size(); i++) {
			sb.append(i > 0 ? " and " : "").append(rule.keys.get(i)).append("=?");
			params.add(keys.get(i));
		}
		return sb.toString();
	}

	private boolean exists(Rule rule, List<Object> keys, HashMap own) throws Exception {
		List<Object> params = new ArrayList<Object>();
		String sql = "select count(*) from " + rule.table + where(rule, keys, params);
		Connection conn = connection(rule.ds, own);
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			bind(ps, params.toArray(), rule.ds);
			ResultSet rs = ps.executeQuery();
			return rs.next() && rs.getInt(1) > 0;
		} finally {
			ps.close();
		}
	}

	private void execute(InputSQL sql, Connection conn) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql.getSql());
		try {
			bind(ps, sql.getParams(), sql.getDsName());
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	private void bind(PreparedStatement ps, Object[] params, String ds) throws Exception {
		DataSourceConfig dsc = context.getDataSourceConfig(ds);
		for (int i = 0; i < params.length; i++) {
			if (dsc != null) {
				SQLTool.setObject(dsc.getDBType(), ps, i + 1, params[i], dsc.getDBCharset(), dsc.getClientCharset());
			} else {
				SQLTool.setObject(0, ps, i + 1, params[i], (byte) 0);
			}
		}
	}

	/**
	 * The open connection of the data source: from the submit's map, else a new one from the
	 * context's connection factory, with auto-commit off.
	 */
	private Connection connection(String ds, HashMap own) throws Exception {
		HashMap map = autoCommit || conns == null ? own : conns;
		Connection conn = (Connection) map.get(ds);
		if (conn == null) {
			IConnectionFactory factory = context.getConnectionFactory(ds);
			if (factory == null) {
				throw new Exception("no data source named " + ds);
			}
			conn = factory.getConnection();
			conn.setAutoCommit(false);
			map.put(ds, conn);
		}
		return conn;
	}

	private Object cellValue(String cell) {
		int[] rc = cellOf(cell);
		if (rc == null || rc[0] > report.getRowCount() || rc[1] > report.getColCount()) {
			return null;
		}
		Object v = report.getCell(rc[0], (short) rc[1]).getValue();
		return v instanceof String && ((String) v).length() == 0 ? null : v;
	}

	/** The submitted text as the type of the value it replaces; "" is null. */
	private static Object typed(String text, Object prev) {
		if (text == null || text.length() == 0) {
			return null;
		}
		try {
			if (prev instanceof Number) {
				return new BigDecimal(text.trim());
			}
			if (prev instanceof java.util.Date) {
				String t = text.trim();
				String pattern = t.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
				return new java.sql.Timestamp(new SimpleDateFormat(pattern).parse(t).getTime());
			}
		} catch (NumberFormatException e) {
			return text;
		} catch (ParseException e) {
			return text;
		}
		return text;
	}

	private static boolean blank(List<Object> values) {
		for (Object v : values) {
			if (v != null && v.toString().length() > 0) {
				return false;
			}
		}
		return true;
	}

	/** Cell name -> submitted text, in the order given. */
	private static Map<String, String> parseData(String data) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		ArgumentTokenizer at = new ArgumentTokenizer(data, ';');
		while (at.hasMoreTokens()) {
			String item = at.nextToken();
			int eq = item.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			String v = item.substring(eq + 1).trim();
			if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
				v = Escape.remove(v.substring(1, v.length() - 1));
			}
			map.put(item.substring(0, eq).trim().toUpperCase(), v);
		}
		return map;
	}

	/** {row, col} of a cell name such as "B3", or null. */
	static int[] cellOf(String name) {
		if (!ExcelNotation.isValidExcelNotation(name)) {
			return null;
		}
		int i = 0;
		int col = 0;
		while (Character.isLetter(name.charAt(i))) {
			col = col * 26 + (Character.toUpperCase(name.charAt(i)) - 'A' + 1);
			i++;
		}
		return new int[] { Integer.parseInt(name.substring(i)), col };
	}

	private List<Rule> rules() throws Exception {
		List<Rule> list = new ArrayList<Rule>();
		Map props = report.getCustomProperties();
		Object o = props == null ? null : props.get(RULES);
		if (o == null || o.toString().trim().length() == 0) {
			return list;
		}
		JSONArray arr = new JSONArray(o.toString());
		for (int i = 0; i < arr.length(); i++) {
			list.add(new Rule(arr.getJSONObject(i)));
		}
		return list;
	}

	/** One save rule (see the class comment). */
	private class Rule {
		final String name;
		final String ds;
		final String table;
		final List<String> keys = new ArrayList<String>();
		final Map<String, String> fields = new LinkedHashMap<String, String>();

		Rule(JSONObject json) throws Exception {
			name = json.optString("name", "");
			String d = json.optString("dataSource", "");
			ds = d.length() > 0 ? d : context.getDefDataSourceName();
			table = name(json.getString("table"));
			JSONArray k = json.optJSONArray("keys");
			for (int i = 0; k != null && i < k.length(); i++) {
				keys.add(name(k.getString(i)));
			}
			JSONObject f = json.getJSONObject("fields");
			for (Iterator it = f.keys(); it.hasNext();) {
				String field = (String) it.next();
				fields.put(name(field), f.getString(field).trim().toUpperCase());
			}
			for (String key : keys) {
				if (!fields.containsKey(key)) {
					throw new Exception("key " + key + " is not a field of the save rule of " + table);
				}
			}
		}

		/** A table or column name of the rule; anything else is refused. */
		private String name(String s) throws Exception {
			if (!s.matches("[A-Za-z_][A-Za-z0-9_$.]*")) {
				throw new Exception("bad name in the save rule: " + s);
			}
			return s;
		}

		private boolean hasColumns() {
			for (String target : fields.values()) {
				if (!ExcelNotation.isValidExcelNotation(target)) {
					return true;
				}
			}
			return false;
		}

		/** Rows of the records; 0 stands for the one record of a rule without column fields. */
		List<Integer> recordRows(Iterable<String> submitted) {
			List<Integer> rows = new ArrayList<Integer>();
			if (!hasColumns()) {
				rows.add(Integer.valueOf(0));
				return rows;
			}
			TreeSet<Integer> set = new TreeSet<Integer>();
			for (int r = 1; r <= report.getRowCount(); r++) {
				IRowCell rc = report.getRowCell(r);
				if (rc != null && rc.getRowType() == -91) {
					set.add(Integer.valueOf(r));
				}
			}
			for (String cell : submitted) {
				int[] rc = cellOf(cell);
				if (rc != null && rc[0] > report.getRowCount()) {
					set.add(Integer.valueOf(rc[0]));
				}
			}
			rows.addAll(set);
			return rows;
		}

		String cellName(String target, int row) {
			return ExcelNotation.isValidExcelNotation(target) ? target : target + row;
		}

		boolean touched(int row, java.util.Set<String> submitted) {
			for (String target : fields.values()) {
				if (submitted.contains(cellName(target, row))) {
					return true;
				}
			}
			return false;
		}
	}
}
