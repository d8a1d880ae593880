/*
 * Converts between the report format's signed decimal colour numbers and six-digit hex RGB
 * strings. The format stores a colour as its RGB value minus 16777216, so get16color adds 2^24
 * before splitting the value into bytes, and getRAQColorNum subtracts it after packing.
 * hexToInteger turns one two-character hex pair into 0 to 255 for getRAQColorNum.
 */
package com.ixrotor.show.utils;

/**
 * raq中的颜色(10进制)转换16进制颜色
 */
public class RAQTo16Color {
	public String get16color(int RAQColorNum) {
		// For inputs from -16777216 to -1 the shifted value lies in 0..0xFFFFFF, so each component
		// fits in one byte; for example, -1 becomes 16777215, which gives b=255, g=255, r=255 and
		// "ffffff".
		int b = (RAQColorNum + 16777216) % 256;
		int center = (RAQColorNum + 16777216) / 256;
		int g = center % 256;
		int r = center / 256;
		String bb = Integer.toHexString(b);
		String gg = Integer.toHexString(g);
		String rr = Integer.toHexString(r);
		// 每个颜色分量补足两位
		if (bb.length() == 1) {
			bb = "0" + bb;
		}
		if (gg.length() == 1) {
			gg = "0" + gg;
		}
		if (rr.length() == 1) {
			rr = "0" + rr;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(rr).append(gg).append(bb);
		return sb.toString();
	}

	/**
	 * 16进制颜色转RAQ中的颜色(10进制)
	 * @param hexStr
	 * @return
	 */
	  public static int getRAQColorNum(String hexStr) {
		int num = 0;
		int result = 0;
		// The "#" form assumes the marker is the first character, drops it and left-pads with
		// zeros, so "#FF" is read as "0000FF".
		if (hexStr.indexOf("#") != -1) {
			hexStr = hexStr.substring(1);
			while (hexStr.length() < 6) {
				hexStr = "0" + hexStr;
			}
			// For "#FF0000" the passes give 255*256=65280, then (65280+0)*256=16711680, then +0,
			// and the method returns 16711680-16777216=-65536.
			for (int i = 0; i < 5; i++, i++) {
				num = hexToInteger(hexStr.substring(i, i+2));
				if (i == 4) {
					num = hexToInteger(hexStr.substring(i));
				}
				if (i == 0) {
					result += num * 256;
				} else if (i == 2) {
					result = (result + num) * 256;
				} else if (i == 4) {
					result += num;
				}
			}
		}
		// The "0x" form pads on the right instead, so "0xFF" is read as "FF0000"; a string with
		// neither marker leaves result at 0 and returns -16777216.
		if (hexStr.indexOf("0x") != -1) {
			hexStr = hexStr.substring(2);
			int temp = hexStr.length();
			for (int i = 0; i < 6 - temp; i++) {
				hexStr = hexStr + "0";
			}
			for (int i = 0; i <= 4; i += 2) {
				num = hexToInteger(hexStr.substring(i, i+2));
				if (i == 0) {
					result += num * 256;
				} else if (i == 2) {
					result = (result + num) * 256;
				} else if (i == 4) {
					result += num;
				}
			}
		}
		return result - 16777216;
	}

	  /**
	   * The first character is read as a decimal digit or as A-F in either case and multiplied by
	   * 16, and the rest is read the same way as the low digit; any other character adds 0. For
	   * example, "C8" gives 192+8=200.
	   */
	  static int hexToInteger(String hex) {
		String f1s = hex.substring(0, 1);
		String f2s = hex.substring(1);
		int result = 0;
		int big = 0;
		int small = 0;
		try {
			int f1 = Integer.parseInt(f1s);
			big = f1 * 16;
		} catch (Exception e) {
			if ("F".equalsIgnoreCase(f1s)) {
				big = 240;
			}
			if ("E".equalsIgnoreCase(f1s)) {
				big = 224;
			}
			if ("D".equalsIgnoreCase(f1s)) {
				big = 208;
			}
			if ("C".equalsIgnoreCase(f1s)) {
				big = 192;
			}
			if ("B".equalsIgnoreCase(f1s)) {
				big = 176;
			}
			if ("A".equalsIgnoreCase(f1s)) {
				big = 160;
			}
		}
		try {
			int f2 = Integer.parseInt(f2s);
			small = f2;
		} catch (Exception e) {
			if ("F".equalsIgnoreCase(f2s)) {
				small = 15;
			}
			if ("E".equalsIgnoreCase(f2s)) {
				small = 14;
			}
			if ("D".equalsIgnoreCase(f2s)) {
				small = 13;
			}
			if ("C".equalsIgnoreCase(f2s)) {
				small = 12;
			}
			if ("B".equalsIgnoreCase(f2s)) {
				small = 11;
			}
			if ("A".equalsIgnoreCase(f2s)) {
				small = 10;
			}
		}
		result = big + small;
		return result;
	}
	  
	  /**
	   * Prints get16color(-1), which is "ffffff".
	   */
	  public static void main(String[] args) {
			RAQTo16Color raqto16 =  new RAQTo16Color();
			System.out.println((raqto16.get16color(-1)));
			
			

		}
}
