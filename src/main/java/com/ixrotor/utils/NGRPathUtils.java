package com.ixrotor.utils;

/**
 * Web folders (relative to the web root) where the reports, their styles and the data set
 * descriptions are stored. Each starts and ends with "/", so callers append a file name, or put
 * PathUtils.getAppPhyPath() in front to get the real folder.
 */
public class NGRPathUtils {

	private static final String ROOT = "/mis2/";
	private static final String REPORTS = ROOT + "reportcenter/res/";

	/**
	 * Folder of the pages and their resources (flash print, scripts, charts).
	 */
	public static String getPathRoot() {
		return ROOT;
	}

	/**
	 * Folder under which the flash print files lie ("gezFlashPrint/...").
	 */
	public static String getSWFPath() {
		return ROOT;
	}

	public static String getFastReportRaqFilePath() {
		return REPORTS + "fastReport/";
	}

	public static String getFreedomReportRaqFilePath() {
		return REPORTS + "freedom/";
	}

	public static String getPivotReportRaqFilePath() {
		return REPORTS + "pivot/";
	}

	public static String getCombinReportRaqFilePath() {
		return REPORTS + "combin/";
	}

	public static String getComplexReportRaqFilePath() {
		return REPORTS + "complex/";
	}

	/**
	 * Folder of the "_arg.json" files of freedom and complex reports.
	 */
	public static String getFreedomOrComplexRaqArgFilePath() {
		return REPORTS + "arg/";
	}

	public static String getCombinFastRaqFilePath() {
		return REPORTS + "combin/fast/";
	}

	public static String getCombinPivotRaqFilePath() {
		return REPORTS + "combin/pivot/";
	}

	public static String getCombinFreedomRaqFilePath() {
		return REPORTS + "combin/freedom/";
	}

	public static String getCombinGraphRaqFilePath() {
		return REPORTS + "combin/graph/";
	}

	/**
	 * Folder of the data set descriptions ("<source>.<dataset>.xml" and ".json").
	 */
	public static String getDataSetXMLFilePath() {
		return REPORTS + "dataset/";
	}

	/**
	 * Folder of the fast report styles ("<style>.xml").
	 */
	public static String getFastStyleXMLFilePath() {
		return REPORTS + "style/fast/";
	}

	/**
	 * Folder of the pivot report styles ("<style>.xml").
	 */
	public static String getPivotStyleXMLFilePath() {
		return REPORTS + "style/pivot/";
	}
}
