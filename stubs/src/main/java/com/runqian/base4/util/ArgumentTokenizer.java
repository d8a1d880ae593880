/* Stand-in for the reporting engine's argument tokenizer: splits a string on a delimiter outside quotes and brackets. */
package com.runqian.base4.util;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class ArgumentTokenizer {

	private final List<String> tokens = new ArrayList<String>();
	private int next;

	/**
	 * A delimiter inside quotes (' or ", backslash escapes) or inside (), [] or {} does not split.
	 * Tokens are not trimmed; an empty string has no token.
	 */
	public ArgumentTokenizer(String s, char delim) {
		if (s == null || s.length() == 0) {
			return;
		}
		int depth = 0;
		int begin = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c == '\'' || c == '"') && c != delim) {
				int k = Sentence.scanQuotation(s, i, '\\');
				i = k < 0 ? s.length() - 1 : k;
			} else if (c == delim && depth == 0) {
				tokens.add(s.substring(begin, i));
				begin = i + 1;
			} else if (c == '(' || c == '[' || c == '{') {
				depth++;
			} else if ((c == ')' || c == ']' || c == '}') && depth > 0) {
				depth--;
			}
		}
		tokens.add(s.substring(begin));
	}

	public boolean hasMoreTokens() {
		return next < tokens.size();
	}

	public String nextToken() {
		if (next >= tokens.size()) {
			throw new NoSuchElementException();
		}
		return tokens.get(next++);
	}

	/**
	 * Number of tokens not read yet.
	 */
	public int countTokens() {
		return tokens.size() - next;
	}
}
