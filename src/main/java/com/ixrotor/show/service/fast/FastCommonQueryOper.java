/*
 * Reads and stores the common-query condition kept in a fast report's configuration document. The
 * constructor loads the JSON once, from the Base64 text of commonQueryCondition when present,
 * otherwise from the dataset named on the realDataset root, so readCommonQuery only returns the
 * cached value. saveCommonQuery writes the request's jsonStr into commonQueryCondition on the
 * shared document, creating that element when needed.
 */
package com.ixrotor.show.service.fast;

import com.ixrotor.common.util.Base64Util;
import com.ixrotor.commonquery.CommonQueryTools;
import com.ixrotor.show.service.ACommonQueryOper;
import com.ixrotor.show.utils.XMLUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * 快速报表通用查询操作
 *
 */
public class FastCommonQueryOper extends ACommonQueryOper {

	private Document doc;
	private HttpServletRequest request;
	private String commonQueryJson;
	private Document realDoc;
	/**
	 * @param doc configDoc文档
	 * @param req
	 */
	public FastCommonQueryOper(Document doc, HttpServletRequest req) throws IOException {
		this.doc = doc;
		this.request = req;
		loadCommonQuery();
	}

	@SuppressWarnings("unchecked")
	@Override
	public String readCommonQuery() {
		return commonQueryJson;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String saveCommonQuery() {
		String result = "{\"result\":\"success\"}";
		String jsonStr = (String)request.getParameter("jsonStr");
		Element commonQueryCondition = doc.getRootElement().getChild("commonQueryCondition");
		if( commonQueryCondition != null ){
			commonQueryCondition.setText(jsonStr);
		}else{
			Element commonQuery = new Element("commonQueryCondition");
			commonQuery.setText(jsonStr);
			// A new condition element goes at the end of the root's content.
			doc.getRootElement().addContent(commonQuery);
		}
		XMLOutputter xo = new XMLOutputter();
		xo.outputString(doc);
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private void loadCommonQuery() throws IOException{
		Element commonQueryCondition = doc.getRootElement().getChild("commonQueryCondition");
		String tempResult = "";
		if( commonQueryCondition != null ){
			tempResult = commonQueryCondition.getText();
			commonQueryJson = Base64Util.Base64Decode(tempResult);
		}else{
			loadRealDataset();
			Element root = realDoc.getRootElement();
			// The datasource and dataset names come from the root attributes of the parsed
			// realDataset document.
			commonQueryJson = CommonQueryTools.getQueryJson(root.getAttributeValue("datasource"), root.getAttributeValue("name"), request);
		}
	}
	
	private void loadRealDataset(){
		Element root = doc.getRootElement();
		String realDataset = root.getChildText("realDataset");
		// The realDataset child must be present; its text is trimmed before parsing.
		realDoc = XMLUtils.string2Doc(realDataset.trim());
	}
}
