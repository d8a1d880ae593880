/*
 * Four process-wide static counters, with static getters and setters, track how many
 * report-component builds and report calculations have started and ended. Because the state is
 * static, every caller in the JVM reads and writes the same values.
 */
package com.ixrotor.showReport.record;

/**
 * 软组件生成与报表计算次数的统计计数器。
 */
public class SRPerfRecord {
	public static int showReportStartNum = 0;
	public static int showReportEndNum = 0;
	
	/**
	 * This field has no initializer, so Java sets it to 0, the same start value as the other
	 * counters.
	 */
	public static int calcReportStartNum;
	public static int calcReportEndNum = 0;
	
	public static int getShowReportStartNum() {
		return showReportStartNum;
	}
	public static void setShowReportStartNum(int showReportStartNum) {
		SRPerfRecord.showReportStartNum = showReportStartNum;
	}
	public static int getShowReportEndNum() {
		return showReportEndNum;
	}
	public static void setShowReportEndNum(int showReportEndNum) {
		SRPerfRecord.showReportEndNum = showReportEndNum;
	}
	public static int getCalcReportStartNum() {
		return calcReportStartNum;
	}
	public static void setCalcReportStartNum(int calcReportStartNum) {
		SRPerfRecord.calcReportStartNum = calcReportStartNum;
	}
	public static int getCalcReportEndNum() {
		return calcReportEndNum;
	}
	public static void setCalcReportEndNum(int calcReportEndNum) {
		SRPerfRecord.calcReportEndNum = calcReportEndNum;
	}
	
	/**
	 * Increments the calculation start counter once and prints it, so a fresh run prints 1.
	 */
	public static void main(String[] args) {
		calcReportStartNum++;
		System.out.println(calcReportStartNum + "");
	}
}
