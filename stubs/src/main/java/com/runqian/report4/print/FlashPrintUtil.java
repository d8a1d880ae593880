/* Stand-in for the reporting engine's flash print helper: the paper settings of a report as text, and removal of old flash files. */
package com.runqian.report4.print;

import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.PageBuilder;
import com.runqian.report4.usermodel.PagerInfo;
import com.runqian.report4.usermodel.PrintSetup;

import java.io.File;

public class FlashPrintUtil {

	/**
	 * Deletes the files named in rabishFileUrl (comma-separated names or URLs; only the last path
	 * part counts) from the folder swfRealPath.
	 */
	public static void delFlashRabish(String rabishFileUrl, String swfRealPath) {
		if (rabishFileUrl == null || swfRealPath == null) {
			return;
		}
		for (String item : rabishFileUrl.split(",")) {
			String name = item.trim();
			int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
			name = name.substring(slash + 1);
			if (name.length() == 0 || name.equals(".") || name.equals("..")) {
				continue;
			}
			File f = new File(swfRealPath, name);
			if (f.isFile()) {
				f.delete();
			}
		}
	}

	/**
	 * Paper width and height in millimetres: "210,297".
	 */
	public static String getPaperSizeMM(IReport report) {
		PrintSetup ps = printSetup(report);
		return num(ps.getPaperWidth()) + "," + num(ps.getPaperHeight());
	}

	/**
	 * Name of the paper ("A4", "Letter" ...), "Custom" for a paper of its own size.
	 */
	public static String getPaperType(IReport report) {
		switch (printSetup(report).getPaper()) {
		case 1: return "Letter";
		case 5: return "Legal";
		case 6: return "Statement";
		case 7: return "Executive";
		case 8: return "A3";
		case 9: return "A4";
		case 11: return "A5";
		case 33: return "B4";
		case 34: return "B5";
		case 35: return "B6";
		case 43: return "Japanese Postcard";
		case 66: return "A2";
		case 70: return "A6";
		case 82: return "Double Japan Postcard Rotated";
		default: return "Custom";
		}
	}

	/**
	 * "横向" for landscape, "纵向" for portrait.
	 */
	public static String getPaperOra(IReport report) {
		return printSetup(report).getOrientation() == 1 ? "横向" : "纵向";
	}

	/**
	 * Left, top, right and bottom margins of the report's pages in millimetres: "l,t,r,b".
	 */
	public static String getPaperMarginString(IReport report) {
		PagerInfo pi = new PageBuilder(report).getPagerInfo();
		return num(pi.getLeftMargin()) + "," + num(pi.getTopMargin()) + "," + num(pi.getRightMargin()) + ","
				+ num(pi.getBottomMargin());
	}

	private static PrintSetup printSetup(IReport report) {
		PrintSetup ps = report.getPrintSetup();
		return ps == null ? new PrintSetup() : ps;
	}

	private static String num(float f) {
		return f == Math.rint(f) ? Integer.toString((int) f) : Float.toString(f);
	}
}
