package com.ixrotor.showReport.custom;

import java.util.Map;

/**
 * 钻取参数自定义规则 根据服务器端代码生成规则，动态处理钻取的参数部分
 */
public class CustomerLink {
	/**
	 * 
	 * @param url
	 * @param hrefParams
	 * @param reportParams
	 * @return 默认原样返回hrefParams，可根据需要定制
	 */
	public static String modifyHrefParams(String url, String hrefParams, Map<String,String> reportParams) {
		// hrefParams passes through unchanged, and url and reportParams are not read.
		String returnStr=hrefParams;
		return returnStr;
	}
	
}
