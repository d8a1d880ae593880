/*
 * Reads the graph description XML that ViewReportAttr writes, with a graphInfo root holding
 * graphType, attribute and data children. draw rebuilds the chart values with buildImageAtoms and
 * has the report library compute image bytes at the stored width and height. It writes those bytes
 * as a PNG next to the XML and returns JSON pointing at the image. getParams only flattens the
 * attribute children into a map string.
 */
package com.ixrotor.show.test;

import com.runqian.report4.usermodel.dmgraph.DMImageValue;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.utils.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphTest {
	/**
	 * 获得图形参数
	 * @param graphPath
	 */
	public static String getParams(String graphPath) {
		
		
		//解析XML
		Document document = XMLUtils.getDoc(graphPath);
		//根节点
		Element graphInfo = document.getRootElement();
		//获取属性
		Element attribute = graphInfo.getChild("attribute");
		//获取数据
		Element data = graphInfo.getChild("data");

		//获取宽度信息
		int width = Integer.parseInt(attribute.getChildText("width"));
		//获取高度信息
		int height = Integer.parseInt(attribute.getChildText("height"));

		// Each child's element name becomes the key and its text the value, so the result prints
		// like {width=400, height=300, ...}.
		List<Element> attrs = attribute.getChildren();
		Map<String, Object> params = new HashMap<String, Object>();
		for (Element attr : attrs) {
			String name = attr.getName();
			String value = attr.getText();
			params.put(name, value);
		}
		
		return params.toString();
	}

	private static ArrayList buildImageAtoms(Element data) {
		ArrayList datasList = new ArrayList<ArrayList>();
		List<Element> datas = data.getChildren();
		for (Element element : datas) {
			// Elements with empty text become null entries, so every other value keeps its
			// position in the row list.
			if ("".equals(element.getText())) {
				datasList.add(null);
			} else {
				datasList.add(element.getText());
			}
		}
		ArrayList imageAtoms = new ArrayList<ArrayList>();
		// The whole data element becomes a single row, wrapped in an outer list of rows.
		imageAtoms.add(datasList);
		return imageAtoms;
	}

	public static String draw(String graphPath) {
		Document document = XMLUtils.getDoc(graphPath);
		Element graphInfo = document.getRootElement();
		Element attribute = graphInfo.getChild("attribute");
		String graphType = graphInfo.getChildText("graphType");
		Element data = graphInfo.getChild("data");

		int width = Integer.parseInt(attribute.getChildText("width"));
		int height = Integer.parseInt(attribute.getChildText("height"));

		ArrayList imageAtoms = buildImageAtoms(data);

		DMImageValue imagevalue = new DMImageValue();
		imagevalue.setImageType((byte) 3);
		imagevalue.setImageAtoms(imageAtoms);

		byte[] imageBytes = null;
		byte[] flashBytes = null;
		StringBuffer sb_link = null;
		sb_link = new StringBuffer();
		try {
			imageBytes = imagevalue.calcImageBytes(sb_link, width, height);		
		} catch (Exception e) {
			// Rendering failures are rethrown unchecked, so the caller gets no JSON and no file is
			// written.
			throw new RuntimeException(e);
		}

		FileOutputStream out = null;
		// For graphPath C:\app\g\a.xml this gives C:/app/g/a.png, and with an application path of
		// C:/app/ the returned src is g/a.png. Backslashes are replaced first, so the prefix is
		// stripped only if getAppPhyPath also uses forward slashes.
		String filePath = graphPath.replace(".xml", ".png").replace("\\", "/");
		String src = filePath.replace(PathUtils.getAppPhyPath(), "");
		try {
			// The directory is everything up to the last slash, created if missing so the stream
			// can open the file.
			File file = new File(filePath.substring(0,
					filePath.lastIndexOf("/") + 1));
			if (!file.exists()) {
				file.mkdirs();
			}
			out = new FileOutputStream(new File(filePath));
			out.write(imageBytes);
			out.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		JSONObject result = new JSONObject();
		try {
			result.put("src", src);
			result.put("width", width);
			result.put("height", height);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result.toString();
	}
}
