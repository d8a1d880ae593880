/*
 * Holds three static lookup tables, filled from an XML file, that map an export type name to a
 * class name for its exporter, its listener and its report object type. init must run before the
 * get methods, which return null for any unknown name.
 */
package com.ixrotor.export.config;

import com.fendavik.config.utils.GezConfigUtil;
import com.ixrotor.common.log.GEZLoggerManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class ExportConfig {
	// 定义导出listener Map文件
	private static Map<String, String> exportListenerMap = new HashMap<String, String>();
	// 定义导出操作类Map文件
	private static Map<String, String> exportClassMap = new HashMap<String, String>();
	// 定义导出对象MAP文件
	private static Map<String,String> exportObjectMap = new HashMap<String,String>();

	/**
	 * Each child element's tag name becomes the key. JDOM's getAttributeValue gives null for a
	 * missing attribute, and a repeated tag name overwrites the earlier entry. The maps are not
	 * cleared first, so a second call adds to the existing entries.
	 */
	public static void init(String configFile) {

		try {
			Document doc = GezConfigUtil.loadXMLConfig(configFile);
			Element root = doc.getRootElement();
			
			//先加载导出操作类
			Element exporter = root.getChild("exporter");
			// If the config has no exporter or report element, getChild gives null and this
			// throws. The catch below only prints the error, and any entries already put stay in
			// place.
			List<Element> reportExporters = exporter.getChildren();
			for (Element reportExporter : reportExporters) {
				String exportClass  = reportExporter.getAttributeValue("exportClass");
				String exportListener  = reportExporter.getAttributeValue("exportListener");
				
				exportClassMap.put(reportExporter.getName(), exportClass);
				exportListenerMap.put(reportExporter.getName(), exportListener);
			}
			
			//加载报表对象类型
			Element reports = root.getChild("report");
			List<Element> exportObjects = reports.getChildren();
			for (Element exportObject : exportObjects) {
				String objectClass  = exportObject.getAttributeValue("objectClass");
				exportObjectMap.put(exportObject.getName(), objectClass);
			}
			GEZLoggerManager.log("SR",GEZLoggerManager.LOGLEVEL_INFO,"统一导出初始化完成");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取操作类
	 * @param exportType
	 * @return
	 */
	public static String getExportClass(String exportType) {
		return exportClassMap.get(exportType);
	}

	public static String getExportListener(String exportType) {
		return exportListenerMap.get(exportType);
	}
	
	public static String getExportObject(String objectType) {
		return exportObjectMap.get(objectType);
	}

	/**
	 * Returns the live map itself, so a caller's changes are seen by every later lookup.
	 */
	public static Map<String, String> getExportListenerMap() {
		return exportListenerMap;
	}


	/**
	 * Replaces the table wholesale; later lookups read only the new map.
	 */
	public static void setExportListenerMap(Map<String, String> exportListenerMap) {
		ExportConfig.exportListenerMap = exportListenerMap;
	}



	public static Map<String, String> getExportClassMap() {
		return exportClassMap;
	}



	public static void setExportClassMap(Map<String, String> exportClassMap) {
		ExportConfig.exportClassMap = exportClassMap;
	}



	public static Map<String, String> getExportObjectMap() {
		return exportObjectMap;
	}

	public static void setExportObjectMap(Map<String, String> exportObjectMap) {
		ExportConfig.exportObjectMap = exportObjectMap;
	}

}
