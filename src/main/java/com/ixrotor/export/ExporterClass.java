/*
 * Base class for format writers, with format names mapped to file extensions in EXT_MAP. The
 * report object types call doExport once per page after setting "index" in params, and treat a
 * false return as a failed page.
 */
package com.ixrotor.export;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class ExporterClass {
	/**
	 * 文本文件导出
	 */
	public static final String FORMAT_TEXT = "text";
	/**
	 * WORD文件导出
	 */
	public static final String FORMAT_WORD = "word";
	public static final String FORMAT_EXCEL = "excel";
	public static final String FORMAT_PDF = "pdf";
	public static final String FORMAT_CSV = "csv";
	/**
	 * rat格式文件导出
	 */
	public static final String FORMAT_RAT = "rat";
	/**
	 * html格式文件导出
	 */
	public static final String FORMAT_HTML = "html";
	/**
	 * mht格式文件导出
	 */
	public static final String FORMAT_MHT = "mht";
	/**
	 * Filled once by the static block below; a format key with no entry gives null from get.
	 */
	public static Map<String, String> EXT_MAP = null;
	static {
		// Keys are the FORMAT_ constants, so "text" maps to "txt", "word" to "doc" and "excel" to
		// "xls".
		EXT_MAP = new HashMap<String, String>();
		EXT_MAP.put(FORMAT_TEXT, "txt");
		EXT_MAP.put(FORMAT_WORD, "doc");
		EXT_MAP.put(FORMAT_EXCEL, "xls");
		EXT_MAP.put(FORMAT_PDF, "pdf");
		EXT_MAP.put(FORMAT_CSV, "csv");
		EXT_MAP.put(FORMAT_RAT, "rat");
		EXT_MAP.put(FORMAT_HTML, "html");
		EXT_MAP.put(FORMAT_MHT, "mht");
	}

	/**
	 * 初始化导出文件名称，并在导出定义对象中设置好
	 * 
	 * reportObject 报表对象结构
	 * params 导出参数
	 * @return String 文件名称
	 */
	public abstract String exportFileName(Object reportObject, Map params, String userId) ;

	/**
	 * 初始化导出定义
	 */
	public abstract boolean exportStart(Map params, OutputStream outputStream);

	/**
	 * A false return makes the calling page loop throw an exception that names the one-based page
	 * number.
	 */
	public abstract boolean doExport(Object ir, Map params) ;

	/**
	 * 完成输出
	 */
	public abstract boolean exportEnd(Map params) ;

}
