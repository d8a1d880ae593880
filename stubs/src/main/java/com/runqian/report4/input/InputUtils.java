/* Stand-in for the reporting engine's input helpers: turns the expression language's '=' comparison into script '=='. */
package com.runqian.report4.input;

import com.runqian.base4.util.Sentence;

public class InputUtils {

	/**
	 * Replaces each lone '=' from position start on by "==", leaving "==", "!=", "<=", ">=" and
	 * quoted strings as they are.
	 */
	public static String replaceEqual(String exp, int start) {
		if (exp == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(exp.length() + 8);
		sb.append(exp, 0, Math.min(start, exp.length()));
		int i = start;
		while (i < exp.length()) {
			char c = exp.charAt(i);
			if (c == '"' || c == '\'') {
				int end = Sentence.scanQuotation(exp, i, '\\');
				end = end < 0 ? exp.length() : end + 1;
				sb.append(exp, i, end);
				i = end;
				continue;
			}
			if (c == '=') {
				char prev = i > 0 ? exp.charAt(i - 1) : ' ';
				char next = i + 1 < exp.length() ? exp.charAt(i + 1) : ' ';
				if (next == '=') {
					sb.append("==");
					i += 2;
					continue;
				}
				if (prev != '!' && prev != '<' && prev != '>') {
					sb.append("==");
					i++;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
}
