/* Stand-in for the reporting engine's password codec: a reversible encoding of stored passwords (no key). */
package com.runqian.base4.util;

import java.nio.charset.StandardCharsets;

public class PwdUtils {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Encodes a password: its UTF-8 bytes, each mixed with its position, as hex. decrypt reverses it.
	 */
	public static String encrypt(String pwd) {
		if (pwd == null) {
			return null;
		}
		byte[] b = pwd.getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			int v = (b[i] ^ mask(i)) & 0xff;
			sb.append(HEX[v >> 4]).append(HEX[v & 0xf]);
		}
		return sb.toString();
	}

	/**
	 * Decodes what encrypt made.
	 */
	public static String decrypt(String pwd) {
		if (pwd == null) {
			return null;
		}
		byte[] b = new byte[pwd.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int v = Integer.parseInt(pwd.substring(2 * i, 2 * i + 2), 16);
			b[i] = (byte) (v ^ mask(i));
		}
		return new String(b, StandardCharsets.UTF_8);
	}

	private static int mask(int i) {
		return (0x5a + 31 * i) & 0xff;
	}
}
