package com.ixrotor.utils;

/**
 * String helpers.
 */
public class NGRStringUtils {

	/**
	 * str without its trailing letter, when it ends with it: ("a,b,", ",") gives "a,b".
	 */
	public static String deleteLastLetter(String str, String letter) {
		if (str != null && letter != null && letter.length() > 0 && str.endsWith(letter)) {
			return str.substring(0, str.length() - letter.length());
		}
		return str;
	}
}
