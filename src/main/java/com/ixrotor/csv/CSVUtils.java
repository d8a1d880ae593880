package com.ixrotor.csv;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of comma separated values. A value holding a comma or a double quote is written in
 * double quotes, its quotes doubled (the rule of the CSV export): a"b,c is written "a""b,c".
 */
public class CSVUtils {

	/**
	 * Splits a line at the commas outside quotes; empty values are kept ("a,,b" gives 3 values).
	 * With unquote, a quoted value loses its surrounding quotes and "" becomes "; without it,
	 * values are returned as they stand in the line.
	 */
	public static String[] splitCSV(String line, boolean unquote) {
		List<String> values = new ArrayList<String>();
		if (line == null) {
			return new String[0];
		}
		StringBuilder raw = new StringBuilder();
		StringBuilder plain = new StringBuilder();
		boolean inQuotes = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				raw.append(c);
				if (inQuotes && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					raw.append('"');
					plain.append('"');
					i++;
				} else {
					inQuotes = !inQuotes;
				}
			} else if (c == ',' && !inQuotes) {
				values.add(unquote ? plain.toString() : raw.toString());
				raw.setLength(0);
				plain.setLength(0);
			} else {
				raw.append(c);
				plain.append(c);
			}
		}
		values.add(unquote ? plain.toString() : raw.toString());
		return values.toArray(new String[values.size()]);
	}

	/**
	 * The value as written in a line: quoted when it holds a comma or a double quote.
	 */
	public static String format(String value) {
		if (value == null) {
			return "";
		}
		if (value.contains(",") || value.contains("\"")) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}
}
