package com.ixrotor.utils;

import com.ixrotor.show.sort.utils.PinYinUtils;

/**
 * Pinyin of Chinese text, used as the sort key of text cells.
 */
public class PingYinUtil {

	/**
	 * Each Chinese character is replaced by its first (toneless, lower-case) pinyin reading;
	 * other characters are kept. For example "中国abc" gives "zhongguoabc". The same key as
	 * PinYinUtils.getPinYin.
	 */
	public static String getPingYin(String text) {
		return PinYinUtils.getPinYin(text);
	}
}
