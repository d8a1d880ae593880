package com.ixrotor.common.util;

import java.nio.charset.Charset;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

/**
 * Base64 of text, the text taken as UTF-8.
 */
public class Base64Util {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Base64 (standard alphabet, no line breaks) of text; null gives null. */
	public static String Base64Encode(String text) {
		if (text == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(text.getBytes(UTF8));
	}

	/**
	 * The text encoded in base64. Line breaks are ignored. Null gives null; input that is not
	 * Base64 is returned unchanged (callers check encode(decode(x)) == x where it matters).
	 */
	public static String Base64Decode(String base64) {
		if (base64 == null) {
			return null;
		}
		try {
			byte[] bytes = Base64.getDecoder().decode(base64.replace("\r", "").replace("\n", ""));
			return new String(bytes, UTF8);
		} catch (IllegalArgumentException e) {
			return base64;
		}
	}

	/** The request parameter paramName, decoded; a missing parameter gives null. */
	public static String Base64Decode(String paramName, HttpServletRequest request) {
		return Base64Decode(request.getParameter(paramName));
	}
}
