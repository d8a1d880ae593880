/* Stand-in for the reporting engine's cell notation: Excel-style cell names (A1, AB12) for row/column numbers. */
package com.runqian.report4.input;

public class ExcelNotation {

	/**
	 * The name of a cell, e.g. row 3, column 2 gives "B3".
	 */
	public static String toExcelNotation(int row, short col) {
		return toExcelCol(col) + row;
	}

	/**
	 * The letters of a 1-based column: 1 gives "A", 27 gives "AA".
	 */
	public static String toExcelCol(short col) {
		StringBuilder sb = new StringBuilder();
		int n = col;
		while (n > 0) {
			int r = (n - 1) % 26;
			sb.insert(0, (char) ('A' + r));
			n = (n - 1) / 26;
		}
		return sb.toString();
	}

	/**
	 * True for letters followed by a row number not starting with 0, in either case ("b3", "AB12").
	 */
	public static boolean isValidExcelNotation(String s) {
		if (s == null) {
			return false;
		}
		int i = 0;
		while (i < s.length() && Character.isLetter(s.charAt(i)) && s.charAt(i) < 128) {
			i++;
		}
		if (i == 0 || i > 3 || i == s.length() || s.charAt(i) == '0') {
			return false;
		}
		for (int k = i; k < s.length(); k++) {
			if (s.charAt(k) < '0' || s.charAt(k) > '9') {
				return false;
			}
		}
		return true;
	}
}
