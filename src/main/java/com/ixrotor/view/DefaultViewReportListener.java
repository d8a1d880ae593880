/*
 * Restyles report cells before calculation from named style files, then passes the report to an
 * effect generator at both the before and after calculation steps. BeforeCalc runs
 * handleReportStyle only when neither the configured datasource name nor the usemodel parameter
 * marks alone mode. handleReportStyle visits every cell whose expression map carries a style name.
 * For each one, getStyleInfo loads that style, getChangeStyle finds the properties the cell sets
 * differently from a default cell, setStyleInfoAttrs copies those onto the loaded style, and
 * setCellStyle writes the merged result back. The only shared state is the generator field, which
 * the constructor fills once.
 */
package com.ixrotor.view;

import com.fendavik.view.effects.AbstractReportEffectGenerator;
import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.model.NormalCell;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IByteMap;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.ixrotor.flexdesigner.GetStyle;
import com.ixrotor.flexdesigner.StyleInfo;
import com.ixrotor.stylemanager.StyleFileUtils;
import com.ixrotor.show.utils.RAQTo16Color;
import com.ixrotor.view.listener.ViewReportListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class DefaultViewReportListener extends ViewReportListener {

	/**
	 * Shared by both calc callbacks; if the reflective load in the constructor fails, the
	 * exception is only printed and this stays null.
	 */
	private AbstractReportEffectGenerator generator = null;

	public DefaultViewReportListener() {
		try {
			// Loaded by class name through its no-argument constructor; a class that does not
			// extend AbstractReportEffectGenerator fails the cast, and that failure is printed
			// like any other.
			generator = (AbstractReportEffectGenerator) Class.forName("com.fendavik.view.effects.DefaultReportEffectGenerator").newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public IReport AfterCalc(IReport ir, Context ctx, Map<String, Object> params) {
		return generator.generate(ir, ctx, params);
	}

	@Override
	public IReport BeforeCalc(IReport ir, Context ctx, Map<String, Object> params) {
		// Every exception from the style pass is swallowed, so a bad style name or style file
		// stops styling at the failing cell, but the generator still runs on the partly restyled
		// report.
		try {
			String useModel = (String) params.get("usemodel");
			// 模式判断
			String datasource = ReadConfInfo.getProperty("sys_datasourceName");
			// Styling is skipped when the datasource name is "alone_model" or usemodel is "alone";
			// a missing usemodel counts as not alone.
			if (!"alone_model".equals(datasource)) {
				if (!"alone".equals(useModel)) {
					handleReportStyle(ir);
				}
			}
		} catch (Exception e) {
		}
		return generator.generate(ir, ctx, params);
	}
	
	/**
	 * 根据单元格引用的样式名设置单元格样式
	 */
	public void handleReportStyle(IReport ir) {
		// A freshly built cell supplies the default style values; it is only read, so one instance
		// serves as the baseline for all cells.
		NormalCell newCell = new NormalCell();
		for (int i = 1; i <= ir.getRowCount(); i++) {
			for (int j = 1; j <= ir.getColCount(); j++) {
				INormalCell inCell = ir.getCell(i, (short)j);
				if (inCell != null) {
					IByteMap expMap = inCell.getExpMap();
					// Only cells whose expression map holds a non-empty string under key 104 are
					// restyled, and that string is the style name.
					if (expMap != null && expMap.get((byte) 104) != null
							&& !"".equals((String) expMap.get((byte) 104))) {
						String styleName = (String) expMap.get((byte) 104);

						// 将incell 的style 与newcell的style对比，去掉相同样式
						Map map = getChangeStyle(newCell, inCell);

						// 根据样式名获取StyleInfo
						StyleInfo si = getStyleInfo(styleName);
						// A style that can't be loaded, or that has no font element, leaves the
						// cell's own style unchanged.
						if (si != null) {
							// 根据变化的属性改变样式相应属性
							setStyleInfoAttrs(si, map, inCell);
							// 设置cell 单元格的相应style
							setCellStyle(si, i, j, ir);
						}
					}
				}
			}
		}

	}

	/**
	 * 根据样式名获取StyleInfo
	 * 
	 * @param styleName
	 * @return
	 */
	public StyleInfo getStyleInfo(String styleName) {

		// 去掉样式名前的前缀（private_/inherit_）,并且判断是全局样式库还是模板样式库
		String model = styleName.toString().split("_")[1];
		// The second '_'-separated token picks the library: "private" selects predefineStyle,
		// anything else the name GetStyle reports. For s_private_"Title" the tokens are s, private
		// and "Title", so the predefined library is used; a name with no '_' throws
		// ArrayIndexOutOfBoundsException.
		if ("private".equals(model)) {
			model = "predefineStyle";
		} else {
			model = GetStyle.getStyleName();
		}
		Document doc = null;
		try {
			// The style looked up is the text between the first two double quotes, Title in the
			// example above.
			doc = StyleFileUtils.getSingleStyleToDoc(model, styleName.split("\"")[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (doc == null) {
			return null;
		}
		StyleInfo si = new StyleInfo();
		Element rootElement = doc.getRootElement(); // 获得根节点 style
		si.setStyleName(styleName);
		// font Info
		Element fontElt = rootElement.getChild("font");

		// A missing font element gives null, but a missing text, background or borders element, or
		// fewer than four border children, throws instead.
		if (fontElt == null) {
			return null;
		}

		si.setFontFamily(fontElt.getAttributeValue("family"));
		si.setFontSize(fontElt.getAttributeValue("size"));
		si.setFontColor(String.valueOf(RAQTo16Color.getRAQColorNum(fontElt.getAttributeValue("color"))));
		// text Info
		Element textElt = rootElement.getChild("text");
		si.setTextBold(textElt.getAttributeValue("bold"));
		si.setTextItalic(textElt.getAttributeValue("italic"));
		si.setTextUnderline(textElt.getAttributeValue("underline"));
		si.setTextHalign(textElt.getAttributeValue("halign"));
		si.setTextValign(textElt.getAttributeValue("valign"));
		// background Info
		Element backgroundElt = rootElement.getChild("background");
		si.setBackgroundColor(String.valueOf(RAQTo16Color.getRAQColorNum(backgroundElt.getAttributeValue("color"))));
		// borders Info
		Element bordersElt = rootElement.getChild("borders");
		// left
		Element leftBorderElt = (Element) bordersElt.getChildren("border").get(0);
		si.setLeftBorderStyle(leftBorderElt.getAttributeValue("style"));
		si.setLeftBorderWidth(leftBorderElt.getAttributeValue("width"));
		si.setLeftBorderColor(leftBorderElt.getAttributeValue("color"));
		// top
		Element topBorderElt = (Element) bordersElt.getChildren("border").get(1);
		si.setTopBorderStyle(topBorderElt.getAttributeValue("style"));
		si.setTopBorderWidth(topBorderElt.getAttributeValue("width"));
		si.setTopBorderColor(topBorderElt.getAttributeValue("color"));
		// right
		Element rightBorderElt = (Element) bordersElt.getChildren("border").get(2);
		si.setRightBorderStyle(rightBorderElt.getAttributeValue("style"));
		si.setRightBorderWidth(rightBorderElt.getAttributeValue("width"));
		si.setRightBorderColor(rightBorderElt.getAttributeValue("color"));
		// bottom
		Element bottomBorderElt = (Element) bordersElt.getChildren("border").get(3);
		si.setBottomBorderStyle(bottomBorderElt.getAttributeValue("style"));
		si.setBottomBorderWidth(bottomBorderElt.getAttributeValue("width"));
		si.setBottomBorderColor(bottomBorderElt.getAttributeValue("color"));

		return si;
	}

	/**
	 * 根据变化的属性改变样式相应属性
	 * 
	 * @param si
	 * @param map
	 * @param cell
	 */
	public void setStyleInfoAttrs(StyleInfo si, Map<String, String> map, INormalCell cell) {

		// map holds only the properties where the cell differs from a default cell. Most values
		// are re-read from the cell's typed getters; only color and background-color take the
		// map's string, converted by RAQTo16Color.
		if (map.containsKey("font-family"))
			si.setFontFamily(cell.getFontName());
		if (map.containsKey("font-size"))
			si.setFontSize(String.valueOf(cell.getFontSize()));
		if (map.containsKey("color"))
			si.setFontColor(String.valueOf(RAQTo16Color.getRAQColorNum(map.get("color"))));
		if (map.containsKey("background-color"))
			si.setBackgroundColor(String.valueOf(RAQTo16Color.getRAQColorNum(map.get("background-color"))));
		if (map.containsKey("font-weight"))
			si.setTextBold(String.valueOf(cell.isBold()));
		if (map.containsKey("font-style"))
			si.setTextItalic(String.valueOf(cell.isItalic()));
		if (map.containsKey("text-decoration"))
			si.setTextUnderline(String.valueOf(cell.isUnderline()));
		if (map.containsKey("text-align"))
			si.setTextHalign(String.valueOf(cell.getHAlign()));
		if (map.containsKey("vertical-align"))
			si.setTextValign(String.valueOf(cell.getVAlign()));
		if (map.containsKey("border-left-style"))
			si.setLeftBorderStyle(String.valueOf(cell.getLBStyle()));
		if (map.containsKey("border-left-width"))
			si.setLeftBorderWidth(String.valueOf(cell.getLBWidth()));
		// Border colours are stored with 16777216 added and setCellStyle subtracts the same
		// amount, so a cell colour of -16777216 is kept as "0" and written back as -16777216.
		if (map.containsKey("border-left-color"))
			si.setLeftBorderColor(String.valueOf(cell.getLBColor() + 16777216));
		if (map.containsKey("border-top-style"))
			si.setTopBorderStyle(String.valueOf(cell.getTBStyle()));
		if (map.containsKey("border-top-width"))
			si.setTopBorderWidth(String.valueOf(cell.getTBWidth()));
		if (map.containsKey("border-top-color"))
			si.setTopBorderColor(String.valueOf(cell.getTBColor() + 16777216));
		if (map.containsKey("border-right-style"))
			si.setRightBorderStyle(String.valueOf(cell.getRBStyle()));
		if (map.containsKey("border-right-width"))
			si.setRightBorderWidth(String.valueOf(cell.getRBWidth()));
		if (map.containsKey("border-right-color"))
			si.setRightBorderColor(String.valueOf(cell.getRBColor() + 16777216));
		if (map.containsKey("border-bottom-style"))
			si.setBottomBorderStyle(String.valueOf(cell.getBBStyle()));
		if (map.containsKey("border-bottom-width"))
			si.setBottomBorderWidth(String.valueOf(cell.getBBWidth()));
		if (map.containsKey("border-bottom-color"))
			si.setBottomBorderColor(String.valueOf(cell.getBBColor() + 16777216));

	}

	/**
	 * 设置cell 单元格的相应style
	 * 
	 * @param si
	 * @param rowIndex
	 * @param colIndex
	 * @param ir
	 */
	public void setCellStyle(StyleInfo si, int rowIndex, int colIndex, IReport ir) {
		INormalCell leftCell = null;
		INormalCell rightCell = null;
		INormalCell topCell = null;
		INormalCell bottomCell = null;

		ir.getRowCount();
		ir.getColCount();

		INormalCell cell = ir.getCell(rowIndex, (short) colIndex);

		// Numeric fields must be set and parseable, or NumberFormatException is thrown;
		// Boolean.valueOf turns anything but "true" in any case into false.
		cell.setFontName(si.getFontFamily());
		cell.setFontSize(Short.parseShort(si.getFontSize()));
		cell.setForeColor(Integer.parseInt(si.getFontColor()));
		cell.setBold(Boolean.valueOf(si.getTextBold()));
		cell.setItalic(Boolean.valueOf(si.getTextItalic()));
		cell.setUnderline(Boolean.valueOf(si.getTextUnderline()));
		cell.setHAlign(Byte.valueOf(si.getTextHalign()));
		cell.setVAlign(Byte.valueOf(si.getTextValign()));
		cell.setBackColor(Integer.valueOf(si.getBackgroundColor()));
		cell.setLBStyle(Byte.valueOf(si.getLeftBorderStyle()));
		cell.setLBWidth(Float.valueOf(si.getLeftBorderWidth()));
		cell.setLBColor(Integer.parseInt(si.getLeftBorderColor()) - 16777216);
		cell.setTBStyle(Byte.valueOf(si.getTopBorderStyle()));
		cell.setTBWidth(Float.valueOf(si.getTopBorderWidth()));
		cell.setTBColor(Integer.parseInt(si.getTopBorderColor()) - 16777216);
		cell.setRBStyle(Byte.valueOf(si.getRightBorderStyle()));
		cell.setRBWidth(Float.valueOf(si.getRightBorderWidth()));
		cell.setRBColor(Integer.parseInt(si.getRightBorderColor()) - 16777216);
		cell.setBBStyle(Byte.valueOf(si.getBottomBorderStyle()));
		cell.setBBWidth(Float.valueOf(si.getBottomBorderWidth()));
		cell.setBBColor(Integer.parseInt(si.getBottomBorderColor()) - 16777216);

	}

	/**
	 * Splits "name:value;name:value" into a map. A part with no ':' throws
	 * ArrayIndexOutOfBoundsException, a part with more colons keeps only its second piece, and a
	 * repeated name keeps its last value.
	 */
	public Map getStyleMapFromStr(String style) {
		Map<String, String> styleMap = new HashMap<String, String>();
		String[] incellStyles = style.split(";");
		for (int k = 0; k < incellStyles.length; k++) {
			String[] detailStyle = incellStyles[k].split(":");
			styleMap.put(detailStyle[0], detailStyle[1]);
		}
		return styleMap;
	}

	/**
	 * Returns the cell's own style entries minus those equal to the default cell's value for the
	 * same name. For color:red;font-size:12 against a default with font-size:12, only color
	 * remains.
	 */
	public Map getChangeStyle(INormalCell defaultCell, INormalCell cell) {

		Map<String, String> defaultStyleMap = getStyleMapFromStr(defaultCell.getStyle());
		Map<String, String> incellStyleMap = getStyleMapFromStr(cell.getStyle());

		Iterator<Map.Entry<String, String>> it = incellStyleMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			String key = entry.getKey();
			if (entry.getValue().equals(defaultStyleMap.get(key)))
				it.remove();
		}
		return incellStyleMap;

	}
}
