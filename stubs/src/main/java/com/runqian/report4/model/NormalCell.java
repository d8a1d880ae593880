/* Stand-in for the reporting engine's cell of a report definition (also the base of calculated cells). */
package com.runqian.report4.model;

import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.ByteMap;
import com.runqian.report4.usermodel.IByteMap;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.dmgraph.DMGraphProperty;
import com.runqian.report4.usermodel.graph.GraphProperty;
import com.runqian.report4.usermodel.input.DDListBox;
import com.runqian.report4.usermodel.input.InputProperty;
import com.runqian.report4.usermodel.input.Validity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A definition cell holds a value or an expression (getExp, text beginning with "="); the engine
 * calculates the expression into the value of the calculated cell. The codes are those listed in
 * INormalCell.
 */
public class NormalCell implements INormalCell, Serializable {

	private static final long serialVersionUID = 1L;

	private Object value;
	private String dispValue;
	private String exp;
	private String format;
	private byte cellType = -59;
	private boolean visible = true;
	private boolean modified;
	private String tip;
	private String htmlEvent;
	private String hyperlink;
	private byte toExcelMode;
	private String fontName = "宋体";
	private short fontSize = 12;
	private boolean bold;
	private boolean italic;
	private boolean underline;
	private int foreColor = -16777216;
	private int backColor = -1;
	private byte hAlign = -48;
	private byte vAlign = -31;
	private float indent;
	/** Border styles, widths and colors: left, top, right, bottom, diagonal. */
	private final byte[] borderStyle = { 80, 80, 80, 80, 80 };
	private final float[] borderWidth = { 1f, 1f, 1f, 1f, 1f };
	private final int[] borderColor = { -16777216, -16777216, -16777216, -16777216, -16777216 };
	private Area mergedArea;
	private IByteMap customPropertiesMap;
	private IByteMap expMap;
	private InputProperty inputProperty;
	private GraphProperty graphProperty;
	private DMGraphProperty dmGraphProperty;

	public NormalCell() {
	}

	/**
	 * Makes this cell a copy of src, sharing no changeable part with it.
	 */
	public void copyFrom(NormalCell src) {
		value = src.value;
		dispValue = src.dispValue;
		exp = src.exp;
		format = src.format;
		cellType = src.cellType;
		visible = src.visible;
		modified = src.modified;
		tip = src.tip;
		htmlEvent = src.htmlEvent;
		hyperlink = src.hyperlink;
		toExcelMode = src.toExcelMode;
		fontName = src.fontName;
		fontSize = src.fontSize;
		bold = src.bold;
		italic = src.italic;
		underline = src.underline;
		foreColor = src.foreColor;
		backColor = src.backColor;
		hAlign = src.hAlign;
		vAlign = src.vAlign;
		indent = src.indent;
		System.arraycopy(src.borderStyle, 0, borderStyle, 0, borderStyle.length);
		System.arraycopy(src.borderWidth, 0, borderWidth, 0, borderWidth.length);
		System.arraycopy(src.borderColor, 0, borderColor, 0, borderColor.length);
		mergedArea = src.mergedArea == null ? null : new Area(src.mergedArea.getBeginRow(),
				src.mergedArea.getBeginCol(), src.mergedArea.getEndRow(), src.mergedArea.getEndCol());
		customPropertiesMap = copyMap(src.customPropertiesMap);
		expMap = copyMap(src.expMap);
		inputProperty = copyInput(src.inputProperty);
		graphProperty = src.graphProperty;
		dmGraphProperty = src.dmGraphProperty;
	}

	private static IByteMap copyMap(IByteMap map) {
		if (!(map instanceof ByteMap)) {
			return map;
		}
		ByteMap copy = new ByteMap();
		byte[] keys = ((ByteMap) map).getKeys();
		for (int i = 0; i < keys.length; i++) {
			copy.add(keys[i], map.get(keys[i]));
		}
		return copy;
	}

	private static InputProperty copyInput(InputProperty ip) {
		if (ip == null) {
			return null;
		}
		InputProperty copy = new InputProperty();
		copy.setEditStyle(ip.getEditStyle());
		Object config = ip.getEditConfig();
		if (config instanceof DDListBox) {
			DDListBox box = new DDListBox();
			List codes = ((DDListBox) config).getCodeList();
			List disps = ((DDListBox) config).getDispList();
			for (int i = 0; i < codes.size(); i++) {
				box.setItem((String) codes.get(i), (String) disps.get(i));
			}
			config = box;
		}
		copy.setEditConfig(config);
		copy.setWritable(ip.isWritable());
		copy.setWritableExp(ip.getWritableExp());
		copy.setAutoCalc(ip.getAutoCalc());
		if (ip.getValidityList() != null) {
			ArrayList list = new ArrayList();
			for (int i = 0; i < ip.getValidityList().size(); i++) {
				Validity v = (Validity) ip.getValidityList().get(i);
				list.add(new Validity(v.getExp(), v.getPrompt()));
			}
			copy.setValidityList(list);
		}
		return copy;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * The text shown for the value, or null to show the value itself.
	 */
	public String getDispValue() {
		return dispValue;
	}

	public void setDispValue(String dispValue) {
		this.dispValue = dispValue;
	}

	/**
	 * The expression of a definition cell ("=..."), or null.
	 */
	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	/**
	 * Display format of the value (a java.text number or date pattern), or null.
	 */
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public byte getCellType() {
		return cellType;
	}

	public void setCellType(byte cellType) {
		this.cellType = cellType;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	/**
	 * HTML attributes written into the cell's tag, e.g. sortable='true'.
	 */
	public String getHTMLEvent() {
		return htmlEvent;
	}

	public void setHTMLEvent(String htmlEvent) {
		this.htmlEvent = htmlEvent;
	}

	public String getHyperlink() {
		return hyperlink;
	}

	public void setHyperlink(String hyperlink) {
		this.hyperlink = hyperlink;
	}

	/**
	 * How the cell goes to a spreadsheet: 33 as its value, other values as its display text.
	 */
	public byte getToExcelMode() {
		return toExcelMode;
	}

	public void setToExcelMode(byte toExcelMode) {
		this.toExcelMode = toExcelMode;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public short getFontSize() {
		return fontSize;
	}

	public void setFontSize(short fontSize) {
		this.fontSize = fontSize;
	}

	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public boolean isUnderline() {
		return underline;
	}

	public void setUnderline(boolean underline) {
		this.underline = underline;
	}

	public int getForeColor() {
		return foreColor;
	}

	public void setForeColor(int color) {
		this.foreColor = color;
	}

	public int getBackColor() {
		return backColor;
	}

	public void setBackColor(int color) {
		this.backColor = color;
	}

	public byte getHAlign() {
		return hAlign;
	}

	public void setHAlign(byte align) {
		this.hAlign = align;
	}

	public byte getVAlign() {
		return vAlign;
	}

	public void setVAlign(byte align) {
		this.vAlign = align;
	}

	public float getIndent() {
		return indent;
	}

	public void setIndent(float indent) {
		this.indent = indent;
	}

	public byte getLBStyle() {
		return borderStyle[0];
	}

	public void setLBStyle(byte style) {
		borderStyle[0] = style;
	}

	public float getLBWidth() {
		return borderWidth[0];
	}

	public void setLBWidth(float width) {
		borderWidth[0] = width;
	}

	public int getLBColor() {
		return borderColor[0];
	}

	public void setLBColor(int color) {
		borderColor[0] = color;
	}

	public byte getTBStyle() {
		return borderStyle[1];
	}

	public void setTBStyle(byte style) {
		borderStyle[1] = style;
	}

	public float getTBWidth() {
		return borderWidth[1];
	}

	public void setTBWidth(float width) {
		borderWidth[1] = width;
	}

	public int getTBColor() {
		return borderColor[1];
	}

	public void setTBColor(int color) {
		borderColor[1] = color;
	}

	public byte getRBStyle() {
		return borderStyle[2];
	}

	public void setRBStyle(byte style) {
		borderStyle[2] = style;
	}

	public float getRBWidth() {
		return borderWidth[2];
	}

	public void setRBWidth(float width) {
		borderWidth[2] = width;
	}

	public int getRBColor() {
		return borderColor[2];
	}

	public void setRBColor(int color) {
		borderColor[2] = color;
	}

	public byte getBBStyle() {
		return borderStyle[3];
	}

	public void setBBStyle(byte style) {
		borderStyle[3] = style;
	}

	public float getBBWidth() {
		return borderWidth[3];
	}

	public void setBBWidth(float width) {
		borderWidth[3] = width;
	}

	public int getBBColor() {
		return borderColor[3];
	}

	public void setBBColor(int color) {
		borderColor[3] = color;
	}

	public byte getDiagonalStyle() {
		return borderStyle[4];
	}

	public void setDiagonalStyle(byte style) {
		borderStyle[4] = style;
	}

	public float getDiagonalWidth() {
		return borderWidth[4];
	}

	public void setDiagonalWidth(float width) {
		borderWidth[4] = width;
	}

	public int getDiagonalColor() {
		return borderColor[4];
	}

	public void setDiagonalColor(int color) {
		borderColor[4] = color;
	}

	public String getStyle() {
		StringBuilder sb = new StringBuilder();
		sb.append("font-family:").append(fontName == null || fontName.length() == 0 ? "none" : fontName);
		sb.append(";font-size:").append(fontSize).append("pt");
		sb.append(";color:").append(color(foreColor));
		sb.append(";background-color:").append(color(backColor));
		sb.append(";font-weight:").append(bold ? "bold" : "normal");
		sb.append(";font-style:").append(italic ? "italic" : "normal");
		sb.append(";text-decoration:").append(underline ? "underline" : "none");
		sb.append(";text-align:").append(hAlign == -47 ? "center" : hAlign == -46 ? "right" : "left");
		sb.append(";vertical-align:").append(vAlign == -32 ? "top" : vAlign == -30 ? "bottom" : "middle");
		String[] sides = { "left", "top", "right", "bottom" };
		for (int i = 0; i < sides.length; i++) {
			sb.append(";border-").append(sides[i]).append("-style:").append(borderStyle[i] == 80 ? "none" : "solid");
			sb.append(";border-").append(sides[i]).append("-width:").append(borderWidth[i]).append("px");
			sb.append(";border-").append(sides[i]).append("-color:").append(color(borderColor[i]));
		}
		return sb.toString();
	}

	/** "#rrggbb" of a 0xAARRGGBB color. */
	private static String color(int argb) {
		String hex = Integer.toHexString(argb & 0xFFFFFF);
		while (hex.length() < 6) {
			hex = "0" + hex;
		}
		return "#" + hex;
	}

	public boolean isMerged() {
		return mergedArea != null
				&& (mergedArea.getEndRow() > mergedArea.getBeginRow() || mergedArea.getEndCol() > mergedArea.getBeginCol());
	}

	public Area getMergedArea() {
		return mergedArea;
	}

	public void setMergedArea(Area area) {
		this.mergedArea = area;
	}

	public IByteMap getCustomPropertiesMap() {
		return customPropertiesMap;
	}

	/**
	 * Sets the properties of map on the cell: each key of map takes its value (null included),
	 * the cell's other properties stay. A cell without properties takes map itself.
	 */
	public void setCustomPropertiesMap(IByteMap map) {
		if (customPropertiesMap == null || map == null) {
			this.customPropertiesMap = map;
		} else if (map != customPropertiesMap) {
			byte[] keys = ((ByteMap) map).getKeys();
			for (int i = 0; i < keys.length; i++) {
				customPropertiesMap.add(keys[i], map.get(keys[i]));
			}
		}
	}

	public IByteMap getExpMap() {
		return expMap;
	}

	/**
	 * Used by the report reader.
	 */
	public void setExpMap(IByteMap expMap) {
		this.expMap = expMap;
	}

	public InputProperty getInputProperty() {
		return inputProperty;
	}

	public void setInputProperty(InputProperty property) {
		this.inputProperty = property;
	}

	public GraphProperty getGraphProperty() {
		return graphProperty;
	}

	public void setGraphProperty(GraphProperty property) {
		this.graphProperty = property;
	}

	public DMGraphProperty getDMGraphProperty() {
		return dmGraphProperty;
	}
}
