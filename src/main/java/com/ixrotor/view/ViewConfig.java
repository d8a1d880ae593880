/*
 * Keeps view settings as strings in one static map, filled from an XML file or from a caller's
 * map. The file's root holds config elements, each with name and value children. init(String)
 * loads the file and then adds defaults for the keys it left out, while init(Map) only overlays
 * entries. The getters all read that same map, and the numeric ones parse with a fallback of their
 * own, so they still return a value when no init has run.
 */
package com.ixrotor.view;

import com.ixrotor.utils.NumberUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ViewConfig {
	// ---程序运行相关
	// 私有常量
	// 用于获取参数的key常量
	private static final String KEY_SERVLET_URL = "servletURL";
	private static final String KEY_CONTEXT_CHECK_PERIOD = "contextCheckPeriod";
	private static final String KEY_CONTEXT_TIMEOUT = "contextTimeout";
	private static final String KEY_REMOTE_SAVE_HOME = "remoteSaveHome";
	private static final String KEY_PERFORMANCE_LOG = "performanceLog";
	private static final String KEY_MEMORY_LIMIT = "memoryLimit";
	// 配置缓存用map
	private static Map<String, String> CONFIG_MAP = new HashMap<String, String>();

	// ---cacheManager相关
	// 私有常量
	private static final String KEY_ONE_SECOND_ACCESS_LIMIT = "oneSecondAccessLimit";
	private static final String KEY_TIME_AREA = "timeArea";
	private static final String KEY_TIME_AREA_ACCESS_LIMIT = "timeAreaAccessLimit";
	private static final String KEY_SR_CACHE_TIME = "SRCacheTime";
	private static final String KEY_SR_CACHE_NUM = "SRCacheNum";
	private static final String KEY_CLEAR_SR_CACHE_CYCLE = "clearSRCacheCycle";
	
	// ---汇总比较相关
	private static final String KEY_CALC_REPORT_TIME = "calcReportTime";
		
	//---标准化模式相关
	private static final String KEY_STANDARD_WIDTH = "stardardWidth";
	
	/**
	 * A config element without a name or value child stores null for it. When a name repeats, the
	 * last element read wins.
	 */
	public static void init(String configFile) {
		try {
			SAXBuilder reader = new SAXBuilder();
			Document doc = reader.build(new File(configFile));
			Element root = doc.getRootElement();

			List cfgs = root.getChildren("config");
			for (Iterator it = cfgs.iterator(); it.hasNext();) {
				Element config = (Element) it.next();
				String name = config.getChildText("name");
				String value = config.getChildText("value");
				CONFIG_MAP.put(name, value);
			}
			
			// Defaults are added only for absent keys, so file values win. Because this runs
			// inside the try, a parse failure skips the defaults too, and the numeric getters then
			// use their catch values.
			if(!CONFIG_MAP.containsKey(KEY_PERFORMANCE_LOG)){
				CONFIG_MAP.put(KEY_PERFORMANCE_LOG, "no");
			}
			if(!CONFIG_MAP.containsKey(KEY_MEMORY_LIMIT)){
				CONFIG_MAP.put(KEY_MEMORY_LIMIT, "10");
			}
			if(!CONFIG_MAP.containsKey(KEY_ONE_SECOND_ACCESS_LIMIT)){
				CONFIG_MAP.put(KEY_ONE_SECOND_ACCESS_LIMIT, "30");
			}
			if(!CONFIG_MAP.containsKey(KEY_TIME_AREA)){
				CONFIG_MAP.put(KEY_TIME_AREA, "5");
			}
			if(!CONFIG_MAP.containsKey(KEY_TIME_AREA_ACCESS_LIMIT)){
				CONFIG_MAP.put(KEY_TIME_AREA_ACCESS_LIMIT, "100");
			}
			if(!CONFIG_MAP.containsKey(KEY_SR_CACHE_TIME)){
				CONFIG_MAP.put(KEY_SR_CACHE_TIME, "60");
			}
			if(!CONFIG_MAP.containsKey(KEY_SR_CACHE_NUM)){
				CONFIG_MAP.put(KEY_SR_CACHE_NUM, "500");
			}
			if(!CONFIG_MAP.containsKey(KEY_CLEAR_SR_CACHE_CYCLE)){
				CONFIG_MAP.put(KEY_CLEAR_SR_CACHE_CYCLE, "5");
			}
			if(!CONFIG_MAP.containsKey(KEY_CALC_REPORT_TIME)){
				CONFIG_MAP.put(KEY_CALC_REPORT_TIME, "2");
			}
			
			if(!CONFIG_MAP.containsKey(KEY_STANDARD_WIDTH)){
				CONFIG_MAP.put(KEY_STANDARD_WIDTH, "600");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}//END INIT

	/**
	 * Overlays entries on what is already loaded, converting keys and values with toString. A null
	 * key or value is skipped rather than removing an entry, and a null map does nothing.
	 */
	public static void init(Map map) {
		if(map==null){
			return;
		}
		
		Object valObj;
		for(Object key:map.keySet()){
			valObj = map.get(key);
			if(key==null||valObj==null){
				continue;
			}
		
			CONFIG_MAP.put(key.toString(), valObj.toString());
		}
	}


	public static String getConfigValue(String configName){
		return CONFIG_MAP.get(configName);
	}
	
	public static String getServletURL() {
		return getConfigValue(KEY_SERVLET_URL);
	}
	
	/**
	 * 获取Context回收检查间隔时间
	 * @return
	 */
	public static long getContextCheckPeriod(){
		// The 300 passed to NumberUtils.parseLong is the default in seconds, and either result is
		// then turned into milliseconds. For example, 300 becomes 300000.
		String value = getConfigValue(KEY_CONTEXT_CHECK_PERIOD);
		
		//Context回收检查间隔,默认5分钟（300秒）
		long period = NumberUtils.parseLong(value, 300);
		
		//转换为毫秒
		period *= 1000;

		return period;
	}
	
	/**
	 * 获取保存在内存中的Context超时时间
	 * @return
	 */
	public static long getContextTimeout(){
		// Uses the same seconds-to-milliseconds step: a stored 900 yields 900000, and 600 seconds
		// is the default.
		String value = getConfigValue(KEY_CONTEXT_TIMEOUT);
		
		//Context超时时间,默认10分钟（600秒）
		long timeout = NumberUtils.parseLong(value, 600);
		
		//转换为毫秒
		timeout *= 1000;
		
		return timeout;
	}
	
	
	
	public static String getRemoteSaveHome(){
		return getConfigValue(KEY_REMOTE_SAVE_HOME);
	}
	
	public static void setRemoteSaveHome(String path){
		CONFIG_MAP.put(KEY_REMOTE_SAVE_HOME, path);
	}
	
	
	

	/**
	 * Matching is exact and case-sensitive, so "YES" gives false.
	 */
	public static boolean isNeedPerformanceLog() {
		String temp = getConfigValue(KEY_PERFORMANCE_LOG);
		String yes = "yes";
		String tru = "true";
		if (temp != null && (yes.equals(temp) || tru.equals(temp))) {
			return true;
		}
		return false;
	}

	public static String getMemoryLimit() {
		return getConfigValue(KEY_MEMORY_LIMIT);
	}
	
	/**
	 * A missing key makes trim throw and a non-number makes parseInt throw, and both land in the
	 * catch. So " 45 " gives 45 and "abc" gives 30.
	 */
	public static int getOneSecondAcccessLimit() {
		try {
			return Integer.parseInt(getConfigValue(KEY_ONE_SECOND_ACCESS_LIMIT).trim());
		} catch (Exception e) {
			return 30;
		}
	}
	
	public static int getTimeArea() {
		try {
			return Integer.parseInt(getConfigValue(KEY_TIME_AREA).trim());
		} catch (Exception e) {
			return 5;
		}
	}
	
	public static int getAccessLimitTimeArea() {
		try {
			return Integer.parseInt(getConfigValue(KEY_TIME_AREA_ACCESS_LIMIT).trim());
		} catch (Exception e) {
			return 100;
		}
	}
	
	/**
	 * The 900 is returned only when the map holds no usable number. After a successful
	 * init(String) the key holds "60" unless the file set it.
	 */
	public static int getSRCacheTime() {
		try {
			return Integer.parseInt(getConfigValue(KEY_SR_CACHE_TIME).trim());
		} catch (Exception e) {
			return 900;
		}
	}
	
	public static int getSRCacheNum() {
		try {
			return Integer.parseInt(getConfigValue(KEY_SR_CACHE_NUM).trim());
		} catch (Exception e) {
			return 500;
		}
	}
	
	/**
	 * As above, the 300 fallback differs from the "5" that init stores.
	 */
	public static int getClearSRCacheCycle() {
		try {
			return Integer.parseInt(getConfigValue(KEY_CLEAR_SR_CACHE_CYCLE).trim());
		} catch (Exception e) {
			return 300;
		}
	}
	
	
	
	public static int getCalcReportTime(){
		try {
			return Integer.parseInt(getConfigValue(KEY_CALC_REPORT_TIME).trim());
		} catch (Exception e) {
			return 3;
		}
	}
}
