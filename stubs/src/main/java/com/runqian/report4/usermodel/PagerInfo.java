/* Stand-in for the reporting engine's paging settings: the page size, margins and orientation a report is split into pages with. */
package com.runqian.report4.usermodel;

import java.io.Serializable;

/**
 * Sizes and margins in millimetres, as in PrintSetup. A landscape orientation (1) swaps the paper
 * width and height when pages are built.
 */
public class PagerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte pagerStyle;
	private short paper;
	private float paperWidth;
	private float paperHeight;
	private byte orientation;
	private float topMargin;
	private float bottomMargin;
	private float leftMargin;
	private float rightMargin;
	private int rowNumPerPage;
	private int colNumPerPage;

	/**
	 * The settings of a new PrintSetup.
	 */
	public PagerInfo() {
		this(new PrintSetup());
	}

	/**
	 * The settings of a report's print setup; used by the page builder.
	 */
	public PagerInfo(PrintSetup ps) {
		pagerStyle = ps.getPagerStyle();
		paper = ps.getPaper();
		paperWidth = ps.getPaperWidth();
		paperHeight = ps.getPaperHeight();
		orientation = ps.getOrientation();
		topMargin = ps.getTopMargin();
		bottomMargin = ps.getBottomMargin();
		leftMargin = ps.getLeftMargin();
		rightMargin = ps.getRightMargin();
		rowNumPerPage = ps.getRowNumPerPage();
	}

	public byte getPagerStyle() {
		return pagerStyle;
	}

	/**
	 * Sets the paper code; a standard paper also sets the paper width and height.
	 */
	public void setPaper(short paper) {
		this.paper = paper;
		paperWidth = PrintSetup.getPaperWidth(paper, paperWidth);
		paperHeight = PrintSetup.getPaperHeight(paper, paperHeight);
	}

	public void setPaperSize(float width, float height) {
		paperWidth = width;
		paperHeight = height;
	}

	public float getPaperWidth() {
		return paperWidth;
	}

	public float getPaperHeight() {
		return paperHeight;
	}

	public byte getOrientation() {
		return orientation;
	}

	public float getTopMargin() {
		return topMargin;
	}

	public void setTopMargin(float margin) {
		topMargin = margin;
	}

	public float getBottomMargin() {
		return bottomMargin;
	}

	public void setBottomMargin(float margin) {
		bottomMargin = margin;
	}

	public float getLeftMargin() {
		return leftMargin;
	}

	public void setLeftMargin(float margin) {
		leftMargin = margin;
	}

	public float getRightMargin() {
		return rightMargin;
	}

	public void setRightMargin(float margin) {
		rightMargin = margin;
	}

	/**
	 * Rows per page, 0 when pages follow the paper height; read by the page builder.
	 */
	int getRowNumPerPage() {
		return rowNumPerPage;
	}

	/**
	 * Columns per page, 0 when pages follow the paper width; read by the page builder.
	 */
	int getColNumPerPage() {
		return colNumPerPage;
	}

	/**
	 * Used by ReportUtils2.getPagerInfo.
	 */
	public void setColNumPerPage(int colNumPerPage) {
		this.colNumPerPage = colNumPerPage;
	}
}
