/*
 * Reads and writes JDOM documents for configuration XML. Every parse goes through createBuilder,
 * so files, streams, strings and dataset definitions are all parsed without validation and without
 * fetching external entities or DTDs. getDoc, getDocument and string2Doc report failures and
 * return null, while getDatasetDoc and inputstream2Doc throw. getDatasetDoc builds a dataset
 * definition path, opens it through an IDataReader, parses it as UTF-8 and closes the stream. The
 * addToDocument overloads edit a document in place by replacing or appending a direct child of the
 * root.
 */
package com.ixrotor.show.utils;

import com.ixrotor.common.log.Logger;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.NGRPathUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

public class XMLUtils {

	/**
	 * 创建不解析外部实体、不加载外部DTD的SAXBuilder
	 * @return SAXBuilder
	 */
	private static SAXBuilder createBuilder() {
		// false selects a non-validating builder; the features stop general and parameter entities
		// and the external DTD from being loaded.
		SAXBuilder sb = new SAXBuilder(false);
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return sb;
	}

	/**
	 * <p>
	 * 函数名称：getDoc
	 * </p>
	 * <p>
	 * 工作描述：将xml定义文件流转换成doc对象
	 * </p>
	 * @param fileName
	 * @return
	 * @return Document
	 */
	public static Document getDoc(String fileName) {
		// Parse or read errors are printed and give null.
		Document result = null;
		SAXBuilder sb = createBuilder();
		try {
			result = sb.build(new File(fileName));
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static Document getDoc(InputStream stream) {
		Document result = null;
		SAXBuilder sb = createBuilder();
		try {
			result = sb.build(stream);
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * <p>
	 * 函数名称：getDocument
	 * </p>
	 * <p>
	 * 工作描述：获取XML后自动关闭文件
	 * </p>
	 * @param serverPath
	 * @return
	 * @return Document
	 */
	public static Document getDocument(String serverPath) {	
		// Collapses doubled separators, e.g. a///b or a//b become a/b; runs of five or more
		// slashes are only partly reduced.
		serverPath = serverPath.replace("///", "/");
		serverPath = serverPath.replace("//", "/");
		IDataReader idr = null;
		InputStream is = null;
		Document result = null;
		SAXBuilder sb = createBuilder();
		try {
			idr = IOManagerUtils.getReader();
			is = idr.getInputStream(serverPath);
			result = sb.build(is);
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}finally{
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(idr!=null){
				idr.close();
			}
		}
		
		return result;
	}
	/**
	 * <p>
	 * 函数名称：doc2Strng
	 * </p>
	 * <p>
	 * 工作描述：将Document或者Element转换为utf-8为编码的字符串
	 * </p>
	 * @param doc
	 * @return
	 * @return String
	 */
	public static String doc2Strng(Object doc){
		
		// Output is indented and encoded as UTF-8; any argument that is not a Document is cast to
		// Element, and an IO error returns "".
		XMLOutputter xo = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		String xmlStr="";
		try {
			if(doc instanceof Document){
				xo.output((Document)doc, bo);
			}else{
				xo.output((Element)doc, bo);
			}
			xmlStr = bo.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bo.close();
			} catch (IOException e){
				e.printStackTrace();
			}
		}
		return xmlStr;
	}
	
	/**
	 * <p>
	 * 函数名称：string2Doc
	 * </p>
	 * <p>
	 * 工作描述：将utf-8编码的字符串转换为doc对象
	 * </p>
	 * @param xml
	 * @return
	 * @return Document
	 */
	public static Document string2Doc(String xml) {
		// Parsing from a Reader means any encoding declaration in the string is not used for
		// decoding.
		StringReader sr = new StringReader(xml);
		InputSource in = new InputSource(sr);
		SAXBuilder sb = createBuilder();
		Document doc = null;
		try {
			doc = sb.build(in);
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return doc;
	}
	
	/**
	 * <p>
	 * 函数名称：addToDocument
	 * </p>
	 * <p>
	 * 工作描述：添加元素，如果元素名已存在，则替换
	 * </p>
	 * @param doc
	 * @param nodeName
	 * @param nodeValues
	 * @return void
	 */
	public static void addToDocument(Document doc, String nodeName, List<Element> nodeValues) {
		Element rootElement = doc.getRootElement();
		// Only the first direct child of the root with this name is touched; setContent discards
		// its previous content. A new child is followed by a newline text node.
		if (rootElement.getChild(nodeName) != null) {
			Element e = rootElement.getChild(nodeName);
			e.setContent(nodeValues);
		} else {
			Element newElement = new Element(nodeName);
			newElement.addContent(nodeValues);
			rootElement.addContent(newElement);
			rootElement.addContent("\n");
		}
	}
	
	/**
	 * <p>
	 * 函数名称：addToDocument
	 * </p>
	 * <p>
	 * 工作描述：添加元素，如存在则替换
	 * </p>
	 * @param doc
	 * @param nodeName
	 * @param nodeValue
	 * @return void
	 */
	public static void addToDocument(Document doc, String nodeName, Element nodeValue) {
		Element rootElement = doc.getRootElement();
		if (rootElement.getChild(nodeName) != null) {
			Element e = rootElement.getChild(nodeName);
			// The existing child's whole content is replaced by this single element.
			e.setContent(nodeValue);
		} else {
			Element newElement = new Element(nodeName);
			newElement.addContent(nodeValue);
			rootElement.addContent(newElement);
			rootElement.addContent("\n");
		}
	}
	
	/**
	 * <p>
	 * 函数名称：addToDocument
	 * </p>
	 * <p>
	 * 工作描述：添加元素，如存在则替换
	 * </p>
	 * @param doc
	 * @param nodeName
	 * @param nodeValue
	 * @return void
	 */
	public static void addToDocument(Document doc, String nodeName, String nodeValue) {
		Element rootElement = doc.getRootElement();
		if (rootElement.getChild(nodeName) != null) {
			Element e = rootElement.getChild(nodeName);
			// setText replaces all existing content of the child with the text.
			e.setText(nodeValue);
		} else {
			Element newElement = new Element(nodeName);
			newElement.setText(nodeValue);
			rootElement.addContent(newElement);
			rootElement.addContent("\n");
		}
	}

	/**
	 * <p>
	 * 函数名称：getDatasetDoc
	 * </p>
	 * <p>
	 * 工作描述：获取数据集文件的document
	 * </p>
	 * @param datasourceName
	 * @param datasetName
	 * @return
	 * @return Document
	 */
	public static Document getDatasetDoc(String datasourceName,
			String datasetName) throws Exception{
		// Failures are rethrown as a plain Exception carrying only the message; the stream is
		// closed either way.
		Document datasetDoc = null;
		InputStream is = null;
		try {
			is = getDatasetStream(datasourceName, datasetName);
			datasetDoc = XMLUtils.inputstream2Doc(is);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}finally{
			if(is != null){
				is.close();
			}
		}
		
		return datasetDoc;
	}

	/**
	 * 获取数据集配置文件的流
	 * @param dataSourceName
	 * @param datasetName
	 * @return
	 */
	private static InputStream getDatasetStream(String dataSourceName,
			String datasetName) throws Exception {
		// E.g. source ds1 and dataset orders give the dataset directory plus ds1.orders.xml.
		String dataSetConfigPath = NGRPathUtils.getDataSetXMLFilePath() + dataSourceName
				+ "." + datasetName + ".xml";
		InputStream is = getConfigStream(dataSetConfigPath,false);
		return is;
	}
	
	/**
	 * 获取真实文件的流
	 * @param realFilePath
	 * @return
	 */
	private static InputStream getRealFileStream(String realFilePath) throws Exception {
		// Same as getDatasetStream's path but with custom set to true.
		InputStream is = getConfigStream(realFilePath,true);
		return is;
	}
	
	
	/**
	 * 获取指定配置文件的流
	 * @return
	 */
	private static InputStream getConfigStream(String configPath,boolean custom) throws Exception {
		// The reader is closed in finally before the stream is returned, so the returned stream
		// has to stay readable after that close.
		InputStream is = null;
		IDataReader dr = null;
		try {
			dr = IOManagerUtils.getReader();
			is = dr.getInputStream(configPath);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}finally{
			if(dr != null){
				dr.close();
			}
		}
		return is;
	}
	
	/**
	 * <p>
	 * 函数名称：inputstream2Doc
	 * </p>
	 * <p>
	 * 工作描述：将输入流转换成Doc对象并不关闭输入流
	 * </p>
	 * @param is
	 * @return
	 * @return Document
	 */ 
	public static Document inputstream2Doc(InputStream is) throws Exception{
		//通过SAXBuilder解析xml
		SAXBuilder builder = createBuilder();
		// Bytes are decoded as UTF-8 whatever the XML declaration says; the stream is left open
		// for the caller and parse errors propagate.
		Document doc = builder.build(new InputStreamReader(is, "UTF-8"));
		return doc;
	}
	
	
	
}
