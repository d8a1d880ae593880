/* Stand-in for the reporting engine's script of the spreadsheet upload page (select a file, check it). */
package com.runqian.report4.util;

import com.runqian.report4.view.ServerMsg;

import javax.servlet.http.HttpServletRequest;

public class ReadResourceMsgForJS {

	/**
	 * The functions the upload page calls: pageLoaded() when it has loaded, check() before it
	 * submits (false without a chosen .xls or .xlsx file in the field file1).
	 */
	public static String getSelectExcelFileJs(HttpServletRequest request) {
		String msg = ServerMsg.getMessage(request, "input.upload4").replace("\\", "\\\\").replace("'", "\\'");
		StringBuilder sb = new StringBuilder();
		sb.append("function pageLoaded() {\n");
		sb.append("\tvar f = document.getElementById( 'file1' );\n");
		sb.append("\tif( f != null ) f.focus();\n");
		sb.append("}\n");
		sb.append("function check() {\n");
		sb.append("\tvar f = document.getElementById( 'file1' );\n");
		sb.append("\tvar v = f == null ? '' : f.value.toLowerCase();\n");
		sb.append("\tif( v.length < 5 || ( v.lastIndexOf( '.xls' ) != v.length - 4 && v.lastIndexOf( '.xlsx' ) != v.length - 5 ) ) {\n");
		sb.append("\t\talert( '").append(msg).append("' );\n");
		sb.append("\t\treturn false;\n");
		sb.append("\t}\n");
		sb.append("\treturn true;\n");
		sb.append("}\n");
		return sb.toString();
	}
}
