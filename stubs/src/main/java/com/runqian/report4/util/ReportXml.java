/*
 * Part of the reporting engine stand-in (not an engine class of its own): the reader and writer of
 * its report definition (.raq) and report group (.rpg) files, a plain XML format of its own.
 *
 * Report:
 * <report input="0" type="0" unit="0" style="name" cellNumExp="exp">
 *   input: 0 plain, 1 input report; type: 0 plain, 1 line report; unit of the sizes: 0 pixels,
 *   1 millimetres (a report read is held in millimetres); style: style name; cellNumExp:
 *   expression of the calculated cell count.
 *   <print paper="9" width="210" height="297" orientation="0" pagerStyle="0" zoom="0" layout="0"
 *          top="10" bottom="10" left="10" right="10" rowsPerPage="0" backGraph="false"/>
 *   <export fullyPaged="true"/>
 *   <property name="n" value="v" type="string"/>          custom property (any number)
 *   <param name="p" type="0" dataType="11" desc="text" value="default or expression"/>
 *   <macro name="m" type="0" desc="text" value="default or expression"/>
 *     type 0: a value given from outside (the value is its default), 1: an expression.
 *   <dataset name="ds1" kind="sql" dataSource="gezdemo" beginRow="" endRow="">
 *     <sql>select ... where AREA = ?</sql>
 *     <param type="11">@area</param>                      one per ?: expression and data type
 *   </dataset>
 *   <dataset name="ds2" kind="proc" dataSource="gezdemo">
 *     <sql>{call p(?)}</sql> <param type="11" mode="0" output="">@area</param>
 *   </dataset>
 *   <dataset name="ds3" kind="custom" dataSource="gezdemo" factory="fully.qualified.Factory">
 *     <arg name="n">value</arg>                            passed to the factory
 *   </dataset>
 *   <dataset name="ds4" kind="builtin">                    values held in the definition
 *     <column name="AREA" title="Area" type="11"/>
 *     <record><v>East</v></record>                        <v null="true"/> for a null
 *   </dataset>
 *     (kind csql: as sql; a data set's params are Expression texts, data types Types codes)
 *   <subReport name="s" url="sub.raq" urlType="0"/>      urlType as in SubReportConfig
 *   <editStyle code="21"/>                                registers an edit style above 20
 *   <col n="1" width="80" visible="true"/>                each column (n from 1); absent: defaults
 *   <row n="1" height="25" visible="true" rowType="0"/>   each row (n from 1); absent: defaults
 *   <cell row="1" col="1" value="text" valueType="string" exp="=ds1.select(AREA)" disp="shown"
 *         format="#,##0.00" cellType="-59" visible="true" tip="" htmlEvent="sortable='true'"
 *         hyperlink="url" toExcelMode="0" font="宋体" fontSize="12" bold="false" italic="false"
 *         underline="false" foreColor="-16777216" backColor="-1" hAlign="-48" vAlign="-31"
 *         indent="0" lb="80,1,-16777216" tb="..." rb="..." bb="..." diagonal="...">
 *     (borders: style,width,color; colors as ints 0xAARRGGBB or #rrggbb; codes as in INormalCell;
 *      only the attributes that differ from the defaults need be given)
 *     <merge endRow="2" endCol="3"/>                       merged area from this cell
 *     <graph type="-1" customClass="a.B" customParam="x"/> chart of the cell; -1: custom chart
 *     <prop key="-11" type="string">asc</prop>            custom property of the cell
 *     <expProp key="104">text</expProp>                    property expression of the cell
 *     <input editStyle="2" writable="true" writableExp="=..." autoCalc="script">
 *       <item code="1" disp="One"/>                        drop-down list (edit style 2)
 *       <config>text</config>                              settings of an edit style above 20
 *       <validity exp="..." prompt="..."/>
 *     </input>
 *   </cell>
 * </report>
 * The rows and columns of the report are the highest numbered row/col/cell/merge element.
 * Values: valueType string (the default), int, long, double, decimal, boolean, date (yyyy-MM-dd),
 * time (HH:mm:ss), timestamp (yyyy-MM-dd HH:mm:ss.S), bytes (base64).
 *
 * Report group:
 * <group>
 *   <param .../> <macro .../>                              as in a report: the group's own
 *   <item name="r1" url="r1.raq" urlType="0" title="Title" htmlId="report1">
 *     <param name="p" value="=groupParam"/>               item param: constant or "=expression"
 *     <macro name="m" groupMacro="gm"/>                     item macro from a group macro
 *     <property name="isHide" value="false"/>
 *   </item>
 *   <validity exp="..." prompt="..."/>
 *   <autoCalc cell="report1.B3" exp="..."/>
 * </group>
 *
 * The writer writes the same format; a calculated report is written with its values, without
 * expressions.
 */
package com.runqian.report4.util;

import com.runqian.base4.util.ReportError;
import com.runqian.report4.model.ColCell;
import com.runqian.report4.model.NormalCell;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.RowCell;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.BuiltinDataSetConfig;
import com.runqian.report4.usermodel.ByteMap;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.DataSetMetaData;
import com.runqian.report4.usermodel.ExportConfig;
import com.runqian.report4.usermodel.IByteMap;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.Macro;
import com.runqian.report4.usermodel.MacroMetaData;
import com.runqian.report4.usermodel.Param;
import com.runqian.report4.usermodel.ParamMetaData;
import com.runqian.report4.usermodel.PrintSetup;
import com.runqian.report4.usermodel.ProcDataSetConfig;
import com.runqian.report4.usermodel.ReportGroup;
import com.runqian.report4.usermodel.ReportGroupItem;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.runqian.report4.usermodel.SubReportConfig;
import com.runqian.report4.usermodel.SubReportMetaData;
import com.runqian.report4.usermodel.input.AutoCalc;
import com.runqian.report4.usermodel.input.DDListBox;
import com.runqian.report4.usermodel.input.IRegisterableESConfig;
import com.runqian.report4.usermodel.input.InputProperty;
import com.runqian.report4.usermodel.input.RegisteredEditStyle;
import com.runqian.report4.usermodel.input.RegisteredEditStyles;
import com.runqian.report4.usermodel.input.Validity;
import com.runqian.report4.usermodel.graph.GraphProperty;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ReportXml {

	/** Settings of a registered edit style, as read. */
	private static class ESConfig implements IRegisterableESConfig, Serializable {

		private static final long serialVersionUID = 1L;

		private final String text;

		ESConfig(String text) {
			this.text = text;
		}

		public String getConfigString() {
			return text;
		}
	}

	private ReportXml() {
	}

	/**
	 * Reads a report definition; the stream is left open.
	 */
	public static ReportDefine read(InputStream in) throws Exception {
		Element root = new SAXBuilder().build(in).getRootElement();
		if (!"report".equals(root.getName())) {
			throw new ReportError("not a report definition: <" + root.getName() + ">");
		}
		ReportDefine rd = new ReportDefine();
		rd.setInput((byte) intAttr(root, "input", 0));
		rd.setReportType((byte) intAttr(root, "type", 0));
		rd.setUnit((byte) intAttr(root, "unit", 0));
		rd.setReportStyleName(root.getAttributeValue("style"));
		rd.setFutureCellNumExp(root.getAttributeValue("cellNumExp"));

		Element print = root.getChild("print");
		if (print != null) {
			rd.setPrintSetup(readPrint(print));
		}
		Element export = root.getChild("export");
		if (export != null) {
			ExportConfig ec = new ExportConfig();
			ec.setFullyPaged(boolAttr(export, "fullyPaged", true));
			rd.setExportConfig(ec);
		}
		rd.setCustomProperties(readProperties(root));
		rd.setParamMetaData(readParams(root));
		rd.setMacroMetaData(readMacros(root));
		DataSets.read(root, rd);
		List subs = root.getChildren("subReport");
		if (!subs.isEmpty()) {
			SubReportMetaData smd = new SubReportMetaData();
			for (Iterator it = subs.iterator(); it.hasNext();) {
				Element e = (Element) it.next();
				smd.addSubReportConfig(new SubReportConfig(e.getAttributeValue("name"), e.getAttributeValue("url"),
						(byte) intAttr(e, "urlType", 0)));
			}
			rd.setSubReportMetaData(smd);
		}
		for (Iterator it = root.getChildren("editStyle").iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			RegisteredEditStyles.getInstance().register(new RegisteredEditStyle((byte) intAttr(e, "code", 0)));
		}

		// size of the grid
		int rows = 0;
		int cols = 0;
		for (Iterator it = root.getChildren("row").iterator(); it.hasNext();) {
			rows = Math.max(rows, intAttr((Element) it.next(), "n", 0));
		}
		for (Iterator it = root.getChildren("col").iterator(); it.hasNext();) {
			cols = Math.max(cols, intAttr((Element) it.next(), "n", 0));
		}
		List cells = root.getChildren("cell");
		for (Iterator it = cells.iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			rows = Math.max(rows, intAttr(e, "row", 0));
			cols = Math.max(cols, intAttr(e, "col", 0));
			Element merge = e.getChild("merge");
			if (merge != null) {
				rows = Math.max(rows, intAttr(merge, "endRow", 0));
				cols = Math.max(cols, intAttr(merge, "endCol", 0));
			}
		}
		for (int c = 0; c < cols; c++) {
			rd.addCol();
		}
		for (int r = 0; r < rows; r++) {
			rd.addRow();
		}
		for (Iterator it = root.getChildren("row").iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			RowCell rc = (RowCell) rd.getRowCell(intAttr(e, "n", 0));
			rc.setRowHeight(floatAttr(e, "height", rc.getRowHeight()));
			rc.setRowVisible(boolAttr(e, "visible", true));
			rc.setRowType((byte) intAttr(e, "rowType", 0));
		}
		for (Iterator it = root.getChildren("col").iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			ColCell cc = (ColCell) rd.getColCell((short) intAttr(e, "n", 0));
			cc.setColWidth(floatAttr(e, "width", cc.getColWidth()));
			cc.setColVisible(boolAttr(e, "visible", true));
		}
		// a definition is held in millimetres, the unit in which the viewer resizes it (x 254/720)
		if (rd.getUnit() == 0) {
			rd.setUnit((byte) 1);
			for (int r = 1; r <= rows; r++) {
				RowCell rc = (RowCell) rd.getRowCell(r);
				rc.setRowHeight(rc.getRowHeight() * 254 / 720);
			}
			for (short c = 1; c <= cols; c++) {
				ColCell cc = (ColCell) rd.getColCell(c);
				cc.setColWidth(cc.getColWidth() * 254 / 720);
			}
		}
		for (Iterator it = cells.iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			int row = intAttr(e, "row", 0);
			short col = (short) intAttr(e, "col", 0);
			if (row < 1 || col < 1) {
				throw new ReportError("cell without row or col");
			}
			readCell(e, (NormalCell) rd.getCell(row, col), row, col);
		}
		// a merged area is shared by all its cells
		for (Iterator it = cells.iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			Element merge = e.getChild("merge");
			if (merge != null) {
				int row = intAttr(e, "row", 0);
				short col = (short) intAttr(e, "col", 0);
				ReportUtils.mergeReport(rd, new Area(row, col, intAttr(merge, "endRow", row),
						(short) intAttr(merge, "endCol", col)));
			}
		}
		return rd;
	}

	private static void readCell(Element e, NormalCell cell, int row, short col) {
		String value = e.getAttributeValue("value");
		if (value != null) {
			cell.setValue(toValue(e.getAttributeValue("valueType"), value));
		}
		cell.setExp(e.getAttributeValue("exp"));
		cell.setDispValue(e.getAttributeValue("disp"));
		cell.setFormat(e.getAttributeValue("format"));
		cell.setCellType((byte) intAttr(e, "cellType", cell.getCellType()));
		Element graph = e.getChild("graph");
		if (graph != null) {
			GraphProperty gp = new GraphProperty();
			gp.setType((byte) intAttr(graph, "type", -1));
			gp.setCustomClass(graph.getAttributeValue("customClass", ""));
			gp.setCustomParam(graph.getAttributeValue("customParam", ""));
			cell.setGraphProperty(gp);
		}
		cell.setVisible(boolAttr(e, "visible", true));
		cell.setTip(e.getAttributeValue("tip"));
		cell.setHTMLEvent(e.getAttributeValue("htmlEvent"));
		cell.setHyperlink(e.getAttributeValue("hyperlink"));
		cell.setToExcelMode((byte) intAttr(e, "toExcelMode", 0));
		if (e.getAttributeValue("font") != null) {
			cell.setFontName(e.getAttributeValue("font"));
		}
		cell.setFontSize((short) intAttr(e, "fontSize", cell.getFontSize()));
		cell.setBold(boolAttr(e, "bold", false));
		cell.setItalic(boolAttr(e, "italic", false));
		cell.setUnderline(boolAttr(e, "underline", false));
		cell.setForeColor(colorAttr(e, "foreColor", cell.getForeColor()));
		cell.setBackColor(colorAttr(e, "backColor", cell.getBackColor()));
		cell.setHAlign((byte) intAttr(e, "hAlign", cell.getHAlign()));
		cell.setVAlign((byte) intAttr(e, "vAlign", cell.getVAlign()));
		cell.setIndent(floatAttr(e, "indent", 0f));
		String[] sides = { "lb", "tb", "rb", "bb", "diagonal" };
		for (int i = 0; i < sides.length; i++) {
			String b = e.getAttributeValue(sides[i]);
			if (b == null) {
				continue;
			}
			String[] p = b.split(",");
			byte style = Byte.parseByte(p[0].trim());
			float width = p.length > 1 ? Float.parseFloat(p[1].trim()) : 1f;
			int color = p.length > 2 ? color(p[2].trim()) : -16777216;
			switch (i) {
			case 0:
				cell.setLBStyle(style);
				cell.setLBWidth(width);
				cell.setLBColor(color);
				break;
			case 1:
				cell.setTBStyle(style);
				cell.setTBWidth(width);
				cell.setTBColor(color);
				break;
			case 2:
				cell.setRBStyle(style);
				cell.setRBWidth(width);
				cell.setRBColor(color);
				break;
			case 3:
				cell.setBBStyle(style);
				cell.setBBWidth(width);
				cell.setBBColor(color);
				break;
			default:
				cell.setDiagonalStyle(style);
				cell.setDiagonalWidth(width);
				cell.setDiagonalColor(color);
			}
		}
		List props = e.getChildren("prop");
		if (!props.isEmpty()) {
			ByteMap map = new ByteMap();
			for (Iterator it = props.iterator(); it.hasNext();) {
				Element p = (Element) it.next();
				map.add((byte) intAttr(p, "key", 0), toValue(p.getAttributeValue("type"), p.getText()));
			}
			cell.setCustomPropertiesMap(map);
		}
		List exps = e.getChildren("expProp");
		if (!exps.isEmpty()) {
			ByteMap map = new ByteMap();
			for (Iterator it = exps.iterator(); it.hasNext();) {
				Element p = (Element) it.next();
				map.add((byte) intAttr(p, "key", 0), p.getText());
			}
			cell.setExpMap(map);
		}
		Element input = e.getChild("input");
		if (input != null) {
			InputProperty ip = new InputProperty();
			ip.setEditStyle((byte) intAttr(input, "editStyle", 1));
			ip.setWritable(boolAttr(input, "writable", true));
			ip.setWritableExp(input.getAttributeValue("writableExp"));
			ip.setAutoCalc(input.getAttributeValue("autoCalc"));
			List items = input.getChildren("item");
			if (!items.isEmpty()) {
				DDListBox box = new DDListBox();
				for (Iterator it = items.iterator(); it.hasNext();) {
					Element item = (Element) it.next();
					box.setItem(item.getAttributeValue("code"), item.getAttributeValue("disp"));
				}
				ip.setEditConfig(box);
			}
			Element config = input.getChild("config");
			if (config != null) {
				ip.setEditConfig(new ESConfig(config.getText()));
			}
			List vs = input.getChildren("validity");
			if (!vs.isEmpty()) {
				ArrayList list = new ArrayList();
				for (Iterator it = vs.iterator(); it.hasNext();) {
					Element v = (Element) it.next();
					list.add(new Validity(v.getAttributeValue("exp"), v.getAttributeValue("prompt")));
				}
				ip.setValidityList(list);
			}
			cell.setInputProperty(ip);
		}
	}

	/**
	 * Reads a report group; the stream is left open.
	 */
	public static ReportGroup readGroup(InputStream in) throws Exception {
		Element root = new SAXBuilder().build(in).getRootElement();
		if (!"group".equals(root.getName())) {
			throw new ReportError("not a report group: <" + root.getName() + ">");
		}
		ReportGroup group = new ReportGroup();
		group.setParamMetaData(readParams(root));
		group.setMacroMetaData(readMacros(root));
		for (Iterator it = root.getChildren("item").iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			String name = e.getAttributeValue("name");
			List ps = e.getChildren("param");
			String[] paramNames = new String[ps.size()];
			String[] paramValues = new String[ps.size()];
			for (int i = 0; i < ps.size(); i++) {
				paramNames[i] = ((Element) ps.get(i)).getAttributeValue("name");
				paramValues[i] = ((Element) ps.get(i)).getAttributeValue("value");
			}
			List ms = e.getChildren("macro");
			String[] macroNames = new String[ms.size()];
			String[] groupMacroNames = new String[ms.size()];
			for (int i = 0; i < ms.size(); i++) {
				macroNames[i] = ((Element) ms.get(i)).getAttributeValue("name");
				groupMacroNames[i] = ((Element) ms.get(i)).getAttributeValue("groupMacro");
			}
			String htmlId = e.getAttributeValue("htmlId");
			group.addItem(new ReportGroupItem(name, e.getAttributeValue("title"), htmlId == null ? name : htmlId,
					paramNames, paramValues, macroNames, groupMacroNames, readProperties(e)));
			group.getReportMetaData().addSubReportConfig(
					new SubReportConfig(name, e.getAttributeValue("url"), (byte) intAttr(e, "urlType", 0)));
		}
		List vs = root.getChildren("validity");
		if (!vs.isEmpty()) {
			ArrayList list = new ArrayList();
			for (Iterator it = vs.iterator(); it.hasNext();) {
				Element v = (Element) it.next();
				list.add(new Validity(v.getAttributeValue("exp"), v.getAttributeValue("prompt")));
			}
			group.setValidityList(list);
		}
		List acs = root.getChildren("autoCalc");
		if (!acs.isEmpty()) {
			ArrayList list = new ArrayList();
			for (Iterator it = acs.iterator(); it.hasNext();) {
				Element a = (Element) it.next();
				list.add(new AutoCalc(a.getAttributeValue("cell"), a.getAttributeValue("exp")));
			}
			group.setAutoCalcList(list);
		}
		return group;
	}

	/**
	 * Writes a report; the stream is left open.
	 */
	public static void write(OutputStream out, IReport report) throws Exception {
		if (!(report instanceof ReportDefine)) {
			throw new ReportError("not a report of the engine: " + report);
		}
		ReportDefine rd = (ReportDefine) report;
		Element root = new Element("report");
		root.setAttribute("input", String.valueOf(rd.getInput()));
		root.setAttribute("type", String.valueOf(rd.getReportType()));
		root.setAttribute("unit", String.valueOf(rd.getUnit()));
		setAttr(root, "style", rd.getReportStyleName());
		setAttr(root, "cellNumExp", rd.getFutureCellNumExp());
		PrintSetup ps = rd.getPrintSetup();
		if (ps != null) {
			Element e = new Element("print");
			e.setAttribute("paper", String.valueOf(ps.getPaper()));
			e.setAttribute("width", String.valueOf(ps.getPaperWidth()));
			e.setAttribute("height", String.valueOf(ps.getPaperHeight()));
			e.setAttribute("orientation", String.valueOf(ps.getOrientation()));
			e.setAttribute("pagerStyle", String.valueOf(ps.getPagerStyle()));
			e.setAttribute("zoom", String.valueOf(ps.getZoomMode()));
			e.setAttribute("layout", String.valueOf(ps.getLayout()));
			e.setAttribute("top", String.valueOf(ps.getTopMargin()));
			e.setAttribute("bottom", String.valueOf(ps.getBottomMargin()));
			e.setAttribute("left", String.valueOf(ps.getLeftMargin()));
			e.setAttribute("right", String.valueOf(ps.getRightMargin()));
			e.setAttribute("rowsPerPage", String.valueOf(ps.getRowNumPerPage()));
			e.setAttribute("backGraph", String.valueOf(ps.isBackGraphPrinted()));
			root.addContent(e);
		}
		if (rd.getExportConfig() != null) {
			Element e = new Element("export");
			e.setAttribute("fullyPaged", String.valueOf(rd.getExportConfig().isFullyPaged()));
			root.addContent(e);
		}
		writeProperties(root, rd.getCustomProperties());
		writeParams(root, rd.getParamMetaData());
		writeMacros(root, rd.getMacroMetaData());
		DataSets.write(root, rd);
		SubReportMetaData smd = rd.getSubReportMetaData();
		if (smd != null) {
			for (int i = 0; i < smd.getSubReportCount(); i++) {
				SubReportConfig src = smd.getSubReportConfig(i);
				Element e = new Element("subReport");
				setAttr(e, "name", src.getName());
				setAttr(e, "url", src.getURL());
				e.setAttribute("urlType", String.valueOf(src.getURLType()));
				root.addContent(e);
			}
		}
		List<Byte> styles = new ArrayList<Byte>();
		for (int r = 1; r <= rd.getRowCount(); r++) {
			for (short c = 1; c <= rd.getColCount(); c++) {
				InputProperty ip = rd.getCell(r, c) == null ? null : rd.getCell(r, c).getInputProperty();
				Byte code = ip == null ? null : Byte.valueOf(ip.getEditStyle());
				if (code != null && code.byteValue() > 20 && !styles.contains(code)) {
					styles.add(code);
					root.addContent(new Element("editStyle").setAttribute("code", code.toString()));
				}
			}
		}
		for (short c = 1; c <= rd.getColCount(); c++) {
			ColCell cc = (ColCell) rd.getColCell(c);
			Element e = new Element("col");
			e.setAttribute("n", String.valueOf(c));
			e.setAttribute("width", String.valueOf(cc.getColWidth()));
			e.setAttribute("visible", String.valueOf(cc.getColVisible()));
			root.addContent(e);
		}
		for (int r = 1; r <= rd.getRowCount(); r++) {
			RowCell rc = (RowCell) rd.getRowCell(r);
			Element e = new Element("row");
			e.setAttribute("n", String.valueOf(r));
			e.setAttribute("height", String.valueOf(rc.getRowHeight()));
			e.setAttribute("visible", String.valueOf(rc.getRowVisible()));
			e.setAttribute("rowType", String.valueOf(rc.getRowType()));
			root.addContent(e);
		}
		for (int r = 1; r <= rd.getRowCount(); r++) {
			for (short c = 1; c <= rd.getColCount(); c++) {
				INormalCell cell = rd.getCell(r, c);
				if (cell instanceof NormalCell) {
					root.addContent(writeCell((NormalCell) cell, r, c));
				}
			}
		}
		new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8")).output(new Document(root), out);
		out.flush();
	}

	private static Element writeCell(NormalCell cell, int row, short col) {
		NormalCell plain = new NormalCell();
		Element e = new Element("cell");
		e.setAttribute("row", String.valueOf(row));
		e.setAttribute("col", String.valueOf(col));
		if (cell.getValue() != null) {
			e.setAttribute("value", valueText(cell.getValue()));
			if (!(cell.getValue() instanceof String)) {
				e.setAttribute("valueType", valueType(cell.getValue()));
			}
		}
		setAttr(e, "exp", cell.getExp());
		setAttr(e, "disp", cell.getDispValue());
		setAttr(e, "format", cell.getFormat());
		e.setAttribute("cellType", String.valueOf(cell.getCellType()));
		if (!cell.isVisible()) {
			e.setAttribute("visible", "false");
		}
		setAttr(e, "tip", cell.getTip());
		setAttr(e, "htmlEvent", cell.getHTMLEvent());
		setAttr(e, "hyperlink", cell.getHyperlink());
		if (cell.getToExcelMode() != 0) {
			e.setAttribute("toExcelMode", String.valueOf(cell.getToExcelMode()));
		}
		setAttr(e, "font", cell.getFontName());
		e.setAttribute("fontSize", String.valueOf(cell.getFontSize()));
		if (cell.isBold()) {
			e.setAttribute("bold", "true");
		}
		if (cell.isItalic()) {
			e.setAttribute("italic", "true");
		}
		if (cell.isUnderline()) {
			e.setAttribute("underline", "true");
		}
		e.setAttribute("foreColor", String.valueOf(cell.getForeColor()));
		e.setAttribute("backColor", String.valueOf(cell.getBackColor()));
		e.setAttribute("hAlign", String.valueOf(cell.getHAlign()));
		e.setAttribute("vAlign", String.valueOf(cell.getVAlign()));
		if (cell.getIndent() != 0f) {
			e.setAttribute("indent", String.valueOf(cell.getIndent()));
		}
		writeBorder(e, "lb", cell.getLBStyle(), cell.getLBWidth(), cell.getLBColor(), plain);
		writeBorder(e, "tb", cell.getTBStyle(), cell.getTBWidth(), cell.getTBColor(), plain);
		writeBorder(e, "rb", cell.getRBStyle(), cell.getRBWidth(), cell.getRBColor(), plain);
		writeBorder(e, "bb", cell.getBBStyle(), cell.getBBWidth(), cell.getBBColor(), plain);
		writeBorder(e, "diagonal", cell.getDiagonalStyle(), cell.getDiagonalWidth(), cell.getDiagonalColor(), plain);
		Area a = cell.getMergedArea();
		if (a != null && a.getBeginRow() == row && a.getBeginCol() == col
				&& (a.getEndRow() > row || a.getEndCol() > col)) {
			Element m = new Element("merge");
			m.setAttribute("endRow", String.valueOf(a.getEndRow()));
			m.setAttribute("endCol", String.valueOf(a.getEndCol()));
			e.addContent(m);
		}
		writeByteMap(e, "prop", cell.getCustomPropertiesMap(), true);
		writeByteMap(e, "expProp", cell.getExpMap(), false);
		InputProperty ip = cell.getInputProperty();
		if (ip != null) {
			Element in = new Element("input");
			in.setAttribute("editStyle", String.valueOf(ip.getEditStyle()));
			in.setAttribute("writable", String.valueOf(ip.isWritable()));
			setAttr(in, "writableExp", ip.getWritableExp());
			setAttr(in, "autoCalc", ip.getAutoCalc());
			if (ip.getEditConfig() instanceof DDListBox) {
				DDListBox box = (DDListBox) ip.getEditConfig();
				for (int i = 0; i < box.getCodeList().size(); i++) {
					Element item = new Element("item");
					setAttr(item, "code", (String) box.getCodeList().get(i));
					setAttr(item, "disp", (String) box.getDispList().get(i));
					in.addContent(item);
				}
			} else if (ip.getEditConfig() instanceof IRegisterableESConfig) {
				in.addContent(new Element("config").setText(((IRegisterableESConfig) ip.getEditConfig()).getConfigString()));
			}
			if (ip.getValidityList() != null) {
				for (int i = 0; i < ip.getValidityList().size(); i++) {
					Validity v = (Validity) ip.getValidityList().get(i);
					Element ve = new Element("validity");
					setAttr(ve, "exp", v.getExp());
					setAttr(ve, "prompt", v.getPrompt());
					in.addContent(ve);
				}
			}
			e.addContent(in);
		}
		return e;
	}

	private static void writeBorder(Element e, String name, byte style, float width, int color, NormalCell plain) {
		if (style != plain.getLBStyle() || width != plain.getLBWidth() || color != plain.getLBColor()) {
			e.setAttribute(name, style + "," + width + "," + color);
		}
	}

	private static void writeByteMap(Element e, String name, IByteMap map, boolean typed) {
		if (!(map instanceof ByteMap)) {
			return;
		}
		byte[] keys = ((ByteMap) map).getKeys();
		for (int i = 0; i < keys.length; i++) {
			Object v = map.get(keys[i]);
			if (v == null) {
				continue;
			}
			Element p = new Element(name);
			p.setAttribute("key", String.valueOf(keys[i]));
			if (typed && !(v instanceof String)) {
				p.setAttribute("type", valueType(v));
			}
			p.setText(typed ? valueText(v) : v.toString());
			e.addContent(p);
		}
	}

	private static PrintSetup readPrint(Element e) {
		PrintSetup ps = new PrintSetup();
		ps.setPaper((short) intAttr(e, "paper", ps.getPaper()));
		ps.setPaperWidth(floatAttr(e, "width", ps.getPaperWidth()));
		ps.setPaperHeight(floatAttr(e, "height", ps.getPaperHeight()));
		ps.setOrientation((byte) intAttr(e, "orientation", 0));
		ps.setPagerStyle((byte) intAttr(e, "pagerStyle", 0));
		ps.setZoomMode((byte) intAttr(e, "zoom", 0));
		ps.setLayout((byte) intAttr(e, "layout", 0));
		ps.setTopMargin(floatAttr(e, "top", ps.getTopMargin()));
		ps.setBottomMargin(floatAttr(e, "bottom", ps.getBottomMargin()));
		ps.setLeftMargin(floatAttr(e, "left", ps.getLeftMargin()));
		ps.setRightMargin(floatAttr(e, "right", ps.getRightMargin()));
		ps.setRowNumPerPage(intAttr(e, "rowsPerPage", 0));
		ps.setBackGraphPrinted(boolAttr(e, "backGraph", false));
		return ps;
	}

	private static Map readProperties(Element parent) {
		List props = parent.getChildren("property");
		if (props.isEmpty()) {
			return null;
		}
		Map map = new LinkedHashMap();
		for (Iterator it = props.iterator(); it.hasNext();) {
			Element p = (Element) it.next();
			map.put(p.getAttributeValue("name"), toValue(p.getAttributeValue("type"), p.getAttributeValue("value")));
		}
		return map;
	}

	private static void writeProperties(Element parent, Map props) {
		if (props == null) {
			return;
		}
		for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
			Map.Entry en = (Map.Entry) it.next();
			if (en.getKey() == null || en.getValue() == null) {
				continue;
			}
			Element p = new Element("property");
			p.setAttribute("name", en.getKey().toString());
			p.setAttribute("value", valueText(en.getValue()));
			if (!(en.getValue() instanceof String)) {
				p.setAttribute("type", valueType(en.getValue()));
			}
			parent.addContent(p);
		}
	}

	private static ParamMetaData readParams(Element parent) {
		List ps = parent.getChildren("param");
		if (ps.isEmpty()) {
			return null;
		}
		ParamMetaData pmd = new ParamMetaData();
		for (Iterator it = ps.iterator(); it.hasNext();) {
			Element p = (Element) it.next();
			pmd.addParam(p.getAttributeValue("name"), p.getAttributeValue("desc"), (byte) intAttr(p, "type", 0),
					(byte) intAttr(p, "dataType", 11), (short) 0, (short) 0, false, null, p.getAttributeValue("value"));
		}
		return pmd;
	}

	private static void writeParams(Element parent, ParamMetaData pmd) {
		if (pmd == null) {
			return;
		}
		for (int i = 0; i < pmd.getParamCount(); i++) {
			Param p = pmd.getParam(i);
			Element e = new Element("param");
			setAttr(e, "name", p.getParamName());
			e.setAttribute("type", String.valueOf(p.getParamType()));
			e.setAttribute("dataType", String.valueOf(p.getDataType()));
			setAttr(e, "desc", p.getDescription());
			setAttr(e, "value", p.getValue());
			parent.addContent(e);
		}
	}

	private static MacroMetaData readMacros(Element parent) {
		List ms = parent.getChildren("macro");
		if (ms.isEmpty()) {
			return null;
		}
		MacroMetaData mmd = new MacroMetaData();
		for (Iterator it = ms.iterator(); it.hasNext();) {
			Element m = (Element) it.next();
			mmd.addMacro(m.getAttributeValue("name"), m.getAttributeValue("desc"), (byte) intAttr(m, "type", 0),
					m.getAttributeValue("value"));
		}
		return mmd;
	}

	private static void writeMacros(Element parent, MacroMetaData mmd) {
		if (mmd == null) {
			return;
		}
		for (int i = 0; i < mmd.getMacroCount(); i++) {
			Macro m = mmd.getMacro(i);
			Element e = new Element("macro");
			setAttr(e, "name", m.getMacroName());
			e.setAttribute("type", String.valueOf(m.getType()));
			setAttr(e, "desc", m.getDescription());
			setAttr(e, "value", m.getMacroValue());
			parent.addContent(e);
		}
	}

	static void setAttr(Element e, String name, String value) {
		if (value != null) {
			e.setAttribute(name, value);
		}
	}

	static int intAttr(Element e, String name, int def) {
		String v = e.getAttributeValue(name);
		return v == null || v.trim().length() == 0 ? def : Integer.parseInt(v.trim());
	}

	private static float floatAttr(Element e, String name, float def) {
		String v = e.getAttributeValue(name);
		return v == null || v.trim().length() == 0 ? def : Float.parseFloat(v.trim());
	}

	private static boolean boolAttr(Element e, String name, boolean def) {
		String v = e.getAttributeValue(name);
		return v == null || v.trim().length() == 0 ? def : Boolean.valueOf(v.trim()).booleanValue();
	}

	private static int colorAttr(Element e, String name, int def) {
		String v = e.getAttributeValue(name);
		return v == null || v.trim().length() == 0 ? def : color(v.trim());
	}

	/** An int color, or #rrggbb (opaque). */
	private static int color(String v) {
		if (v.startsWith("#")) {
			return 0xFF000000 | Integer.parseInt(v.substring(1), 16);
		}
		return Integer.parseInt(v);
	}

	private static Object toValue(String type, String text) {
		if (text == null || type == null || "string".equals(type)) {
			return text;
		}
		String t = text.trim();
		if ("int".equals(type)) {
			return Integer.valueOf(t);
		}
		if ("long".equals(type)) {
			return Long.valueOf(t);
		}
		if ("double".equals(type)) {
			return Double.valueOf(t);
		}
		if ("decimal".equals(type)) {
			return new BigDecimal(t);
		}
		if ("boolean".equals(type)) {
			return Boolean.valueOf(t);
		}
		if ("date".equals(type)) {
			return java.sql.Date.valueOf(t);
		}
		if ("time".equals(type)) {
			return java.sql.Time.valueOf(t);
		}
		if ("timestamp".equals(type)) {
			return java.sql.Timestamp.valueOf(t);
		}
		if ("bytes".equals(type)) {
			return Base64.getDecoder().decode(t);
		}
		throw new ReportError("unknown value type " + type);
	}

	private static String valueType(Object v) {
		if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return "int";
		}
		if (v instanceof Long) {
			return "long";
		}
		if (v instanceof Double || v instanceof Float) {
			return "double";
		}
		if (v instanceof BigDecimal || v instanceof java.math.BigInteger) {
			return "decimal";
		}
		if (v instanceof Boolean) {
			return "boolean";
		}
		if (v instanceof java.sql.Timestamp) {
			return "timestamp";
		}
		if (v instanceof java.sql.Time) {
			return "time";
		}
		if (v instanceof java.sql.Date) {
			return "date";
		}
		if (v instanceof java.util.Date) {
			return "timestamp";
		}
		if (v instanceof byte[]) {
			return "bytes";
		}
		return "string";
	}

	private static String valueText(Object v) {
		if (v instanceof byte[]) {
			return Base64.getEncoder().encodeToString((byte[]) v);
		}
		if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Time)
				&& !(v instanceof java.sql.Date)) {
			return new java.sql.Timestamp(((java.util.Date) v).getTime()).toString();
		}
		return v.toString();
	}

	/** Data sets of a report: read and written with the data set config classes. */
	private static class DataSets {

		static void read(Element root, ReportDefine rd) {
			List sets = root.getChildren("dataset");
			if (sets.isEmpty()) {
				return;
			}
			DataSetMetaData dsmd = new DataSetMetaData();
			for (Iterator it = sets.iterator(); it.hasNext();) {
				Element e = (Element) it.next();
				String kind = e.getAttributeValue("kind");
				DataSetConfig dsc;
				if (kind == null || "sql".equals(kind) || "csql".equals(kind)) {
					SQLDataSetConfig sdsc = "csql".equals(kind) ? new CSQLDataSetConfig() : new SQLDataSetConfig();
					sdsc.setSQL(e.getChildText("sql"));
					for (Iterator pi = e.getChildren("param").iterator(); pi.hasNext();) {
						Element p = (Element) pi.next();
						sdsc.addParam(p.getText(), (byte) intAttr(p, "type", 11));
					}
					sdsc.setBeginRow(e.getAttributeValue("beginRow"));
					sdsc.setEndRow(e.getAttributeValue("endRow"));
					dsc = sdsc;
				} else if ("proc".equals(kind)) {
					ProcDataSetConfig pdsc = new ProcDataSetConfig();
					pdsc.setSQL(e.getChildText("sql"));
					for (Iterator pi = e.getChildren("param").iterator(); pi.hasNext();) {
						Element p = (Element) pi.next();
						pdsc.addParam(p.getText(), (byte) intAttr(p, "type", 11), (byte) intAttr(p, "mode", 0),
								p.getAttributeValue("output"));
					}
					pdsc.setBeginRow(e.getAttributeValue("beginRow"));
					pdsc.setEndRow(e.getAttributeValue("endRow"));
					dsc = pdsc;
				} else if ("custom".equals(kind)) {
					CustomDataSetConfig cdsc = new CustomDataSetConfig();
					cdsc.setFactoryClass(e.getAttributeValue("factory"));
					List args = e.getChildren("arg");
					String[] names = new String[args.size()];
					String[] values = new String[args.size()];
					for (int i = 0; i < args.size(); i++) {
						names[i] = ((Element) args.get(i)).getAttributeValue("name");
						values[i] = ((Element) args.get(i)).getText();
					}
					cdsc.setArgNames(names);
					cdsc.setArgValues(values);
					dsc = cdsc;
				} else if ("builtin".equals(kind)) {
					BuiltinDataSetConfig bdsc = new BuiltinDataSetConfig();
					List cols = e.getChildren("column");
					String[] names = new String[cols.size()];
					String[] titles = new String[cols.size()];
					byte[] types = new byte[cols.size()];
					for (int i = 0; i < cols.size(); i++) {
						Element c = (Element) cols.get(i);
						names[i] = c.getAttributeValue("name");
						titles[i] = c.getAttributeValue("title");
						types[i] = (byte) intAttr(c, "type", 11);
					}
					List recs = e.getChildren("record");
					String[][] values = new String[recs.size()][];
					for (int r = 0; r < recs.size(); r++) {
						List vs = ((Element) recs.get(r)).getChildren("v");
						values[r] = new String[vs.size()];
						for (int i = 0; i < vs.size(); i++) {
							Element v = (Element) vs.get(i);
							values[r][i] = v.getAttribute("null") != null ? null : v.getText();
						}
					}
					bdsc.setColNames(names);
					bdsc.setColTitles(titles);
					bdsc.setColTypes(types);
					bdsc.setValues(values);
					dsc = bdsc;
				} else {
					throw new ReportError("unknown data set kind " + kind);
				}
				dsc.setName(e.getAttributeValue("name"));
				dsc.setDataSourceName(e.getAttributeValue("dataSource"));
				dsmd.setDataSetConfig(dsmd.getDataSetConfigCount(), dsc);
			}
			rd.setDataSetMetaData(dsmd);
		}

		static void write(Element root, ReportDefine rd) {
			DataSetMetaData dsmd = rd.getDataSetMetaData();
			if (dsmd == null) {
				return;
			}
			for (int i = 0; i < dsmd.getDataSetConfigCount(); i++) {
				DataSetConfig dsc = dsmd.getDataSetConfig(i);
				Element e = new Element("dataset");
				setAttr(e, "name", dsc.getName());
				setAttr(e, "dataSource", dsc.getDataSourceName());
				if (dsc instanceof SQLDataSetConfig) {
					SQLDataSetConfig sdsc = (SQLDataSetConfig) dsc;
					e.setAttribute("kind", dsc instanceof CSQLDataSetConfig ? "csql" : "sql");
					setAttr(e, "beginRow", sdsc.getBeginRow());
					setAttr(e, "endRow", sdsc.getEndRow());
					e.addContent(new Element("sql").setText(sdsc.getSQL() == null ? "" : sdsc.getSQL()));
					for (int p = 0; p < sdsc.getParamCount(); p++) {
						Element pe = new Element("param").setText(sdsc.getParamExp(p));
						pe.setAttribute("type", String.valueOf(sdsc.getParamType(p)));
						e.addContent(pe);
					}
				} else if (dsc instanceof ProcDataSetConfig) {
					ProcDataSetConfig pdsc = (ProcDataSetConfig) dsc;
					e.setAttribute("kind", "proc");
					setAttr(e, "beginRow", pdsc.getBeginRow());
					setAttr(e, "endRow", pdsc.getEndRow());
					e.addContent(new Element("sql").setText(pdsc.getSQL() == null ? "" : pdsc.getSQL()));
					for (int p = 0; p < pdsc.getParamCount(); p++) {
						Element pe = new Element("param").setText(pdsc.getParamExp(p));
						pe.setAttribute("type", String.valueOf(pdsc.getParamType(p)));
						pe.setAttribute("mode", String.valueOf(pdsc.getParamMode(p)));
						setAttr(pe, "output", pdsc.getOutputName(p));
						e.addContent(pe);
					}
				} else if (dsc instanceof CustomDataSetConfig) {
					CustomDataSetConfig cdsc = (CustomDataSetConfig) dsc;
					e.setAttribute("kind", "custom");
					setAttr(e, "factory", cdsc.getFactoryClass());
					String[] names = cdsc.getArgNames();
					String[] values = cdsc.getArgValue();
					for (int a = 0; names != null && a < names.length; a++) {
						Element ae = new Element("arg");
						setAttr(ae, "name", names[a]);
						ae.setText(values != null && a < values.length && values[a] != null ? values[a] : "");
						e.addContent(ae);
					}
				} else if (dsc instanceof BuiltinDataSetConfig) {
					BuiltinDataSetConfig bdsc = (BuiltinDataSetConfig) dsc;
					e.setAttribute("kind", "builtin");
					String[] names = bdsc.getColNames();
					String[] titles = bdsc.getColTitles();
					byte[] types = bdsc.getColTypes();
					for (int c = 0; names != null && c < names.length; c++) {
						Element ce = new Element("column");
						setAttr(ce, "name", names[c]);
						setAttr(ce, "title", titles != null && c < titles.length ? titles[c] : null);
						if (types != null && c < types.length) {
							ce.setAttribute("type", String.valueOf(types[c]));
						}
						e.addContent(ce);
					}
					String[][] values = bdsc.getValues();
					for (int r = 0; values != null && r < values.length; r++) {
						Element re = new Element("record");
						for (int c = 0; values[r] != null && c < values[r].length; c++) {
							Element ve = new Element("v");
							if (values[r][c] == null) {
								ve.setAttribute("null", "true");
							} else {
								ve.setText(values[r][c]);
							}
							re.addContent(ve);
						}
						e.addContent(re);
					}
				} else {
					// a kind of data set the format does not hold
					continue;
				}
				root.addContent(e);
			}
		}
	}
}
