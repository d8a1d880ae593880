package com.ixrotor.show.sort.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin sort keys of text.
 */
public class PinYinUtils {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Each Chinese character becomes its first reading in lower-case toneless pinyin; other
	 * characters stay. "北京 A" gives "beijing A"; null gives "".
	 */
	public static String getPinYin(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String[] readings = null;
			try {
				readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// the format above is a valid combination
			}
			if (readings != null && readings.length > 0) {
				sb.append(readings[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
