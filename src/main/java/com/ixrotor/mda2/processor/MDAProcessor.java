/*
 * Builds an in-memory pivot cube from one SQL query and answers pivot commands against it, keeping
 * one cube per uniqueTip in a shared singleton. Loading turns each result row into a fact: its
 * measure values go to values, and its row and column dimension values each extend a tree of
 * Member nodes, with every node on the path recording the fact's index. Axis turns its tree,
 * expand flags and subtotal/total settings into a list of visible Item lines. show clips both
 * lists to a window and, for each row line, climbs from each fact's column leaf to the root,
 * feeding Acc aggregators for the column lines in the window. Commands other than sele/seleAll
 * need a cube already built under the same uniqueTip, and all of them go through one synchronized
 * method.
 */
package com.ixrotor.mda2.processor;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pivot cube processor. It builds a cube from the report's SQL over the JDBC connection it is
 * handed, keeps it per uniqueTip and answers the text commands of the pivot report service:
 * <ul>
 * <li>seleAll;stats;rowDims|orders;colDims|orders;table;window,flags; (sele: one dim per axis) builds the cube,
 * stats being "agg(field),..." with agg sum, count, dcount, avg, max or min</li>
 * <li>appeAll;R C rt ct;rowSub,colSub,rowTotal,colTotal positions;stats;label; turns subtotals and totals on ('' keeps the label 总计)
 * (appe;dim;begin|end;stats;label does it for one axis)</li>
 * <li>expa;dim;value;nextDim and coll;dim;value expand or collapse the header members of dim whose value
 * is value ('' = every member, "v0,v1,..." = the member on that path)</li>
 * <li>size gives {"RowDimNum":"n","ColDimNum":"m"}, the counts of visible header rows and columns</li>
 * <li>show;colBegin,rowBegin,colEnd,rowEnd (ends exclusive) gives {"rowheader":[Node],"colheader":[Node],
 * "data":[{"Values":[...]}]}, Node = {"length":n,"Values":[{"Value":v,"childrenCellNum":k,"children":[Node]}]},
 * each header line reaching one level per dim (blank cells under a collapsed member or a total),
 * and one data entry per measure holding its window row by row</li>
 * </ul>
 * The connection is left open: it belongs to the caller.
 */
public class MDAProcessor {
	/**
	 * Created lazily by InitProcessor; every caller of InitProcessor gets this instance, so the
	 * cubes of every uniqueTip share one map.
	 */
	private static MDAProcessor processor = null;
	// cubes by uniqueTip
	private Map<String, Cube> cubes = new HashMap<String, Cube>();

	/**
	 * Synchronized so two first calls cannot create two processors, each with its own cube map.
	 */
	public static synchronized MDAProcessor InitProcessor() {
		if (processor == null) {
			processor = new MDAProcessor();
		}
		return processor;
	}

	public JSONObject process(String command, Connection conn, String uniqueTip) throws JSONException {
		return process(command, conn, uniqueTip, null);
	}

	/**
	 * Synchronized on the processor, so commands for different uniqueTips also run one at a time,
	 * and a cube is never read while another command changes it. Splitting with limit -1 keeps
	 * trailing empty parts: "appeAll;R;top;;" still has parts[3] and parts[4] as empty strings.
	 */
	public synchronized JSONObject process(String command, Connection conn, String uniqueTip, Map<String, Object> params) throws JSONException {
		String[] parts = command.split(";", -1);
		String name = parts[0].trim();
		if ("seleAll".equals(name) || "sele".equals(name)) {
			// A new sele replaces any cube under the same uniqueTip, dropping its expand and
			// subtotal settings.
			Cube cube = new Cube(parts, conn, params);
			cubes.put(uniqueTip, cube);
			return cube.size();
		}
		Cube cube = cubes.get(uniqueTip);
		if (cube == null) {
			throw new IllegalStateException("No cube for " + uniqueTip + ": seleAll must come first");
		}
		if ("appeAll".equals(name)) {
			cube.appendAll(parts);
		} else if ("appe".equals(name)) {
			cube.append(parts);
		} else if ("expa".equals(name)) {
			cube.setExpanded(parts[1], parts[2], true);
		} else if ("coll".equals(name)) {
			cube.setExpanded(parts[1], parts[2], false);
		} else if ("show".equals(name)) {
			return cube.show(parts[1]);
		} else if (!"size".equals(name)) {
			throw new IllegalArgumentException("Unknown command: " + command);
		}
		// size and every state-changing command answer with the new counts, so the caller can
		// resize its grid after each change.
		return cube.size();
	}

	// facts, measures and the two header axes
	private static class Cube {
		/**
		 * Matches "sum(amount), avg(t.price)" as the pairs (sum, amount) and (avg, t.price); aggs
		 * and fields stay index-aligned, one entry per measure.
		 */
		private static final Pattern STAT = Pattern.compile("(\\w+)\\s*\\(([^()]*)\\)");
		private List<String> aggs = new ArrayList<String>();
		private List<String> fields = new ArrayList<String>();
		/**
		 * values.get(i) holds fact i's measure values and colLeaves.get(i) its deepest column
		 * member; load appends to both together, which keeps the indexes aligned.
		 */
		private List<Object[]> values = new ArrayList<Object[]>();
		private List<Member> colLeaves = new ArrayList<Member>();
		private Axis rowAxis;
		private Axis colAxis;

		Cube(String[] parts, Connection conn, Map<String, Object> params) {
			Matcher m = STAT.matcher(parts[1]);
			while (m.find()) {
				aggs.add(m.group(1).toLowerCase());
				fields.add(m.group(2).trim());
			}
			rowAxis = new Axis(parts[2], params == null ? null : params.get("rowDimStats"));
			colAxis = new Axis(parts[3], params == null ? null : params.get("colDimStats"));
			// SQL from params takes precedence; the table name in parts[4] is used only when that
			// SQL is absent or blank.
			String sql = params == null ? null : (String) params.get("sql");
			if (sql == null || "".equals(sql.trim())) {
				if ("".equals(parts[4].trim())) {
					throw new IllegalArgumentException("No SQL and no table for the cube");
				}
				sql = "select * from " + parts[4].trim();
			}
			load(conn, sql, params == null ? null : (List<?>) params.get("sqlParams"));
			// Members keep insertion order until this sort, which orders each member's children by
			// raw value, descending where the spec says desc.
			rowAxis.sort(rowAxis.root);
			colAxis.sort(colAxis.root);
		}

		private void load(Connection conn, String sql, List<?> sqlParams) {
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = conn.prepareStatement(sql);
				// Parameters are bound only when the SQL has a placeholder, and only as many as
				// both the statement and the list have: three values for a two-placeholder query
				// bind the first two.
				if (sqlParams != null && sql.indexOf('?') >= 0) {
					int n = Math.min(ps.getParameterMetaData().getParameterCount(), sqlParams.size());
					for (int i = 0; i < n; i++) {
						ps.setObject(i + 1, sqlParams.get(i));
					}
				}
				rs = ps.executeQuery();
				ResultSetMetaData md = rs.getMetaData();
				Map<String, Integer> columns = new HashMap<String, Integer>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// Keyed by upper-cased label so that indexes matches field names regardless of
					// case; with duplicate labels the last column wins.
					columns.put(md.getColumnLabel(i).toUpperCase(), i);
				}
				int[] rowIdx = indexes(columns, rowAxis.dims);
				int[] colIdx = indexes(columns, colAxis.dims);
				int[] valIdx = indexes(columns, fields);
				while (rs.next()) {
					// The fact index is the position its values get in values, and it is the
					// number recorded in every member along both axis paths.
					int fact = values.size();
					Object[] v = new Object[valIdx.length];
					for (int i = 0; i < v.length; i++) {
						v[i] = rs.getObject(valIdx[i]);
					}
					values.add(v);
					rowAxis.add(rs, rowIdx, fact);
					// Only the column leaf is kept: rows reach their facts through Member.facts,
					// while columns are matched by climbing parents from the leaf.
					colLeaves.add(colAxis.add(rs, colIdx, fact));
				}
			} catch (SQLException e) {
				// The query text goes into the message to show which statement failed; the
				// connection is not closed anywhere in this class.
				throw new IllegalStateException("Cube query failed: " + e.getMessage() + " [" + sql + "]", e);
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
					if (ps != null) {
						ps.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		// result set column of each field, matched without case and without a table prefix
		private static int[] indexes(Map<String, Integer> columns, List<String> names) {
			int[] rlt = new int[names.size()];
			for (int i = 0; i < rlt.length; i++) {
				String name = names.get(i).toUpperCase();
				Integer idx = columns.get(name);
				// Example: the field "T.AMOUNT" falls back to the column "AMOUNT" when no column
				// has the label "T.AMOUNT". A field found neither way stops the build.
				if (idx == null && name.indexOf('.') >= 0) {
					idx = columns.get(name.substring(name.lastIndexOf('.') + 1));
				}
				if (idx == null) {
					throw new IllegalArgumentException("Field " + names.get(i) + " is not in the cube query");
				}
				rlt[i] = idx;
			}
			return rlt;
		}

		void appendAll(String[] parts) {
			String flags = parts[1];
			// Padding with three commas makes missing positions read as empty strings: "top"
			// yields ["top","","","",...], so only row subtotals go to the top and everything else
			// goes to the end.
			String[] pos = (parts[2] + ",,,").split(",", -1);
			if (parts.length > 4 && parts[4].length() > 0 && !"''".equals(parts[4])) {
				rowAxis.totalLabel = parts[4];
				colAxis.totalLabel = parts[4];
			}
			// Flag letters are found anywhere in the text, so "R C rt ct" sets all four; 'R' and
			// 'C' are case-sensitive and do not match inside rt and ct.
			rowAxis.sub = flags.indexOf('R') >= 0;
			colAxis.sub = flags.indexOf('C') >= 0;
			rowAxis.total = flags.indexOf("rt") >= 0;
			colAxis.total = flags.indexOf("ct") >= 0;
			rowAxis.subBegin = "top".equals(pos[0].trim());
			colAxis.subBegin = "left".equals(pos[1].trim());
			rowAxis.totalBegin = "top".equals(pos[2].trim());
			colAxis.totalBegin = "left".equals(pos[3].trim());
		}

		// appe;dim;begin|end;stats;label: a total when dim is the axis' first dim, else subtotals
		void append(String[] parts) {
			Axis axis = axisOf(parts[1]);
			boolean begin = "begin".equals(parts[2].trim());
			// Subtotals are one switch per axis: turning them on for any non-first dim adds a
			// subtotal line for every expanded member of that axis at every level. parts[4]
			// becomes the total label exactly as written.
			if (axis.dims.indexOf(parts[1]) == 0) {
				axis.total = true;
				axis.totalBegin = begin;
				axis.totalLabel = parts[4];
			} else {
				axis.sub = true;
				axis.subBegin = begin;
			}
		}

		void setExpanded(String dim, String value, boolean expanded) {
			Axis axis = axisOf(dim);
			// The dim's position in its axis equals the tree level of its members.
			int level = axis.dims.indexOf(dim);
			String[] path = value.split(",", -1);
			List<Member> members = new ArrayList<Member>();
			axis.collect(axis.root, level, members);
			for (Member m : members) {
				// A single value matches members with that label under any parent. A comma path
				// with one value per level down to this dim matches only the member on that path,
				// e.g. "2023,Q1" for quarter at level 1.
				if ("''".equals(value) || value.equals(m.label) || (path.length == level + 1 && m.onPath(path))) {
					m.expanded = expanded;
				}
			}
		}

		private Axis axisOf(String dim) {
			if (rowAxis.dims.contains(dim)) {
				return rowAxis;
			}
			if (colAxis.dims.contains(dim)) {
				return colAxis;
			}
			throw new IllegalArgumentException("Unknown dimension: " + dim);
		}

		JSONObject size() throws JSONException {
			JSONObject rlt = new JSONObject();
			// The counts include subtotal and total lines, not just members.
			rlt.put("RowDimNum", String.valueOf(rowAxis.items().size()));
			rlt.put("ColDimNum", String.valueOf(colAxis.items().size()));
			return rlt;
		}

		JSONObject show(String window) throws JSONException {
			String[] w = window.split(",");
			// The window is "colBegin,rowBegin,colEnd,rowEnd"; cut clamps both ends, so an
			// out-of-range window yields a shorter or empty slice rather than an error.
			List<Item> rows = cut(rowAxis.items(), Integer.parseInt(w[1].trim()), Integer.parseInt(w[3].trim()));
			List<Item> cols = cut(colAxis.items(), Integer.parseInt(w[0].trim()), Integer.parseInt(w[2].trim()));

			// column positions of each column node (the root stands for the total)
			Map<Member, List<Integer>> colPos = new HashMap<Member, List<Integer>>();
			for (int j = 0; j < cols.size(); j++) {
				List<Integer> p = colPos.get(cols.get(j).node);
				if (p == null) {
					p = new ArrayList<Integer>();
					colPos.put(cols.get(j).node, p);
				}
				p.add(j);
			}
			JSONArray[] measureValues = new JSONArray[fields.size()];
			for (int k = 0; k < measureValues.length; k++) {
				measureValues[k] = new JSONArray();
			}
			for (Item row : rows) {
				Acc[][] acc = new Acc[cols.size()][fields.size()];
				Member rowNode = row.node;
				// Example: row line A has facts 0 and 1, fact 0 under column X and fact 1 under Y,
				// with window columns [X, Y, total]. X gets fact 0, Y gets fact 1, and the total
				// (the root) gets both. Ancestors outside the window are skipped.
				for (int f = 0; f < rowNode.factCount; f++) {
					int fact = rowNode.facts[f];
					Object[] v = values.get(fact);
					for (Member c = colLeaves.get(fact); c != null; c = c.parent) {
						List<Integer> p = colPos.get(c);
						if (p == null) {
							continue;
						}
						for (int j : p) {
							for (int k = 0; k < v.length; k++) {
								if (acc[j][k] == null) {
									acc[j][k] = new Acc();
								}
								acc[j][k].add(v[k]);
							}
						}
					}
				}
				// Each measure's array is row-major: a window of 2 rows and 3 columns gives 6
				// values, with row 0's three first. A cell that received no facts yields null.
				for (int k = 0; k < fields.size(); k++) {
					for (int j = 0; j < cols.size(); j++) {
						Object value = acc[j][k] == null ? null : acc[j][k].value(agg(row, cols.get(j), k));
						measureValues[k].put(value == null ? JSONObject.NULL : value);
					}
				}
			}
			JSONArray data = new JSONArray();
			for (int k = 0; k < measureValues.length; k++) {
				JSONObject measure = new JSONObject();
				measure.put("Values", measureValues[k]);
				data.put(measure);
			}
			JSONObject rlt = new JSONObject();
			rlt.put("rowheader", header(rows, rowAxis.dims.size()));
			rlt.put("colheader", header(cols, colAxis.dims.size()));
			rlt.put("data", data);
			return rlt;
		}

		// a subtotal line takes its dimension's statistic (rows first), any other cell the measure's own
		private String agg(Item row, Item col, int measure) {
			// A row subtotal's dim statistic wins over a column subtotal's, and either one
			// replaces the statistic of every measure in that cell; total lines and plain cells
			// use each measure's own.
			String stat = row.kind == Item.SUBTOTAL ? row.axis.dimStat(row.node.level) : null;
			if (stat == null && col.kind == Item.SUBTOTAL) {
				stat = col.axis.dimStat(col.node.level);
			}
			return stat == null ? aggs.get(measure) : stat;
		}

		private static List<Item> cut(List<Item> items, int begin, int end) {
			// Example: with 10 items, begin 8 and end 20 give items 8 and 9, while begin 12 gives
			// an empty list. The result is a view of the item list.
			begin = Math.max(0, Math.min(begin, items.size()));
			end = Math.max(begin, Math.min(end, items.size()));
			return items.subList(begin, end);
		}

		private static JSONArray header(List<Item> items, int full) throws JSONException {
			JSONArray rlt = new JSONArray();
			if (!items.isEmpty()) {
				rlt.put(node(items, 0, items.size(), 0, full));
			}
			return rlt;
		}

		// header tree of items[from, to) at depth: runs of items sharing a member become one cell;
		// every line reaches the full depth (one level per dim), blank below a collapsed member or a total
		private static JSONObject node(List<Item> items, int from, int to, int depth, int full) throws JSONException {
			JSONArray cells = new JSONArray();
			int i = from;
			while (i < to) {
				Item item = items.get(i);
				Object key = item.key(depth);
				int j = i + 1;
				// Keys are compared by identity. A member on the path groups the lines below it,
				// while a subtotal or total line deeper than its path uses itself as key and stays
				// a run of one. With year and quarter and 2023 expanded, Q1, Q2 and 2023's
				// subtotal share 2023 at depth 0 and form one cell spanning three lines.
				while (j < to && items.get(j).depth() > depth && items.get(j).key(depth) == key) {
					j++;
				}
				JSONArray children = new JSONArray();
				// Recursion continues until the line has a cell at every dim level (or its own
				// depth if larger), so collapsed members and totals still get cells below them.
				if (depth + 1 < Math.max(full, item.depth())) {
					children.put(node(items, i, j, depth + 1, full));
				}
				JSONObject cell = new JSONObject();
				// label gives "" below the line's own depth, which produces the blank cells under
				// a collapsed member or the total.
				cell.put("Value", item.label(depth));
				cell.put("childrenCellNum", children.length());
				cell.put("children", children);
				cells.put(cell);
				i = j;
			}
			JSONObject rlt = new JSONObject();
			rlt.put("length", cells.length());
			rlt.put("Values", cells);
			return rlt;
		}
	}

	// rows or columns: the dims, the member tree and the subtotal/total settings
	private static class Axis {
		/**
		 * dims and desc are index-aligned; dimStats maps a dim name to the statistic used for its
		 * members' subtotals.
		 */
		List<String> dims = new ArrayList<String>();
		List<Boolean> desc = new ArrayList<Boolean>();
		Map<?, ?> dimStats;
		/**
		 * The root (level -1, no value) records every fact of the axis and stands for the total
		 * line.
		 */
		Member root = new Member(null, null);
		boolean sub = false;
		boolean subBegin = false;
		boolean total = false;
		boolean totalBegin = false;
		String totalLabel = "总计";

		// spec: "d1,d2|asc,desc"
		Axis(String spec, Object dimStats) {
			String[] s = spec.split("\\|", -1);
			// Orders missing from the spec default to ascending: "year,quarter|desc" sorts years
			// descending and quarters ascending.
			String[] orders = s.length > 1 ? s[1].split(",") : new String[0];
			String[] names = s[0].split(",");
			for (int i = 0; i < names.length; i++) {
				dims.add(names[i].trim());
				desc.add(i < orders.length && "desc".equalsIgnoreCase(orders[i].trim()));
			}
			this.dimStats = (Map<?, ?>) dimStats;
		}

		Member add(ResultSet rs, int[] idx, int fact) throws SQLException {
			Member m = root;
			// Each member on the path from root to leaf records the fact, so a member's facts are
			// exactly the rows with its value combination.
			m.addFact(fact);
			for (int i = 0; i < idx.length; i++) {
				m = m.child(rs.getObject(idx[i]));
				m.addFact(fact);
			}
			return m;
		}

		void sort(Member m) {
			if (m.children.isEmpty()) {
				return;
			}
			Comparator<Member> cmp = new Comparator<Member>() {
				public int compare(Member a, Member b) {
					return compareValues(a.raw, b.raw);
				}
			};
			// Children of m are at level m.level + 1, so the root's children use the first dim's
			// order.
			Collections.sort(m.children, desc.get(m.level + 1) ? Collections.reverseOrder(cmp) : cmp);
			for (Member c : m.children) {
				sort(c);
			}
		}

		/**
		 * Descent stops at members of the wanted level, so rlt holds that level's members in tree
		 * order.
		 */
		void collect(Member m, int level, List<Member> rlt) {
			for (Member c : m.children) {
				if (c.level == level) {
					rlt.add(c);
				} else {
					collect(c, level, rlt);
				}
			}
		}

		// statistic of the subtotals of a level's members, null when none is set
		String dimStat(int level) {
			Object stat = dimStats == null ? null : dimStats.get(dims.get(level));
			// A blank statistic or "no" means no override, so agg falls back to the measure's own
			// statistic.
			if (stat == null || "".equals(stat.toString().trim()) || "no".equals(stat.toString().trim())) {
				return null;
			}
			return stat.toString().trim().toLowerCase();
		}

		// visible header lines in display order
		List<Item> items() {
			List<Item> rlt = new ArrayList<Item>();
			if (total && totalBegin) {
				rlt.add(new Item(this, root, Item.TOTAL));
			}
			for (Member m : root.children) {
				visible(m, rlt);
			}
			if (total && !totalBegin) {
				rlt.add(new Item(this, root, Item.TOTAL));
			}
			return rlt;
		}

		private void visible(Member m, List<Item> rlt) {
			// A member shows its children only when it is expanded and has children. Members start
			// collapsed, so a new cube shows just the first dim's members plus any total line.
			if (m.expanded && !m.children.isEmpty()) {
				if (sub && subBegin) {
					rlt.add(new Item(this, m, Item.SUBTOTAL));
				}
				for (Member c : m.children) {
					visible(c, rlt);
				}
				if (sub && !subBegin) {
					rlt.add(new Item(this, m, Item.SUBTOTAL));
				}
			} else {
				rlt.add(new Item(this, m, Item.MEMBER));
			}
		}
	}

	// a header member: one value of a dim under its parent, with the facts below it
	private static class Member {
		Object raw;
		String label;
		int level;
		Member parent;
		Member[] path;
		List<Member> children = new ArrayList<Member>();
		Map<Object, Member> childMap = new HashMap<Object, Member>();
		/**
		 * The array doubles from 4 when full; only the first factCount entries are valid.
		 */
		int[] facts = new int[4];
		int factCount = 0;
		boolean expanded = false;

		Member(Member parent, Object raw) {
			this.parent = parent;
			this.raw = raw;
			// A null value is labelled "" but keyed by null in childMap, so it remains a member of
			// its own.
			this.label = raw == null ? "" : String.valueOf(raw);
			this.level = parent == null ? -1 : parent.level + 1;
			this.path = new Member[level + 1];
			if (parent != null) {
				// path holds the members from level 0 down to this one, excluding the root; the
				// root's path is empty.
				System.arraycopy(parent.path, 0, path, 0, level);
				path[level] = this;
			}
		}

		Member child(Object raw) {
			Member c = childMap.get(raw);
			if (c == null) {
				c = new Member(this, raw);
				childMap.put(raw, c);
				children.add(c);
			}
			return c;
		}

		void addFact(int fact) {
			if (factCount == facts.length) {
				int[] t = new int[facts.length * 2];
				System.arraycopy(facts, 0, t, 0, factCount);
				facts = t;
			}
			facts[factCount++] = fact;
		}

		/**
		 * values must have at least path.length entries; setExpanded ensures this by requiring the
		 * count to equal level plus one.
		 */
		boolean onPath(String[] values) {
			for (int i = 0; i < path.length; i++) {
				if (!path[i].label.equals(values[i])) {
					return false;
				}
			}
			return true;
		}
	}

	// one visible header line: a member, the subtotal of an expanded member, or the total (root)
	private static class Item {
		static final int MEMBER = 0;
		static final int SUBTOTAL = 1;
		static final int TOTAL = 2;
		Axis axis;
		Member node;
		int kind;

		Item(Axis axis, Member node, int kind) {
			this.axis = axis;
			this.node = node;
			this.kind = kind;
		}

		int depth() {
			// This is the number of header levels the line fills: a member at level 1 fills 2, its
			// subtotal 3, and the total 1.
			return kind == TOTAL ? 1 : kind == SUBTOTAL ? node.level + 2 : node.level + 1;
		}

		Object key(int depth) {
			// Beyond its path the line returns itself, so node never merges it with another line
			// at that depth.
			return depth < node.path.length ? node.path[depth] : this;
		}

		String label(int depth) {
			if (depth >= depth()) {
				return "";
			}
			if (kind == TOTAL) {
				return axis.totalLabel;
			}
			// Below its path, a subtotal line shows its member's label with 合计 appended, e.g. 2023
			// becomes 2023合计.
			return depth < node.path.length ? node.path[depth].label : node.label + "合计";
		}
	}

	// running aggregate of one measure in one cell
	private static class Acc {
		/**
		 * rows counts every value, nulls included; count counts non-null values; sum takes numbers
		 * and numeric text and skips other values.
		 */
		long rows = 0;
		long count = 0;
		BigDecimal sum = null;
		Object max = null;
		Object min = null;
		Set<Object> distinct = new HashSet<Object>();

		void add(Object v) {
			rows++;
			if (v == null) {
				return;
			}
			count++;
			distinct.add(v);
			BigDecimal n = number(v);
			if (n != null) {
				sum = sum == null ? n : sum.add(n);
			}
			Object c = n != null ? n : v;
			// Numbers are compared as BigDecimal; when numbers mix with text, compareValues falls
			// back to text order.
			if (max == null || compareValues(c, max) > 0) {
				max = c;
			}
			if (min == null || compareValues(c, min) < 0) {
				min = c;
			}
		}

		Object value(String agg) {
			if (rows == 0) {
				return null;
			}
			if ("count".equalsIgnoreCase(agg)) {
				return count;
			}
			if ("dcount".equalsIgnoreCase(agg)) {
				return (long) distinct.size();
			}
			if ("sum".equalsIgnoreCase(agg)) {
				return plain(sum);
			}
			if ("avg".equalsIgnoreCase(agg)) {
				// The divisor is count, the non-null values: 10, null and 20 give 30 / 2 = 15. The
				// result is rounded to 16 significant digits by DECIMAL64, and non-numeric
				// non-null values also raise count.
				return sum == null ? null : plain(sum.divide(BigDecimal.valueOf(count), MathContext.DECIMAL64));
			}
			if ("max".equalsIgnoreCase(agg)) {
				return max instanceof BigDecimal ? plain((BigDecimal) max) : max == null ? null : String.valueOf(max);
			}
			if ("min".equalsIgnoreCase(agg)) {
				return min instanceof BigDecimal ? plain((BigDecimal) min) : min == null ? null : String.valueOf(min);
			}
			throw new IllegalArgumentException("Unknown statistic: " + agg);
		}
	}

	private static BigDecimal number(Object v) {
		try {
			if (v instanceof BigDecimal) {
				return (BigDecimal) v;
			}
			if (v instanceof Number || v instanceof String) {
				// Other numbers and text are parsed from their text form; text that is not a
				// number, and a double such as NaN, give null.
				return new BigDecimal(v.toString().trim());
			}
		} catch (NumberFormatException e) {
			// not a number
		}
		return null;
	}

	private static BigDecimal plain(BigDecimal n) {
		if (n == null || n.signum() == 0) {
			return n == null ? null : BigDecimal.ZERO;
		}
		// Example: 1200.00 strips to 1.2E+3 with scale -2, and setScale(0) turns it back into 1200
		// so the JSON shows plain digits. Any zero becomes BigDecimal.ZERO.
		n = n.stripTrailingZeros();
		return n.scale() < 0 ? n.setScale(0) : n;
	}

	// nulls first, then natural order of same-class values, else text order
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			// Null sorts before any value.
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b);
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		// Values of different classes compare as text, so Integer 9 and Long 10 put "10" before
		// "9".
		return String.valueOf(a).compareTo(String.valueOf(b));
	}
}
