/*
 * Keeps a static registry of spreadsheet functions, keyed by name, and fills it from an XML file.
 * init reads each "func" element, with its name and describe, the js and excel texts under
 * "define" and each "param" under "params", into an ExcelFunc, then stores it in the shared map.
 */
package com.ixrotor.excel.func;

import com.fendavik.config.utils.GezConfigUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class ExcelFuncUtils {
	
	/**
	 * Shared by all callers; init adds to it without clearing it, so a later function with the
	 * same name replaces the earlier one.
	 */
	private static Map<String, ExcelFunc> funcConfigMap = new HashMap<String, ExcelFunc>();
	
	public static Map<String, ExcelFunc> getFuncConfigMap() {
		return funcConfigMap;
	}

	public static void setFuncConfigMap(Map<String, ExcelFunc> funcConfigMap) {
		ExcelFuncUtils.funcConfigMap = funcConfigMap;
	}

	public static void init(String configFile) {
		try {
			Document doc = GezConfigUtil.loadXMLConfig(configFile);
			Element root = doc.getRootElement();
			
			List cfgs = root.getChildren("func");
			
			for (Object cfgObj : cfgs ) {
				Element config = (Element)cfgObj;
				ExcelFunc ef = new ExcelFunc();
				
				String name = config.getChildText("name");
				String des =  config.getChildText("describe");
				// A func without "define" or "params" throws a NullPointerException. The outer
				// catch then stops the loop, and functions added before it stay in the map.
				Element define = config.getChild("define");
				String js = define.getChildText("js");
				String excel = define.getChildText("excel");
				
				ef.setName(name);
				ef.setDescribe(des);
				ef.setJs(js);
				ef.setExcel(excel);
				
				List params = config.getChild("params").getChildren("param");
				for (Object temp : params) {
					Element param = (Element)temp;
					ExcelFuncParam efp = new ExcelFuncParam();
					
					efp.setParamName(param.getChildText("name"));
					efp.setDescribe(param.getChildText("describe"));
					
					ef.addParam(efp);
				}
				
				// A func with no name element is stored under a null key, which HashMap allows.
				funcConfigMap.put(ef.getName(), ef);
			}
			
		} catch (Exception e) {
			e.printStackTrace(); 
		}
	}
	
	/**
	 * Loads a config file from a fixed path and prints the resulting map.
	 */
	public static void main(String[] args) {
		init("E:/workspace8/vr/WebRoot/WEB-INF/excelFuncConfig.xml");
		Map<String, ExcelFunc> m = getFuncConfigMap();
		System.out.println(m);
	}
}
