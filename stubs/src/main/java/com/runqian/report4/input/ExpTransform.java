/*
 * Stand-in for the reporting engine's expression splitter: cuts an expression into parts so that
 * names can be replaced one by one. Parts are names (letters, digits, '_', '$'; e.g. report1_B3),
 * numbers, quoted strings, "." and every other character on its own; joining the parts gives the
 * expression back.
 */
package com.runqian.report4.input;

import com.runqian.base4.util.Sentence;

import java.util.ArrayList;

public class ExpTransform {

	private final ArrayList parts = new ArrayList();

	/**
	 * name: the report the expression belongs to; not needed to split it.
	 */
	public ExpTransform(String exp, String name) {
		if (exp == null) {
			return;
		}
		int i = 0;
		int len = exp.length();
		while (i < len) {
			char c = exp.charAt(i);
			int end;
			if (c == '"' || c == '\'') {
				end = Sentence.scanQuotation(exp, i, '\\');
				end = end < 0 ? len : end + 1;
			} else if (Character.isLetter(c) || c == '_' || c == '$') {
				end = i + 1;
				while (end < len && isNamePart(exp.charAt(end))) {
					end++;
				}
			} else if (Character.isDigit(c)) {
				end = i + 1;
				while (end < len && (Character.isDigit(exp.charAt(end)) || exp.charAt(end) == '.')) {
					end++;
				}
			} else {
				end = i + 1;
			}
			parts.add(exp.substring(i, end));
			i = end;
		}
	}

	private static boolean isNamePart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}

	/**
	 * The live list of parts (strings); set a part to change the expression.
	 */
	public ArrayList getParts() {
		return parts;
	}

	/**
	 * The parts joined.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			sb.append(parts.get(i));
		}
		return sb.toString();
	}
}
