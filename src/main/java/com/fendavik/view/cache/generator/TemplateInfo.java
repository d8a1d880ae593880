package com.fendavik.view.cache.generator;

import java.util.HashMap;
import java.util.Map;

/**  
* <p>Title: TemplateInfo.java</p>  
* <p>Description: 模板信息</p> 
*/
public class TemplateInfo {
	
	/**
	 * These defaults are replaced by the constructor, so a null passed in stays null.
	 */
	private String templateName = "";
	
	private Map<String,Object> ftlParams = new HashMap<String, Object>();

	public TemplateInfo(String templateName,Map<String,Object> ftlParams){
		this.templateName = templateName;
		// The map is kept by reference. generator() adds cacheVersion to this same map before
		// rendering.
		this.ftlParams = ftlParams;
	}
	
	
	/**
	* <p>Title: 获取 templateName</p>
	* @return templateName
	*/
	public String getTemplateName() {
		return templateName;
	}

	
	/**
	* <p>Title: 设置 templateName</p>
	* @param templateName
	*/
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	
	/**
	* <p>Title: 获取 ftlParams</p>
	* @return ftlParams
	*/
	public Map<String, Object> getFtlParams() {
		return ftlParams;
	}

	
	/**
	* <p>Title: 设置 ftlParams</p>
	* @param ftlParams
	*/
	public void setFtlParams(Map<String, Object> ftlParams) {
		this.ftlParams = ftlParams;
	}
	
}
