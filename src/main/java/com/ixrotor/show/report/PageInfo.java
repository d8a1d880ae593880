/*
 * Holds page-layout settings with defaults: pager style 2, 20 rows per page, paper code 9 sized
 * 210 by 297, orientation 0, zoom mode 1 and 25 for each margin. ToReport.toPrintSetup copies
 * every getter into the report's PrintSetup, so a change here only affects reports built
 * afterwards.
 */
package com.ixrotor.show.report;

public class PageInfo { 
	
	private static final long serialVersionUID = 1L;
	private int    style     = 2;
	private int    rowNum    = 20;
	private short  paper     = 9;
	/**
	 * Kept as Number so callers may pass any numeric type; toPrintSetup reads both sizes with
	 * floatValue, so fractional values are kept.
	 */
	private Number paperWidth  = 210;
	private Number paperHeight = 297;
	private int    orientation = 0;

	private byte zoomModel = 1;
	/**
	 * PT, PB, PL and PR become the top, bottom, left and right margins in toPrintSetup.
	 */
	private float pt       = 25.0F;
	private float pb       = 25.0F;
	private float pl       = 25.0F;
	private float pr       = 25.0F;
	public int getStyle() {
		return style;
	}
	public void setStyle(int style) {
		this.style = style;
	}
	public int getRowNum() {
		return rowNum;
	}
	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}
	public short getPaper() {
		return paper;
	}
	public void setPaper(short paper) {
		this.paper = paper;
	}
	public Number getPaperWidth() {
		return paperWidth;
	}
	public void setPaperWidth(Number paperWidth) {
		this.paperWidth = paperWidth;
	}
	public Number getPaperHeight() {
		return paperHeight;
	}
	public void setPaperHeight(Number paperHeight) {
		this.paperHeight = paperHeight;
	}
	public int getOrientation() {
		return orientation;
	}
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
	public byte getZoomModel() {
		return zoomModel;
	}
	public void setZoomModel(byte zoomModel) {
		this.zoomModel = zoomModel;
	}
	public float getPT() {
		return pt;
	}
	public void setPT(float pt) {
		this.pt = pt;
	}
	public float getPB() {
		return pb;
	}
	public void setPB(float pb) {
		this.pb = pb;
	}
	public float getPL() {
		return pl;
	}
	public void setPL(float pl) {
		this.pl = pl;
	}
	public float getPR() {
		return pr;
	}
	public void setPR(float pr) {
		this.pr = pr;
	}
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}
}
