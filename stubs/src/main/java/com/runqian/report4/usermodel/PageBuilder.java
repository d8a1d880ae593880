/* Stand-in for the reporting engine's page builder: splits a calculated report into pages of a paper size. */
package com.runqian.report4.usermodel;

import com.runqian.base4.util.ReportError;
import com.runqian.report4.model.ReportDefine;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are cut into bands that fit the paper height less the top and bottom margins (or hold the
 * print setup's rows per page), columns into bands that fit the paper width less the side margins
 * (or hold the columns per page); the pages go band of rows by band of rows, and across within one.
 * A merged area cut by a page edge is cut too. Each page is a report of the same kind, rows and
 * columns renumbered from 1.
 */
public class PageBuilder {

	private final IReport report;
	private final PagerInfo pagerInfo;
	private IReport[] pages;

	/**
	 * Pages of the report's own print setup.
	 */
	public PageBuilder(IReport report) {
		this(report, new PagerInfo(report.getPrintSetup() == null ? new PrintSetup() : report.getPrintSetup()));
	}

	/**
	 * Pages of the report's print setup, on paper of the given width and height in millimetres.
	 */
	public PageBuilder(IReport report, float width, float height) {
		this(report, sized(report, width, height));
	}

	/**
	 * Pages of the given settings; used by the paging cache.
	 */
	public PageBuilder(IReport report, PagerInfo pagerInfo) {
		this.report = report;
		this.pagerInfo = pagerInfo;
	}

	private static PagerInfo sized(IReport report, float width, float height) {
		PagerInfo pi = new PagerInfo(report.getPrintSetup() == null ? new PrintSetup() : report.getPrintSetup());
		pi.setPaperSize(width, height);
		return pi;
	}

	public PagerInfo getPagerInfo() {
		return pagerInfo;
	}

	public IReport[] getAllPages() {
		if (pages == null) {
			pages = build();
		}
		return pages;
	}

	public int getPageCount() {
		return getAllPages().length;
	}

	/**
	 * The page of that number, from 1.
	 */
	public IReport getPage(int page) {
		IReport[] all = getAllPages();
		if (page < 1 || page > all.length) {
			throw new ReportError("page " + page + " of " + all.length + " pages");
		}
		return all[page - 1];
	}

	private IReport[] build() {
		if (!(report instanceof ReportDefine)) {
			return new IReport[] { report };
		}
		ReportDefine rd = (ReportDefine) report;
		// millimetres to the report's unit
		float scale = rd.getUnit() == 0 ? 72f / 25.4f : 1f;
		float paperW = pagerInfo.getPaperWidth();
		float paperH = pagerInfo.getPaperHeight();
		if (pagerInfo.getOrientation() == 1) {
			float t = paperW;
			paperW = paperH;
			paperH = t;
		}
		float usableW = (paperW - pagerInfo.getLeftMargin() - pagerInfo.getRightMargin()) * scale;
		float usableH = (paperH - pagerInfo.getTopMargin() - pagerInfo.getBottomMargin()) * scale;

		int rowCount = rd.getRowCount();
		float[] heights = new float[rowCount + 1];
		for (int r = 1; r <= rowCount; r++) {
			IRowCell rc = rd.getRowCell(r);
			heights[r] = rc.getRowVisible() ? rc.getRowHeight() : 0f;
		}
		short colCount = rd.getColCount();
		float[] widths = new float[colCount + 1];
		for (short c = 1; c <= colCount; c++) {
			IColCell cc = rd.getColCell(c);
			widths[c] = cc.getColVisible() ? cc.getColWidth() : 0f;
		}
		List<int[]> rowBands = bands(heights, rowCount, pagerInfo.getRowNumPerPage(), usableH);
		List<int[]> colBands = bands(widths, colCount, pagerInfo.getColNumPerPage(), usableW);

		List<IReport> list = new ArrayList<IReport>();
		for (int i = 0; i < rowBands.size(); i++) {
			for (int j = 0; j < colBands.size(); j++) {
				int[] rb = rowBands.get(i);
				int[] cb = colBands.get(j);
				list.add(rd.copy(rb[0], rb[1], (short) cb[0], (short) cb[1]));
			}
		}
		if (list.isEmpty()) {
			list.add(rd.copy(1, rowCount, (short) 1, colCount));
		}
		return list.toArray(new IReport[list.size()]);
	}

	/**
	 * Consecutive bands [first, last] of 1..count: at most perPage visible (non-zero) items when
	 * perPage is above 0, else items whose sizes add up to no more than limit (at least one item a
	 * band; a limit of 0 or less means no limit).
	 */
	private static List<int[]> bands(float[] sizes, int count, int perPage, float limit) {
		List<int[]> bands = new ArrayList<int[]>();
		int first = 1;
		float sum = 0f;
		int n = 0;
		for (int i = 1; i <= count; i++) {
			boolean full;
			if (perPage > 0) {
				full = n >= perPage && sizes[i] > 0f;
			} else {
				full = limit > 0f && n > 0 && sum + sizes[i] > limit;
			}
			if (full) {
				bands.add(new int[] { first, i - 1 });
				first = i;
				sum = 0f;
				n = 0;
			}
			sum += sizes[i];
			if (sizes[i] > 0f) {
				n++;
			}
		}
		if (count >= first) {
			bands.add(new int[] { first, count });
		}
		return bands;
	}
}
