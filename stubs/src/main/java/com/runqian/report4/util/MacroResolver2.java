/* Stand-in for the reporting engine's macro resolver: puts macro values into SQL and expressions. */
package com.runqian.report4.util;

import com.runqian.report4.usermodel.Context;

public class MacroResolver2 {

	/**
	 * text with each ${name} replaced by the value of the macro name in ctx; a ${name} of a macro
	 * without a value stays as it is.
	 */
	public static String replaceMacros(String text, Context ctx) {
		if (text == null || ctx == null) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		int seek = 0;
		int start;
		while ((start = text.indexOf("${", seek)) >= 0) {
			int end = text.indexOf('}', start + 2);
			if (end < 0) {
				break;
			}
			String value = ctx.getMacroValue(text.substring(start + 2, end).trim());
			sb.append(text, seek, start);
			sb.append(value == null ? text.substring(start, end + 1) : value);
			seek = end + 1;
		}
		sb.append(text.substring(seek));
		return sb.toString();
	}
}
