/*
 * Builds timing and JVM memory messages and writes them to the "SR" log at info level.
 * logSRStartTime stores a static start timestamp that logTotalInfo later subtracts from the
 * current time, so it has to run first; before that the field is 0 and the "total" is the raw
 * current millisecond count. logInfo takes an elapsed time already measured by the caller, and
 * both it and logTotalInfo append the same memory summary.
 */
package com.ixrotor.show.utils;

import com.ixrotor.common.log.GEZLoggerManager;

import java.text.DecimalFormat;

/**
 * 性能测试业务TestUtil
 */
public class PerformanceTestUtil {

	/**
	 * One static value for the whole JVM, so each call to logSRStartTime replaces the start time
	 * for every later logTotalInfo call.
	 */
	public static long srStartTime = 0L; // 报表展现开始时间(用于耗时测试打印日志)

	/**
	 * 记录SR报表展现引擎开始时间
	 */
	public static void logSRStartTime() throws Exception {
		srStartTime = System.currentTimeMillis();
	}

	/**
	 * 获取JVM内存信息
	 * 
	 *@return String
	 */
	private static String getMemoryInfo() {
		DecimalFormat myformat = new DecimalFormat("#.000"); // 数字格式化
		// Each figure is converted from bytes to megabytes and then rounded to three decimals by
		// formatting and parsing it back, so 1.5 MB prints as 1.5.
		double maxMemory = Runtime.getRuntime().maxMemory() / 1024.0 / 1024.0; // 获取虚拟机总内存
		maxMemory = Double.parseDouble(myformat.format(maxMemory));
		double totalMemory = Runtime.getRuntime().totalMemory() / 1024.0 / 1024.0; // 获取虚拟机已使用总内存
		totalMemory = Double.parseDouble(myformat.format(totalMemory));
		// The "free" figure is the maximum heap limit minus the heap currently reserved by the
		// JVM, not the free space inside the reserved heap.
		double userMemory = maxMemory - totalMemory; // 获取虚拟机空闲内存
		userMemory = Double.parseDouble(myformat.format(userMemory));
		String jvmMemoryInfo = "虚拟机内存总量：" + maxMemory + "M，已使用内存：" + totalMemory + "M，空闲内存：" + userMemory + "M";
		return jvmMemoryInfo;
	}

	/**
	 * 获取总耗时信息
	 * 
	 *@return String
	 */
	private static String getTotalTimeInfo() {
		String totalTime = "展现报表共用时：" + (System.currentTimeMillis() - srStartTime) + "毫秒";
		return totalTime;
	}

	/**
	 * 打印耗时信息及内存信息
	 * 
	 *@param long methodTime 耗时时间
	 *@param String logInfo 耗时信息
	 *@param String reportName 报表名称
	 */
	public static void logInfo(long methodTime, String logInfo, String reportName) {
		// A call with 120, "查询", "r1" produces "查询用时：120毫秒   " followed by the memory summary and
		// "(r1)".
		String info = logInfo + "用时：" + methodTime + "毫秒   " + getMemoryInfo() + "(" + reportName + ")";
		GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_INFO, info);
	}

	/**
	 * 打印总耗时及内存信息
	 */
	public static void logTotalInfo() {
		String info = getTotalTimeInfo() + "   " + getMemoryInfo();
		GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_INFO, info);
	}

	/**
	 * 打印普通信息
	 */
	public static void logNormalInfo(String info) {
		GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_INFO, info);
	}

}
