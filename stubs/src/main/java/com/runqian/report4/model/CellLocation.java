/* Stand-in for the reporting engine's cell name (e.g. B3: column B, row 3). */
package com.runqian.report4.model;

public class CellLocation {

	private final int row;
	private final short col;

	private CellLocation(int row, short col) {
		this.row = row;
		this.col = col;
	}

	/**
	 * The cell named by text (column letters then row digits, e.g. "AB12"), or null when text is
	 * not a cell name.
	 */
	public static CellLocation parse(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim().toUpperCase();
		int i = 0;
		int col = 0;
		while (i < s.length() && s.charAt(i) >= 'A' && s.charAt(i) <= 'Z') {
			col = col * 26 + (s.charAt(i) - 'A' + 1);
			i++;
		}
		if (i == 0 || i == s.length() || col > Short.MAX_VALUE) {
			return null;
		}
		int row = 0;
		for (int j = i; j < s.length(); j++) {
			char ch = s.charAt(j);
			if (ch < '0' || ch > '9' || row > 100000000) {
				return null;
			}
			row = row * 10 + (ch - '0');
		}
		return row == 0 ? null : new CellLocation(row, (short) col);
	}
}
