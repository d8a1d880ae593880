/*
 * Builds web response strings and paths, and turns stored field-style strings into CSS.
 * getAbsolutePath builds on getStandardPath, and getFiledStyles uses toHex6 to turn decimal colors
 * into six-digit hex codes; the other helpers stand alone.
 */
package com.ixrotor.show.utils;

import com.runqian.mis2.util.ReadConfInfo;
import com.ixrotor.schedule.utils.PathUtils;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {

	/**
	 * A JSONException is only printed, so the string holds whatever keys were put before it.
	 */
	public static String getRespMess(boolean error, Object data) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("error", error);
			jo.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}

	public static String getStandardPath(String path) {
		String result = path;
		if (!ParamUtils.isEmpty(result)) {
			result = result.replace("\\", "/");
		}
		return result;
	}

	/**
	 * A conf_customRoot value starting with "a;" wins: its remainder is prefixed to the path as
	 * passed in, e.g. "a;/opt/app" and "/f.txt" give "/opt/app/f.txt". Otherwise a path without
	 * ":/" (unlike "C:/x") is resolved against the request.
	 */
	public static String getAbsolutePath(HttpServletRequest request, String path) {
		String result = getStandardPath(path);
		String customRoot = ReadConfInfo.getPropery("conf_customRoot");
		if (customRoot != null && customRoot.startsWith("a;")) {
			result = customRoot.substring(2) + path;
		} else if (!ParamUtils.isEmpty(result) && !result.contains(":/") && request != null) {
			result = PathUtils.getGezRealPath(request, result);
		}
		return result.replace("\\", "/");
	}

	/**
	 * Drops the last character, e.g. "a,b," becomes "a,b"; strings ParamUtils reports as empty
	 * come back unchanged.
	 */
	public static String removeLastSymbol(String str) {
		String result = str;
		if (!ParamUtils.isEmpty(str)) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}
	
	/**
	 * The first pass sums row lengths to size the result and the second copies the rows in order,
	 * e.g. {{1,2},{3}} becomes {1,2,3}.
	 */
	public static byte[] convertToOneDim(byte[][] twoDim) {
        if (twoDim == null) {
            return null;
        }

        int len = 0;
        for (byte[] array : twoDim) {
            len += array.length;
        }

        byte[] oneDim = new byte[len];
        int index = 0;
        for (byte[] array : twoDim) {
            for (byte element : array) {
                oneDim[index++] = element;
            }
        }

        return oneDim;
    }
	
	public static String replaceEmptyStr(String string) {
		String rtnStr = "";
		if(string!=null) {
			rtnStr = string.replace("EMPTY_STRING", " ");
		}
		return rtnStr;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static JSONObject getFiledStyles(Map<String, String> styleMap) throws Exception{
		JSONObject result = new JSONObject();
		if(styleMap!=null) {
			Iterator keys = styleMap.keySet().iterator();
			while(keys.hasNext()) {
				String key = (String)keys.next();
				String style = (String)styleMap.get(key);
				JSONArray ja = new JSONArray();
				if(style!=null&&!"".equals(style)) {
					String[] strs = (String[])style.split("\\|\\|");
					for(int i=0;i<strs.length;i++) {
						String[] tmp = (String[])strs[i].split(",");
						String temp = "";
						temp += "font-family:"+tmp[0]+";";
						// Named Chinese sizes map to fixed pixels, e.g. "小四" gives 12px, and
						// unknown names also give 12px.
						if("初号".equals(tmp[1])) {
							temp += "font-size:42px;";
						}else if("小初".equals(tmp[1])) {
							temp += "font-size:36px;";
						}else if("一号".equals(tmp[1])) {
							temp += "font-size:26px;";
						}else if("小一".equals(tmp[1])) {
							temp += "font-size:24px;";
						}else if("二号".equals(tmp[1])) {
							temp += "font-size:22px;";
						}else if("小二".equals(tmp[1])) {
							temp += "font-size:18px;";
						}else if("三号".equals(tmp[1])) {
							temp += "font-size:16px;";
						}else if("小三".equals(tmp[1])) {
							temp += "font-size:15px;";
						}else if("四号".equals(tmp[1])) {
							temp += "font-size:14px;";
						}else if("小四".equals(tmp[1])) {
							temp += "font-size:12px;";
						}else if("五号".equals(tmp[1])) {
							temp += "font-size:10.5px;";
						}else if("小五".equals(tmp[1])) {
							temp += "font-size:9px;";
						}else if("六号".equals(tmp[1])) {
							temp += "font-size:7.5px;";
						}else if("小六".equals(tmp[1])) {
							temp += "font-size:6.5px;";
						}else if("七号".equals(tmp[1])) {
							temp += "font-size:5.5px;";
						}else if("八号".equals(tmp[1])) {
							temp += "font-size:5px;";
						}else {
							temp += "font-size:12px;";
						}
						temp += "font-size:"+tmp[1]+";";
						if("true".equals(tmp[2])) {
							temp += "font-weight:bold;";
						} else {
							temp += "font-weight:normal;";
						}
						if("true".equals(tmp[3])) {
							temp += "font-style:italic;";
						} else {
							temp += "font-style:normal;";
						}
						if("true".equals(tmp[4])) {
							temp += "text-decoration:underline;";
						} else {
							temp += "text-decoration:none;";
						}
						// Only "-32" and "-31" pick top and middle, and any other code picks
						// bottom; likewise "-48" and "-47" pick left and center, and anything else
						// picks right.
						if("-32".equals(tmp[5])) {
							temp += "vertical-align:top;";
						} else if("-31".equals(tmp[5])) {
							temp += "vertical-align:middle;";
						} else {
							temp += "vertical-align:bottom;";
						}
						if("-48".equals(tmp[6])) {
							temp += "text-align:left;";
						} else if("-47".equals(tmp[6])) {
							temp += "text-align:center;";
						} else {
							temp += "text-align:right;";
						}
						temp += "text-indent:"+tmp[7]+"px;";
						temp += "border-style:solid; border-width:1px;border-color:#"+toHex6(tmp[12])+";";
						// The second of four segments, or the first of three, yields two strings,
						// one per color pair from fields 8-9 and 10-11. Every other segment yields
						// one, so three segments give four entries.
						if((strs.length==4&&i==1)||(strs.length==3&&i==0)){
							String temp1 = temp + "color:#"+toHex6(tmp[8]) + ";background-color:#"+toHex6(tmp[9])+";";
							String temp2 = temp + "color:#"+toHex6(tmp[10]) + ";background-color:#"+toHex6(tmp[11])+";";
							ja.put(temp1);
							ja.put(temp2);
						} else {
							temp += "color:#"+toHex6(tmp[8])+";";
							temp += "background-color:#"+toHex6(tmp[9])+";";
							ja.put(temp);
						}
					}
				}
				result.put(key, ja);
			}
		}
		return result;
	}
	
	/**
	 * Parses a decimal color and pads its hex form to six digits, e.g. "255" gives "ff" and then
	 * "0000ff"; a negative number gives eight hex digits and no padding.
	 */
	private static String toHex6(String t) {
		String c = Integer.toHexString(Integer.parseInt(t));
		while(c.length()<6) {
			c = "0"+c;
		}
		return c;
	}
}
