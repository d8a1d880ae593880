/* Stand-in for the reporting engine's server messages: the texts of the message keys, with {0}-style arguments. */
package com.runqian.report4.view;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ServerMsg {

	private static final Map<String, String> MESSAGES = new HashMap<String, String>();

	static {
		MESSAGES.put("input.uploadTitle", "导入Excel文件");
		MESSAGES.put("input.upload4", "请选择要导入的Excel文件");
		MESSAGES.put("input.upload.nofile", "没有上传文件");
		MESSAGES.put("importExcel.selectSheet", "请选择要导入的工作表：");
		MESSAGES.put("input.noListenerClass", "找不到监听类{0}");
		MESSAGES.put("input.errorListenerClass", "监听类{0}的类型不对");
		MESSAGES.put("input.excelLoaded", "Excel数据已导入");
		MESSAGES.put("input.autocalc.cycle_ref", "自动计算表达式循环引用：{0}");
		MESSAGES.put("paramForm.submit", "查询");
	}

	/**
	 * The text of key; an unknown key answers the key itself.
	 */
	public static String getMessage(HttpServletRequest request, String key) {
		String msg = MESSAGES.get(key);
		return msg == null ? key : msg;
	}

	/**
	 * The text of key with {0} replaced by arg.
	 */
	public static String getMessage(HttpServletRequest request, String key, String arg) {
		String msg = MESSAGES.get(key);
		if (msg == null) {
			return key + " " + arg;
		}
		return MessageFormat.format(msg.replace("'", "''"), new Object[] { arg });
	}
}
