/* Stand-in for the reporting engine's print settings of a report: paper, orientation, margins, paging. */
package com.runqian.report4.usermodel;

import java.io.Serializable;

/**
 * Paper sizes and margins are in millimetres. Paper codes: 1 Letter, 5 Legal, 6 Statement,
 * 7 Executive, 8 A3, 9 A4, 11 A5, 33 B4, 34 B5, 35 B6, 43 Japanese postcard, 66 A2, 70 A6,
 * 82 double Japanese postcard (rotated); any other code is a custom size.
 * Orientation 0 portrait, 1 landscape.
 */
public class PrintSetup implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Paper code, width and height in millimetres. */
	private static final float[][] PAPERS = { { 1, 215.9f, 279.4f }, { 5, 215.9f, 355.6f },
			{ 6, 139.7f, 215.9f }, { 7, 184.2f, 266.7f }, { 8, 297f, 420f }, { 9, 210f, 297f },
			{ 11, 148f, 210f }, { 33, 250f, 353f }, { 34, 176f, 250f }, { 35, 125f, 176f },
			{ 43, 100f, 148f }, { 66, 420f, 594f }, { 70, 105f, 148f }, { 82, 148f, 200f } };

	private byte pagerStyle = 0;
	private short paper = 9;
	private float paperWidth = 210f;
	private float paperHeight = 297f;
	private byte orientation = 0;
	private byte layout = 0;
	private byte zoomMode = 0;
	private boolean backGraphPrinted = false;
	private float topMargin = 10f;
	private float bottomMargin = 10f;
	private float leftMargin = 10f;
	private float rightMargin = 10f;
	/** Rows per page; 0 pages by the paper height. */
	private int rowNumPerPage = 0;

	public PrintSetup() {
	}

	/**
	 * Width in millimetres of the paper of code paper; customWidth for a custom size.
	 */
	public static float getPaperWidth(short paper, float customWidth) {
		float[] size = paperSize(paper);
		return size == null ? customWidth : size[1];
	}

	/**
	 * Height in millimetres of the paper of code paper; customHeight for a custom size.
	 */
	public static float getPaperHeight(short paper, float customHeight) {
		float[] size = paperSize(paper);
		return size == null ? customHeight : size[2];
	}

	/**
	 * Millimetres to pixels at 72 pixels per inch.
	 */
	public static float mmToPixel(float mm) {
		return mm * 72f / 25.4f;
	}

	private static float[] paperSize(short paper) {
		for (int i = 0; i < PAPERS.length; i++) {
			if ((short) PAPERS[i][0] == paper) {
				return PAPERS[i];
			}
		}
		return null;
	}

	public byte getPagerStyle() {
		return pagerStyle;
	}

	public void setPagerStyle(byte pagerStyle) {
		this.pagerStyle = pagerStyle;
	}

	public short getPaper() {
		return paper;
	}

	/**
	 * Sets the paper code; a standard paper also sets the paper width and height.
	 */
	public void setPaper(short paper) {
		this.paper = paper;
		float[] size = paperSize(paper);
		if (size != null) {
			paperWidth = size[1];
			paperHeight = size[2];
		}
	}

	public float getPaperWidth() {
		return paperWidth;
	}

	public void setPaperWidth(float paperWidth) {
		this.paperWidth = paperWidth;
	}

	public float getPaperHeight() {
		return paperHeight;
	}

	public void setPaperHeight(float paperHeight) {
		this.paperHeight = paperHeight;
	}

	public byte getOrientation() {
		return orientation;
	}

	public void setOrientation(byte orientation) {
		this.orientation = orientation;
	}

	public byte getLayout() {
		return layout;
	}

	public void setLayout(byte layout) {
		this.layout = layout;
	}

	/** Read by the report writer. */
	public byte getZoomMode() {
		return zoomMode;
	}

	public void setZoomMode(byte zoomMode) {
		this.zoomMode = zoomMode;
	}

	/** Read by the report writer. */
	public boolean isBackGraphPrinted() {
		return backGraphPrinted;
	}

	public void setBackGraphPrinted(boolean backGraphPrinted) {
		this.backGraphPrinted = backGraphPrinted;
	}

	/** Read by the report writer. */
	public float getTopMargin() {
		return topMargin;
	}

	public void setTopMargin(float margin) {
		this.topMargin = margin;
	}

	/** Read by the report writer. */
	public float getBottomMargin() {
		return bottomMargin;
	}

	public void setBottomMargin(float margin) {
		this.bottomMargin = margin;
	}

	/** Read by the report writer. */
	public float getLeftMargin() {
		return leftMargin;
	}

	public void setLeftMargin(float margin) {
		this.leftMargin = margin;
	}

	/** Read by the report writer. */
	public float getRightMargin() {
		return rightMargin;
	}

	public void setRightMargin(float margin) {
		this.rightMargin = margin;
	}

	/** Read by the report writer. */
	public int getRowNumPerPage() {
		return rowNumPerPage;
	}

	public void setRowNumPerPage(int rowNumPerPage) {
		this.rowNumPerPage = rowNumPerPage;
	}
}
