/*
 * Listener that, after a report is calculated, finds its first graph cell and saves a description
 * of that graph as an XML file named after the report resource, which GraphTest reads back.
 * AfterClac stores the context and parameters in static fields, chooses the resource name and
 * calls getGraphParams. getGraphParams builds the document with createGraphDoc, then adds the size
 * from calcCellSize, the chart parameters from the cell's graph property and the values from the
 * cell's image atoms. saveGraphDoc writes the result. The other hooks pass straight through to the
 * superclass.
 */
package com.ixrotor.show.test;

import com.raq.chartengine.params.ParamValues;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IColCell;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.IRowCell;
import com.runqian.report4.usermodel.dmgraph.DMGraphProperty;
import com.runqian.report4.usermodel.dmgraph.DMImageValue;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.view.listener.ViewReportListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class ViewReportAttr extends ViewReportListener {
	
	private static Context context;
	
	private static Map<String, Object> paramMap;
	
	@Override
	public IReport AfterClac(IReport ir, Context ctx, Map<String, Object> params) {
		context = ctx;
		paramMap = params;
		// When resName is missing or empty, the name comes from reportName, which arrives
		// Base64-encoded.
		String resName = (String)params.get("resName");
		if(resName == null || "".equals(resName)){
			resName = Base64Util.Base64Decode((String)params.get("reportName"));
		}
		getGraphParams(ir, resName);
		return super.AfterClac(ir, ctx, params);
	}
	
	@Override
	public IReport[] AfterPaging(IReport[] irs, Context ctx, Map<String, Object> params) {
		return super.AfterPaging(irs, ctx, params);
	}
	
	@Override
	public IReport BeforeClac(IReport ir, Context ctx, Map<String, Object> params) {
		return super.BeforeClac(ir, ctx, params);
	}
	
	@Override
	public IReport BeforeExport(IReport ir, Context ctx, Map<String, Object> params) {
		return super.BeforeExport(ir, ctx, params);
	}
	
	/**
	 * Returns the parameters of the last context stored by AfterClac or setCtx, or an empty string
	 * if none has been stored.
	 */
	public static String getCtxParams() {
		if (context != null) {
			return context.getParamMap(true).toString();
		}
		return "";
	}
	
	public static void setCtx(Context ctx){
		context = ctx;
	}
	
	/**
	 * 计算图形单元格的宽度和高度
	 * @param report
	 * @param area
	 * @return [width,height]
	 */
	private static int[] calcCellSize(IReport report, Area area) {
		// Sums only the visible rows and columns between the area's bounds, inclusive at both
		// ends. For rows 2 to 3 with heights 20 and 30, where row 3 is hidden, the height is 20.
		if (area == null) {
			return null;
		} else {
			int width = 0;
			int height = 0;
			int beginRow = area.getBeginRow();
			int endRow = area.getEndRow();
			int beginCol = area.getBeginCol();
			int endCol = area.getEndCol();
			for (int i = beginRow; i <= endRow; i++) {
				IRowCell row = report.getRowCell(i);
				if (row.getRowVisible()) {
					height += row.getRowHeight();
				}
			}
			for (int i = beginCol; i <= endCol; i++) {
				IColCell col = report.getColCell((short) i);
				if (col.getColVisible()) {
					width += col.getColWidth();
				}
			}
			return new int[] { (int) Math.ceil(width),
					(int) Math.ceil(height) };
		}
	}
	
	public static void getGraphParams(IReport report,String resName) {
		if(report == null) return;
		int row = report.getRowCount();
		int col = report.getColCount();
		INormalCell currentCell = null;
		//遍历单元格找到图形单元格
		outer: for(int i = 1;i<=row;i++) {
			for(short j =1;j<=col;j++) {
				currentCell = report.getCell(i,j);
				if(currentCell != null && currentCell.getCellType() == -55) {
					
					Document doc = createGraphDoc();
					Element root = doc.getRootElement();
					Element graphType = root.getChild("graphType");
					Element attribute = root.getChild("attribute");
					// Width and height come before the chart parameters. A parameter with the same
					// name adds a second element: getChild reads the first one, while getParams
					// keeps the last. A graph in one cell that is not merged takes that cell's size.
					Area area = currentCell.getMergedArea();
					int[] wOrH = calcCellSize(report, area != null ? area : new Area(i, j, i, j));
					if(wOrH != null) {
						attribute.addContent(createAttrElement("width", wOrH[0]+""));
						attribute.addContent(createAttrElement("height", wOrH[1]+""));
					}
					Element datas = root.getChild("data");
					DMGraphProperty dmGraphProperty = currentCell.getDMGraphProperty();
					if(dmGraphProperty != null) {
						String name = dmGraphProperty.getChartName();
						graphType.setText(name);
						ParamValues params = dmGraphProperty.getParamValues();
						Map<String,Object> attrs = params.getValues();
						Set<String> keys = attrs.keySet();
						// Each chart parameter becomes an attribute child named after its key and
						// holding the string form of its value.
						for(String key:keys) {
							attribute.addContent(createAttrElement(key, attrs.get(key).toString()));
						}
					}
					// The cell value is cast to DMImageValue. Its image atoms are a list of row
					// lists, the same shape that GraphTest's buildImageAtoms rebuilds.
					DMImageValue value = (DMImageValue)currentCell.getValue();
					ArrayList<Object> datasList = value.getImageAtoms();
					for (Object dataList : datasList) {
						ArrayList<Object> data = (ArrayList)dataList;
						for (Object object : data) {
							// indexOf returns the position of the first equal element, so a value
							// repeated in a row is written with the index of its first occurrence.
							// Null values become elements with no text.
							int index = data.indexOf(object);
							if (object != null) {
								datas.addContent(createDataElement(index, object.toString()));
							} else {
								datas.addContent(createDataElement(index, null));
							}
						}
					}
					saveGraphDoc(doc,resName);
					break outer;
				}
			}
			
		}
	}
	private static void saveGraphDoc(Document doc,String resName) {
		// resName is used in the file name as given. The canonical-path check below returns
		// without writing when the name resolves outside the xml directory, for example a name
		// containing ../.
		String path = PathUtils.getAppRealPath()+"/mis2/vrsr/error/graph/xml/"+resName+".xml";
		File file = new File(PathUtils.getAppRealPath()+"/mis2/vrsr/error/graph/xml");
		if(!file.exists()) {
			file.mkdirs();
		}
		try {
			String baseDir = file.getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if (!target.startsWith(baseDir + File.separator)) {
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Write errors are printed and swallowed, so the caller cannot tell whether the file was
		// saved.
		XMLOutputter out = new XMLOutputter();
		try (FileOutputStream fos = new FileOutputStream(path)) {
			out.output(doc, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * getGraphParams never fills graphClass. The other three children form the layout that
	 * GraphTest reads.
	 */
	private static Document createGraphDoc() {
		Element root = new Element("graphInfo");
		Element graphType = new Element("graphType");
		Element graphClass = new Element("graphClass");
		Element attribute = new Element("attribute");
		Element data = new Element("data");
		root.addContent(graphType);
		root.addContent(graphClass);
		root.addContent(attribute);
		root.addContent(data);
		Document doc = new Document(root);
		return doc;
	}
	
	private static Element createDataElement(int index,String value){
		// Element names are data followed by the index, such as data0 and data1.
		Element data = new Element("data"+index);
		data.setText(value);
		return data;
	}
	
	private static Element createAttrElement(String name,String value){
		Element attr = new Element(name);
		attr.setText(value);
		return attr;
	}
	
}
