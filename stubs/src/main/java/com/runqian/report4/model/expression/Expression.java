/* Stand-in for the reporting engine's expression: a small evaluator of the expression forms the project's code builds. */
package com.runqian.report4.model.expression;

import com.runqian.base4.util.ReportError;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.Row;
import com.runqian.report4.dataset.SQLDataSetFactory;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.runqian.report4.usermodel.Types;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The language (an expression may start with "="):
 * - literals: 12 (Integer, or Long), 1.5 (BigDecimal), 'text' or "text" (backslash escapes),
 *   true, false, null;
 * - names: a field of the row being tested (Row.test, with an expression made on a data set);
 *   else a param of the context; else, with an expression made on a report, a cell as A1 (its
 *   value); @name and @{name} are the param name of the context (null when it has none);
 * - ds.count(): the number of rows of the data set ds of the context;
 * - operators, from the loosest: or (||); and (&&); ! or not; == (=), != (<>), >, >=, <, <=,
 *   x in list(...); + (text joined when either side is text, null as ""), -; *, /, %; unary -;
 *   numbers compare as numbers, text that reads as a number compares with a number as one,
 *   dates with text as their text (as str());
 * - functions: if(c,a,b), isEmpty(x) (null, "" or an empty list), like(x,'*v?') (* any text,
 *   ? one character), list(a,...), str(x), date('yyyy-MM-dd'), dateTime('yyyy-MM-dd HH:mm:ss'),
 *   smap(v,list(k...),list(w...)) (the w at the place of v among the k, or null),
 *   encode(x) (URL-encoded, UTF-8), query2(dataSource,sql,arg...) (the first value of the first
 *   row of the query, its "?" bound to the args).
 * A syntax error (found at the first calculation), an unknown name or function and a value of the
 * wrong kind throw a ReportError.
 */
public class Expression {

	private static final Pattern CELL = Pattern.compile("[A-Za-z]{1,3}[0-9]+");

	private final IReport report;
	private final String text;
	/** The parsed expression, made at the first calculation. */
	private Node root;

	public Expression(Context ctx, String exp) {
		this((IReport) null, exp);
	}

	public Expression(IReport report, Context ctx, String exp) {
		this(report, exp);
	}

	/**
	 * An expression whose names may be the fields of ds, given a row with calculate(Row, Context).
	 */
	public Expression(DataSet ds, Context ctx, String exp) {
		this((IReport) null, exp);
	}

	private Expression(IReport report, String exp) {
		this.report = report;
		this.text = exp;
	}

	/**
	 * The value of the expression with the context's params and data sets.
	 */
	public Object calculate(Context ctx, boolean b) {
		return root().eval(new Env(ctx, null, report));
	}

	/**
	 * The spreadsheet form of the expression: on a report, a lone cell name gives the cell's name
	 * (b3 gives B3); anything else as calculate.
	 */
	public Object calcExcelExp(Context ctx, boolean b) {
		String t = text == null ? "" : text.trim();
		t = t.startsWith("=") ? t.substring(1).trim() : t;
		if (report != null && CELL.matcher(t).matches()) {
			return t.toUpperCase();
		}
		return calculate(ctx, b);
	}

	/**
	 * The value of the expression for a row of a data set (used by Row.test).
	 */
	public Object calculate(Row row, Context ctx) {
		return root().eval(new Env(ctx, row, report));
	}

	private Node root() {
		if (root == null) {
			if (text == null) {
				throw new ReportError("no expression");
			}
			root = new Parser(text).parse();
		}
		return root;
	}

	/** What names are looked up in. */
	private static class Env {
		final Context ctx;
		final Row row;
		final IReport report;

		Env(Context ctx, Row row, IReport report) {
			this.ctx = ctx;
			this.row = row;
			this.report = report;
		}
	}

	private abstract static class Node {
		abstract Object eval(Env env);
	}

	private static class Literal extends Node {
		final Object value;

		Literal(Object value) {
			this.value = value;
		}

		Object eval(Env env) {
			return value;
		}
	}

	private static class Param extends Node {
		final String name;

		Param(String name) {
			this.name = name;
		}

		Object eval(Env env) {
			return env.ctx == null ? null : env.ctx.getParamValue(name);
		}
	}

	private static class Name extends Node {
		final String name;

		Name(String name) {
			this.name = name;
		}

		Object eval(Env env) {
			if (env.row != null) {
				int c = env.row.getDataSet().getColNo(name);
				if (c > 0) {
					return env.row.getData(c);
				}
			}
			if (env.ctx != null && env.ctx.containsParam(name)) {
				return env.ctx.getParamValue(name);
			}
			if (env.report != null && CELL.matcher(name).matches()) {
				return cellValue(env.report, name);
			}
			throw new ReportError("unknown name in an expression: " + name);
		}
	}

	private static class DataSetCall extends Node {
		final String dataSet;
		final String method;

		DataSetCall(String dataSet, String method) {
			this.dataSet = dataSet;
			this.method = method;
		}

		Object eval(Env env) {
			Object ds = env.ctx == null ? null : env.ctx.getDataSetMap(false).get(dataSet);
			if (!(ds instanceof DataSet)) {
				throw new ReportError("no data set " + dataSet + " in the context");
			}
			if ("count".equalsIgnoreCase(method)) {
				return Integer.valueOf(((DataSet) ds).getRowCount());
			}
			throw new ReportError("unknown data set function: " + method);
		}
	}

	private static class Unary extends Node {
		final String op;
		final Node operand;

		Unary(String op, Node operand) {
			this.op = op;
			this.operand = operand;
		}

		Object eval(Env env) {
			Object v = operand.eval(env);
			if ("!".equals(op)) {
				return Boolean.valueOf(!truth(v));
			}
			if (v == null) {
				return null;
			}
			return arithmetic("-", Integer.valueOf(0), v);
		}
	}

	private static class Logic extends Node {
		final boolean and;
		final Node left;
		final Node right;

		Logic(boolean and, Node left, Node right) {
			this.and = and;
			this.left = left;
			this.right = right;
		}

		Object eval(Env env) {
			boolean l = truth(left.eval(env));
			if (and ? !l : l) {
				return Boolean.valueOf(l);
			}
			return Boolean.valueOf(truth(right.eval(env)));
		}
	}

	private static class Binary extends Node {
		final String op;
		final Node left;
		final Node right;

		Binary(String op, Node left, Node right) {
			this.op = op;
			this.left = left;
			this.right = right;
		}

		Object eval(Env env) {
			Object a = left.eval(env);
			Object b = right.eval(env);
			if ("==".equals(op)) {
				return Boolean.valueOf(same(a, b));
			}
			if ("!=".equals(op)) {
				return Boolean.valueOf(!same(a, b));
			}
			if ("in".equals(op)) {
				for (Object item : items(b)) {
					if (same(a, item)) {
						return Boolean.TRUE;
					}
				}
				return Boolean.FALSE;
			}
			if (op.startsWith("<") || op.startsWith(">")) {
				if (a == null || b == null) {
					return Boolean.FALSE;
				}
				int c = compare(a, b);
				boolean r = op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
				return Boolean.valueOf(r);
			}
			if ("+".equals(op) && (a instanceof String || b instanceof String)) {
				return (a == null ? "" : Variant2.toString(a)) + (b == null ? "" : Variant2.toString(b));
			}
			if (a == null || b == null) {
				return null;
			}
			return arithmetic(op, a, b);
		}
	}

	private static class Call extends Node {
		final String name;
		final List<Node> args;

		Call(String name, List<Node> args) {
			this.name = name;
			this.args = args;
		}

		Object eval(Env env) {
			String f = name.toLowerCase();
			if ("if".equals(f)) {
				count(2, 3);
				if (truth(args.get(0).eval(env))) {
					return args.get(1).eval(env);
				}
				return args.size() > 2 ? args.get(2).eval(env) : null;
			}
			List<Object> v = new ArrayList<Object>();
			for (Node n : args) {
				v.add(n.eval(env));
			}
			if ("list".equals(f)) {
				return v;
			}
			if ("isempty".equals(f)) {
				count(1, 1);
				Object x = v.get(0);
				return Boolean.valueOf(x == null || "".equals(x) || (x instanceof Collection && ((Collection) x).isEmpty()));
			}
			if ("like".equals(f)) {
				count(2, 2);
				if (v.get(0) == null || v.get(1) == null) {
					return Boolean.FALSE;
				}
				return Boolean.valueOf(like(Variant2.toString(v.get(0)), Variant2.toString(v.get(1))));
			}
			if ("str".equals(f)) {
				count(1, 1);
				return Variant2.text(v.get(0));
			}
			if ("date".equals(f)) {
				count(1, 1);
				Object x = v.get(0);
				if (x instanceof Date) {
					return java.sql.Date.valueOf(Variant2.text(new Timestamp(((Date) x).getTime())).substring(0, 10));
				}
				return x == null ? null : Types.getProperData((byte) 8, x.toString());
			}
			if ("datetime".equals(f)) {
				count(1, 1);
				Object x = v.get(0);
				if (x instanceof Date) {
					return new Timestamp(((Date) x).getTime());
				}
				return x == null ? null : Types.getProperData((byte) 10, x.toString());
			}
			if ("smap".equals(f)) {
				count(3, 3);
				List<Object> keys = items(v.get(1));
				List<Object> values = items(v.get(2));
				for (int i = 0; i < keys.size() && i < values.size(); i++) {
					if (same(v.get(0), keys.get(i))) {
						return values.get(i);
					}
				}
				return null;
			}
			if ("encode".equals(f)) {
				count(1, 1);
				try {
					return URLEncoder.encode(Variant2.toString(v.get(0)), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new ReportError(e.getMessage());
				}
			}
			if ("query2".equals(f)) {
				if (v.size() < 2) {
					count(2, 2);
				}
				return query(env.ctx, v);
			}
			throw new ReportError("unknown function in an expression: " + name);
		}

		private void count(int min, int max) {
			if (args.size() < min || args.size() > max) {
				throw new ReportError("wrong number of arguments of " + name + "()");
			}
		}
	}

	/** query2: the query runs as a SQL data set of the context, its args given as params. */
	private static Object query(Context ctx, List<Object> v) {
		Context c = new Context(ctx);
		SQLDataSetConfig dsc = new SQLDataSetConfig();
		dsc.setName("query2");
		dsc.setDataSourceName(v.get(0) == null ? null : v.get(0).toString());
		dsc.setSQL(Variant2.toString(v.get(1)));
		for (int i = 2; i < v.size(); i++) {
			String name = "query2 arg " + i;
			c.setParamValue(name, v.get(i));
			dsc.addParam("@{" + name + "}", (byte) 0);
		}
		DataSet ds = new SQLDataSetFactory().createDataSet(c, dsc, true);
		return ds.getRowCount() > 0 && ds.getColCount() > 0 ? ds.getData(1, 1) : null;
	}

	private static Object cellValue(IReport report, String name) {
		int i = 0;
		int col = 0;
		while (Character.isLetter(name.charAt(i))) {
			col = col * 26 + (Character.toUpperCase(name.charAt(i)) - 'A' + 1);
			i++;
		}
		int row = Integer.parseInt(name.substring(i));
		if (row < 1 || row > report.getRowCount() || col < 1 || col > report.getColCount()) {
			throw new ReportError("no cell " + name + " in the report");
		}
		INormalCell cell = report.getCell(row, (short) col);
		return cell == null ? null : cell.getValue();
	}

	static boolean truth(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		if (v instanceof Number) {
			return number(v).signum() != 0;
		}
		if (v instanceof String && ("true".equalsIgnoreCase((String) v) || "false".equalsIgnoreCase((String) v))) {
			return Boolean.parseBoolean((String) v);
		}
		throw new ReportError("not a condition: " + v);
	}

	/** The elements of a list, or the value alone. */
	static List<Object> items(Object v) {
		List<Object> list = new ArrayList<Object>();
		if (v instanceof Collection) {
			list.addAll((Collection) v);
		} else if (v instanceof Object[]) {
			for (Object o : (Object[]) v) {
				list.add(o);
			}
		} else {
			list.add(v);
		}
		return list;
	}

	static boolean same(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		return compare(a, b) == 0;
	}

	/** The order of two values that are not null. */
	static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return number(a).compareTo(number(b));
		}
		if (a instanceof Number && b instanceof String || a instanceof String && b instanceof Number) {
			BigDecimal na = parse(a);
			BigDecimal nb = parse(b);
			if (na != null && nb != null) {
				return na.compareTo(nb);
			}
		}
		if (a instanceof Date && b instanceof Date) {
			long x = ((Date) a).getTime();
			long y = ((Date) b).getTime();
			return x < y ? -1 : x == y ? 0 : 1;
		}
		if (a instanceof Boolean && b instanceof Boolean) {
			return ((Boolean) a).compareTo((Boolean) b);
		}
		return Variant2.text(a).compareTo(Variant2.text(b));
	}

	private static BigDecimal parse(Object v) {
		if (v instanceof Number) {
			return number(v);
		}
		try {
			return new BigDecimal(v.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static BigDecimal number(Object v) {
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof BigInteger) {
			return new BigDecimal((BigInteger) v);
		}
		if (v instanceof Double || v instanceof Float) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof Number) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		BigDecimal n = v instanceof String ? parse(v) : null;
		if (n == null) {
			throw new ReportError("not a number: " + v);
		}
		return n;
	}

	/**
	 * a op b: whole numbers give a whole number (Integer, Long or BigInteger; a division that does
	 * not come out even gives a Double); decimals give a BigDecimal.
	 */
	static Object arithmetic(String op, Object x, Object y) {
		BigDecimal a = number(x);
		BigDecimal b = number(y);
		boolean whole = whole(x) && whole(y);
		boolean real = x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float;
		BigDecimal r;
		if ("+".equals(op)) {
			r = a.add(b);
		} else if ("-".equals(op)) {
			r = a.subtract(b);
		} else if ("*".equals(op)) {
			r = a.multiply(b);
		} else {
			if (b.signum() == 0) {
				throw new ReportError("division by zero");
			}
			if ("%".equals(op)) {
				r = a.remainder(b);
			} else {
				r = a.divide(b, MathContext.DECIMAL64);
				if (whole && r.stripTrailingZeros().scale() > 0) {
					return Double.valueOf(r.doubleValue());
				}
			}
		}
		if (real) {
			return Double.valueOf(r.doubleValue());
		}
		if (whole) {
			BigInteger i = r.toBigInteger();
			if (i.bitLength() < 32) {
				return Integer.valueOf(i.intValue());
			}
			return i.bitLength() < 64 ? (Object) Long.valueOf(i.longValue()) : i;
		}
		return r;
	}

	private static boolean whole(Object v) {
		if (v instanceof String) {
			return parse(v) != null && parse(v).stripTrailingZeros().scale() <= 0 && v.toString().indexOf('.') < 0;
		}
		return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte
				|| v instanceof BigInteger;
	}

	private static boolean like(String text, String pattern) {
		StringBuilder re = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '*') {
				re.append(".*");
			} else if (c == '?') {
				re.append('.');
			} else {
				re.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
	}

	/** Recursive descent parser of the language above. */
	private static class Parser {
		private final String s;
		private int pos;

		Parser(String s) {
			this.s = s;
			skip();
			if (pos < s.length() && s.charAt(pos) == '=' && !s.startsWith("==", pos)) {
				pos++;
			}
		}

		Node parse() {
			Node n = or();
			skip();
			if (pos < s.length()) {
				throw error("unexpected " + s.substring(pos));
			}
			return n;
		}

		private Node or() {
			Node n = and();
			while (word("or") || symbol("||")) {
				n = new Logic(false, n, and());
			}
			return n;
		}

		private Node and() {
			Node n = not();
			while (word("and") || symbol("&&")) {
				n = new Logic(true, n, not());
			}
			return n;
		}

		private Node not() {
			if (word("not") || (!peek("!=") && symbol("!"))) {
				return new Unary("!", not());
			}
			return comparison();
		}

		private Node comparison() {
			Node n = additive();
			if (symbol("==")) {
				return new Binary("==", n, additive());
			}
			if (symbol("!=") || symbol("<>")) {
				return new Binary("!=", n, additive());
			}
			if (symbol(">=") || symbol("<=")) {
				return new Binary(s.substring(pos - 2, pos), n, additive());
			}
			if (symbol(">") || symbol("<")) {
				return new Binary(s.substring(pos - 1, pos), n, additive());
			}
			if (symbol("=")) {
				return new Binary("==", n, additive());
			}
			if (word("in")) {
				return new Binary("in", n, additive());
			}
			return n;
		}

		private Node additive() {
			Node n = multiplicative();
			while (true) {
				if (symbol("+")) {
					n = new Binary("+", n, multiplicative());
				} else if (symbol("-")) {
					n = new Binary("-", n, multiplicative());
				} else {
					return n;
				}
			}
		}

		private Node multiplicative() {
			Node n = unary();
			while (true) {
				if (symbol("*")) {
					n = new Binary("*", n, unary());
				} else if (symbol("/")) {
					n = new Binary("/", n, unary());
				} else if (symbol("%")) {
					n = new Binary("%", n, unary());
				} else {
					return n;
				}
			}
		}

		private Node unary() {
			if (symbol("-")) {
				return new Unary("-", unary());
			}
			if (symbol("+")) {
				return unary();
			}
			return primary();
		}

		private Node primary() {
			skip();
			if (pos >= s.length()) {
				throw error("the expression ends too early");
			}
			char c = s.charAt(pos);
			if (c == '(') {
				pos++;
				Node n = or();
				expect(")");
				return n;
			}
			if (c == '\'' || c == '"') {
				return new Literal(string(c));
			}
			if (Character.isDigit(c)) {
				return new Literal(numberLiteral());
			}
			if (c == '@') {
				pos++;
				if (pos < s.length() && s.charAt(pos) == '{') {
					int end = s.indexOf('}', pos);
					if (end < 0) {
						throw error("no } after @{");
					}
					String name = s.substring(pos + 1, end).trim();
					pos = end + 1;
					return new Param(name);
				}
				return new Param(identifier());
			}
			if (Character.isJavaIdentifierStart(c)) {
				String id = identifier();
				if ("true".equalsIgnoreCase(id)) {
					return new Literal(Boolean.TRUE);
				}
				if ("false".equalsIgnoreCase(id)) {
					return new Literal(Boolean.FALSE);
				}
				if ("null".equalsIgnoreCase(id)) {
					return new Literal(null);
				}
				if (symbol("(")) {
					return new Call(id, arguments());
				}
				if (symbol(".")) {
					String method = identifier();
					expect("(");
					if (!arguments().isEmpty()) {
						throw error(id + "." + method + "() takes no arguments");
					}
					return new DataSetCall(id, method);
				}
				return new Name(id);
			}
			throw error("unexpected " + s.substring(pos));
		}

		/** The arguments after "(", up to and with the ")". */
		private List<Node> arguments() {
			List<Node> args = new ArrayList<Node>();
			if (symbol(")")) {
				return args;
			}
			do {
				args.add(or());
			} while (symbol(","));
			expect(")");
			return args;
		}

		private String identifier() {
			skip();
			if (pos >= s.length() || !Character.isJavaIdentifierStart(s.charAt(pos))) {
				throw error("a name is wanted at " + s.substring(Math.min(pos, s.length())));
			}
			int start = pos;
			while (pos < s.length() && Character.isJavaIdentifierPart(s.charAt(pos))) {
				pos++;
			}
			return s.substring(start, pos);
		}

		private Object numberLiteral() {
			int start = pos;
			while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
				pos++;
			}
			if (pos + 1 < s.length() && s.charAt(pos) == '.' && Character.isDigit(s.charAt(pos + 1))) {
				pos++;
				while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
					pos++;
				}
				return new BigDecimal(s.substring(start, pos));
			}
			BigInteger i = new BigInteger(s.substring(start, pos));
			if (i.bitLength() < 32) {
				return Integer.valueOf(i.intValue());
			}
			return i.bitLength() < 64 ? (Object) Long.valueOf(i.longValue()) : new BigDecimal(i);
		}

		private String string(char quote) {
			StringBuilder sb = new StringBuilder();
			pos++;
			while (pos < s.length()) {
				char c = s.charAt(pos++);
				if (c == quote) {
					return sb.toString();
				}
				if (c == '\\' && pos < s.length()) {
					char e = s.charAt(pos++);
					sb.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e);
				} else {
					sb.append(c);
				}
			}
			throw error("a text is not closed");
		}

		/** Whether the word w (a whole word, any case) comes next; it is taken. */
		private boolean word(String w) {
			skip();
			int end = pos + w.length();
			if (end <= s.length() && s.regionMatches(true, pos, w, 0, w.length())
					&& (end == s.length() || !Character.isJavaIdentifierPart(s.charAt(end)))) {
				pos = end;
				return true;
			}
			return false;
		}

		/** Whether the symbol comes next; it is taken. */
		private boolean symbol(String sym) {
			if (peek(sym)) {
				pos += sym.length();
				return true;
			}
			return false;
		}

		private boolean peek(String sym) {
			skip();
			if (!s.startsWith(sym, pos)) {
				return false;
			}
			// "=" and "<", ">", "!" are not the start of a longer operator
			if (sym.length() == 1 && "=<>!".indexOf(sym.charAt(0)) >= 0 && pos + 1 < s.length()) {
				char next = s.charAt(pos + 1);
				if (next == '=' || (sym.equals("<") && next == '>')) {
					return false;
				}
			}
			return true;
		}

		private void expect(String sym) {
			if (!symbol(sym)) {
				throw error(sym + " is wanted at " + s.substring(Math.min(pos, s.length())));
			}
		}

		private void skip() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		private ReportError error(String message) {
			return new ReportError("expression " + s + ": " + message);
		}
	}
}
