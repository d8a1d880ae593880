/*
 * Holds report settings in one static string map shared by all callers. init(String) replaces the
 * whole map with the one SourceUtil supplies, while init(Map) adds entries on top of the current
 * map. The getters read named keys from that map, so before either init runs they see null, false
 * or 0.
 */
package com.ixrotor.view;

import com.ixrotor.common.loadresource.SourceUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ReportConfig {
	//在计算报表前强制重新装载报表模板的配置项名称
	private static final String ALWAYS_RELOAD_DEFINE_KEY = "alwaysReloadDefine";
	
	//已缓存的报表最长未被访问时间（单位分钟，为空则不清空）
	private static final String CACHED_REPORT_TIMEOUT_KEY = "cachedReportTimeout";
	
	private static Map<String, String> configMap = new HashMap<String, String>();
	
	public static void init(String configFile) {
		configMap = SourceUtil.getReportConfigMap();
	}
	
	@SuppressWarnings("unchecked")
	private static void readConfig(InputStream is) throws DocumentException{
		//解析xml文档
		SAXReader reader = new SAXReader();
		// Each config element's name and value child texts become one map entry, and a later
		// duplicate name overwrites an earlier one.
		Document doc = reader.read(is);
		//获取配置文档的根节点
		Element root = doc.getRootElement();
		
		//获取配置文档根节点下的所有config子节点
		List cfgs = root.elements("config");
		for(Object cfgObj : cfgs){
			Element config = (Element)cfgObj;
			//获取"name"、"value"子节点的文本值
			String name = config.elementText("name");
			String value = config.elementText("value");
			configMap.put(name, value);
		}
	}
	
	public static void init(Map map){
		if(map == null) return;
		for(Object keyObj : map.keySet()){
			Object valObj = map.get(keyObj);
			// Null keys or values are skipped, and the rest are stored by their toString form.
			if(keyObj == null || valObj == null) continue;
			configMap.put(keyObj.toString(), valObj.toString());
		}
	}
	
	public static String getConfigValue(String configName){
		return configMap.get(configName);
	}
	
	public static boolean isAlwaysReloadDefine(){
		// Only yes, in any letter case, counts as true; a missing key gives false.
		return "yes".equalsIgnoreCase(getConfigValue(ALWAYS_RELOAD_DEFINE_KEY));
	}
	
	public static long getCachedReportTimeout(){
		String timeout = getConfigValue(CACHED_REPORT_TIMEOUT_KEY);
		long time = 0L;
		// Converts minutes to milliseconds: "30" gives 30 * 60 * 1000 = 1800000. Null or empty
		// gives 0, and non-numeric text throws NumberFormatException.
		if(timeout != null && !"".equals(timeout)) {
			time = Integer.parseInt(timeout) * 60L * 1000L;
		}
		return time;
	}
}
