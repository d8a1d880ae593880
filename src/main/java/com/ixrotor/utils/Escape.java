package com.ixrotor.utils;

/**
 * The flags are distinct powers of two, so they combine with | and test with &.
 */
public class Escape {

	/**
	 * 字符的分类标志
	 */
	public static final int CHAR_QUOTE = 1; // 单引号
	public static final int CHAR_DOUBLE_QUOTE = 2; // 双引号
	public static final int CHAR_TAB = 4; // 制表符
	public static final int CHAR_CARRIAGE_RETURN = 8; // 回车符
	public static final int CHAR_LINE_FEED = 16; // 换行符
	public static final int CHAR_SLASH = 32; // 斜杠

}
