/* Stand-in for the reporting engine's escaping helper: backslash escapes for text put in script strings. */
package com.runqian.base4.util;

public class Escape {

	/**
	 * Escapes backslash, quotes, newline, return and tab with a backslash; null stays null.
	 */
	public static String add(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * add(s) in double quotes; null gives "".
	 */
	public static String addEscAndQuote(String s) {
		return "\"" + (s == null ? "" : add(s)) + "\"";
	}

	/**
	 * Undoes add: \n, \r, \t become the control characters, any other escaped character stands for itself.
	 */
	public static String remove(String s) {
		if (s == null || s.indexOf('\\') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n == 't' ? '\t' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
