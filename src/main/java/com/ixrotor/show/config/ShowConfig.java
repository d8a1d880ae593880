/*
 * Loads name/value pairs from the config children of an XML root into a static map that
 * getConfigValue reads; before init runs, every lookup returns null.
 */
package com.ixrotor.show.config;

import com.fendavik.config.utils.GezConfigUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
* @Description 报表展现器配置类
*/
public class ShowConfig {
	private static Map<String,String> configMap=new HashMap<String, String>();
	
	/**
	 * 初始化
	 * @param configFile 配置文件
	 */
	public static void init(String configFile){
		try {
			Document doc = GezConfigUtil.loadXMLConfig(configFile);
			Element root = doc.getRootElement();
			List<Element> cfgs=root.getChildren("config");
			for(Element config:cfgs){
				String name=config.getChildText("name");
				String value=config.getChildText("value");
				// A repeated name overwrites its earlier value, and the map is never cleared, so a
				// second init merges files.
				ShowConfig.configMap.put(name, value);
			}
		} catch (Exception e) {
			// Pairs stored before the failure stay in the map.
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据key获取对应配置的value
	 * @param configName 需要获取的配置的名称
	 * @return 配置的值，配置不存在则返回null
	 */
	public static String getConfigValue (String configName){
		return  configMap.get(configName);
	}
	
}
