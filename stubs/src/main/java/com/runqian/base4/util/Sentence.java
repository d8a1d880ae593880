/* Stand-in for the reporting engine's sentence helper: search, replace and scanning within expression or SQL text. */
package com.runqian.base4.util;

/**
 * Flags of indexOf and replace: 1 ignores case, 2 skips text in quotes (' or ", backslash escapes).
 */
public class Sentence {

	/**
	 * Position of find in src at or after from, or -1.
	 */
	public static int indexOf(String src, String find, int from, int flag) {
		if (src == null || find == null || find.length() == 0) {
			return -1;
		}
		boolean ignoreCase = (flag & 1) != 0;
		boolean skipQuote = (flag & 2) != 0;
		int last = src.length() - find.length();
		for (int i = Math.max(from, 0); i <= last; i++) {
			char c = src.charAt(i);
			if (skipQuote && (c == '\'' || c == '"')) {
				int k = scanQuotation(src, i, '\\');
				if (k < 0) {
					return -1;
				}
				i = k;
				continue;
			}
			if (src.regionMatches(ignoreCase, i, find, 0, find.length())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Replaces every occurrence of find by rep.
	 */
	public static String replace(String src, String find, String rep, int flag) {
		if (src == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(src.length());
		int seek = 0;
		int pos;
		while ((pos = indexOf(src, find, seek, flag)) >= 0) {
			sb.append(src, seek, pos).append(rep);
			seek = pos + find.length();
		}
		return sb.append(src.substring(seek)).toString();
	}

	/**
	 * s.charAt(start) is a quote; answers the position of the quote that closes it (a quote after
	 * escapeChar does not), or -1.
	 */
	public static int scanQuotation(String s, int start, char escapeChar) {
		char q = s.charAt(start);
		for (int i = start + 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == escapeChar) {
				i++;
			} else if (c == q) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * s.charAt(start) starts an identifier; answers the position of its last character.
	 */
	public static int scanIdentifier(String s, int start) {
		int i = start + 1;
		while (i < s.length() && Character.isJavaIdentifierPart(s.charAt(i))) {
			i++;
		}
		return i - 1;
	}

	/**
	 * s.charAt(start) is '(', '[' or '{'; answers the position of the bracket that closes it,
	 * skipping quoted text, or -1.
	 */
	public static int scanBrace(String s, int start) {
		if (s == null || start < 0 || start >= s.length()) {
			return -1;
		}
		char open = s.charAt(start);
		char close = open == '(' ? ')' : open == '[' ? ']' : open == '{' ? '}' : 0;
		if (close == 0) {
			return -1;
		}
		int depth = 0;
		for (int i = start; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'' || c == '"') {
				i = scanQuotation(s, i, '\\');
				if (i < 0) {
					return -1;
				}
			} else if (c == open) {
				depth++;
			} else if (c == close && --depth == 0) {
				return i;
			}
		}
		return -1;
	}
}
