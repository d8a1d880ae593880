/* Stand-in for the reporting engine's report cell: value, display, style, merge, input and custom properties. */
package com.runqian.report4.usermodel;

import com.runqian.report4.usermodel.dmgraph.DMGraphProperty;
import com.runqian.report4.usermodel.graph.GraphProperty;
import com.runqian.report4.usermodel.input.InputProperty;

/**
 * Codes used by the cells:
 * cell type -59 text, -63 image (value is the image bytes), -55 graph;
 * horizontal align -48 left, -47 center, -46 right; vertical align -32 top, -31 middle, -30 bottom;
 * border style 80 none, 83 solid; colors are 0xAARRGGBB ints (-1 white, -16777216 black);
 * sizes (font size in points, border width, indent) as given.
 */
public interface INormalCell {

	Object getValue();

	void setValue(Object value);

	void setDispValue(String dispValue);

	String getFormat();

	void setFormat(String format);

	byte getCellType();

	void setCellType(byte cellType);

	void setVisible(boolean visible);

	void setModified(boolean modified);

	String getTip();

	void setTip(String tip);

	String getHTMLEvent();

	void setHyperlink(String hyperlink);

	byte getToExcelMode();

	String getFontName();

	void setFontName(String fontName);

	short getFontSize();

	void setFontSize(short fontSize);

	boolean isBold();

	void setBold(boolean bold);

	boolean isItalic();

	void setItalic(boolean italic);

	boolean isUnderline();

	void setUnderline(boolean underline);

	void setForeColor(int color);

	void setBackColor(int color);

	byte getHAlign();

	void setHAlign(byte align);

	byte getVAlign();

	void setVAlign(byte align);

	void setIndent(float indent);

	byte getLBStyle();

	void setLBStyle(byte style);

	float getLBWidth();

	void setLBWidth(float width);

	int getLBColor();

	void setLBColor(int color);

	byte getRBStyle();

	void setRBStyle(byte style);

	float getRBWidth();

	void setRBWidth(float width);

	int getRBColor();

	void setRBColor(int color);

	byte getTBStyle();

	void setTBStyle(byte style);

	float getTBWidth();

	void setTBWidth(float width);

	int getTBColor();

	void setTBColor(int color);

	byte getBBStyle();

	void setBBStyle(byte style);

	float getBBWidth();

	void setBBWidth(float width);

	int getBBColor();

	void setBBColor(int color);

	void setDiagonalStyle(byte style);

	void setDiagonalWidth(float width);

	void setDiagonalColor(int color);

	/**
	 * The cell's look as CSS declarations "name:value;...": font-family, font-size, color,
	 * background-color, font-weight, font-style, text-decoration, text-align, vertical-align and
	 * border-{left,top,right,bottom}-{style,width,color}.
	 */
	String getStyle();

	/**
	 * Whether the cell lies in a merged area of more than one cell.
	 */
	boolean isMerged();

	/**
	 * The merged area the cell lies in, or null.
	 */
	Area getMergedArea();

	void setMergedArea(Area area);

	/**
	 * Custom properties, or null when the cell has none.
	 */
	IByteMap getCustomPropertiesMap();

	void setCustomPropertiesMap(IByteMap map);

	/**
	 * Property expressions (key -> expression text), or null when the cell has none.
	 */
	IByteMap getExpMap();

	/**
	 * Input settings of a cell of an input report, or null.
	 */
	InputProperty getInputProperty();

	void setInputProperty(InputProperty property);

	GraphProperty getGraphProperty();

	void setGraphProperty(GraphProperty property);

	DMGraphProperty getDMGraphProperty();
}
