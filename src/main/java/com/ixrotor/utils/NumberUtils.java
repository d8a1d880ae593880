package com.ixrotor.utils;

/**
 * 数字类型转换工具类
 *
 */
public class NumberUtils {
    /**
     * 默认为十进制转换成int，如果转化失败，则返回默认值defValue
     * 
     * @param str
     *            数字字符串
     * @param defValue
     *            默认值
     * @return int
     */
    public static int parseInt(String str, int defValue) {
        // Always parses in base 10.
        return parseInt(str, 10, defValue);
    }

    /**
     * 将字符串按指定进制转换成int，如果转化失败，则返回默认值defValue
     * 
     * @param str
     *            数字字符串
     * @param radix
     *            进制
     * @param defValue
     *            默认值
     * @see java.lang.Integer#parseInt(String)
     * @see java.lang.Integer#parseInt(String, int)
     * @return int
     */
    public static int parseInt(String str, int radix, int defValue) {
    	// Any exception yields defValue. That covers null, empty, surrounding spaces, an invalid
    	// radix, and overflow: parseInt("2147483648", 0) returns 0, while parseInt("ff", 16, 0)
    	// returns 255.
    	int num = defValue;
        try {
            num = Integer.parseInt(str, radix);
        } catch (Exception e) {
            num = defValue;
        }
        return num;
    }

    /**
     * 默认为十进制转换成long，如果转化失败，则返回默认值defValue
     * 
     * @param str
     *            数字字符串
     * @param defValue
     *            默认值
     * @return long
     */
    public static long parseLong(String str, long defValue) {
        return parseLong(str, 10, defValue);
    }

    /**
     * 将字符串按指定进制转换成long，如果转化失败，则返回默认值defValue
     * 
     * @param str
     *            数字字符串
     * @param radix
     *            进制
     * @param defValue
     *            默认值
     * @see java.lang.Long#parseLong(String)
     * @see java.lang.Long#parseLong(String, int)
     * @see #parseInt(String, int, int)
     * @return long
     */
    public static long parseLong(String str, int radix, long defValue) {
        long num = defValue;
        try {
            // The same rules as parseInt apply. Values beyond the long range return defValue.
            num = Long.parseLong(str, radix);
        } catch (Exception e) {
            num = defValue;
        }
        return num;
    }

    /**
     * 将字符串转换成float，如果转化失败，则返回默认值defValue
     * 
     * @param str
     *            数字字符串
     * @param defValue
     *            默认值
     * @return float
     */
    public static float parseFloat(String str, float defValue) {
        float num = defValue;
        try {
            // Float.parseFloat trims spaces and accepts forms like "1e3" or "NaN". A null str is
            // caught and returns defValue.
            num = Float.parseFloat(str);
        } catch (Exception e) {
            num = defValue;
        }
        return num;
    }
}
