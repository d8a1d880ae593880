/*
 * Packs an HTML page, together with the scripts, stylesheets and images it references, into one
 * MIME multipart/related (MHT) file. generateMHT parses the page text and applies any BASE href.
 * It then collects resource URLs into two lists while filling one shared map from replacement text
 * to the original reference. Next it rewrites webContent by string replacement from that map, and
 * writeMht emits the page part followed by one part for each collected resource. generateMHT
 * returns false if the constructor could not parse the page URL.
 */
package com.ixrotor.export.excute.mht;

import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class Html2Mht {
	/**
	 * Starts as the page URL and may be replaced by the first BASE href. Relative references are
	 * resolved against it, and it becomes the Content-Location of the page part.
	 */
	private URL baseUrl = null; // 当前页
	private String webContent = null; // 当前页内容
	private String saveFileName = null; // 要保存的文件名
	private String pageEncoding = null; // 文件编码格式
	private final String from = null; // 发送方
	private final String to = null; // 接收方
	private final String subject = "raq export mht file"; // 主题
	private final String cc = null; // 额外接收方
	private final String bcc = null; // 密送接收方

	public Html2Mht(String webContent, String strUrl, String pageEncoding,
			String saveFileName) {

		try {
			baseUrl = new URL(strUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// Returning here leaves every field null, so generateMHT later returns false instead
			// of throwing.
			return;
		}
		this.webContent = webContent;
		this.pageEncoding = pageEncoding;
		this.saveFileName = saveFileName;
	}

	/**
	 * <p>
	 * 生成MHT文件
	 * </p>
	 * 
	 * @return 操作成功:true, 操作失败:false
	 */
	public boolean generateMHT() {
		if (baseUrl == null || webContent == null || saveFileName == null
				|| pageEncoding == null) {
			return false;
		}
		HashMap urlMap = new HashMap();
		NodeList nodes = new NodeList();
		// If parsing fails, nodes stays an empty list, so no resources are collected and the page
		// is written unchanged.
		try {
			Parser parser = Html2MhtUtils.createParser(webContent);
			parser.setEncoding(pageEncoding);
			nodes = parser.parse(null);
		} catch (ParserException e) {
			e.printStackTrace();
		}

		resolveBase(nodes); // 处理网页中BASE标记

		ArrayList urlScriptList = collectScripts(nodes, urlMap); // 收集/存储网页中所有脚本文件,修改HTML中的引用
		ArrayList urlImageList = collectImages(nodes, urlMap); // 收集/存储网页中所有图片,修改HTML中的引用

		// 由于修改了html代码，同时修改webContent
		Iterator iter = urlMap.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry entry = (Map.Entry)iter.next();
			String key = (String)entry.getKey();
			String val = (String)entry.getValue();
			webContent = webContent.replace(val, key);
		}
		// 按MIME文件格式writeHtml到文件
		try {
			writeMht(webContent, urlScriptList, urlImageList);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * <p>
	 * 处理网页中的BASE标记
	 * </p>
	 */
	private void resolveBase(NodeList nodes) {
		NodeList filterNode = nodes.extractAllNodesThatMatch(new TagNameFilter(
				"BASE"), true);
		// Only the first BASE tag counts, and an empty or malformed href keeps the current base.
		if (filterNode != null && filterNode.size() > 0) {
			Tag tag = (Tag) filterNode.elementAt(0);
			String href = tag.getAttribute("href");
			if (href != null && href.length() > 0) {
				try {
					baseUrl = new URL(href);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * <p>
	 * 收集/存储网页中所有脚本文件
	 * </p>
	 * 
	 * @return Arraylist script list;
	 */
	private ArrayList collectScripts(NodeList nodes, HashMap urlMap) {
		ArrayList urlList = new ArrayList();
		NodeList filterNode = nodes.extractAllNodesThatMatch(new TagNameFilter(
				"script"), true);
		for (int i = 0; i < filterNode.size(); i++) {
			Tag tag = (Tag) filterNode.elementAt(i);
			String src = tag.getAttribute("src");
			if (src != null && src.length() > 0) {
				String innerURL = src;
				String absoluteURL = Html2MhtUtils.makeAbsoluteURL(baseUrl,
						innerURL);
				if (absoluteURL != null) {
					// Keys here are absolute URLs, so a script reached twice through the same
					// resolved URL is stored once.
					if (!urlMap.containsKey(absoluteURL)) {
						urlMap.put(absoluteURL, innerURL); // key: 客户端访问地址
						// value:内部引用地址
						ArrayList urlInfo = new ArrayList();
						urlInfo.add(innerURL);
						urlInfo.add(absoluteURL);
						urlList.add(urlInfo);
					}
				}
				tag.setAttribute("src", absoluteURL);// 更改为绝对地址
			}

		}
		filterNode = nodes.extractAllNodesThatMatch(
				new TagNameFilter("link"), true);
		for (int i = 0; i < filterNode.size(); i++) {
			Tag tag = (Tag) filterNode.elementAt(i);
			String type = tag.getAttribute("type");
			String rel = tag.getAttribute("rel");
			String href = tag.getAttribute("href");
			boolean isCssFile = false;
			// When rel is present, it alone decides; type is checked only for link tags that have
			// no rel.
			if(rel!=null){
				isCssFile = (rel.indexOf("stylesheet") != -1);
			}else if(type!=null){
				isCssFile |= (type.indexOf("text/css") != -1);
			}
			if (isCssFile && href != null && href.length()>0) {
				String innerURL = href;
				String absoluteURL = Html2MhtUtils.makeAbsoluteURL(baseUrl,
						innerURL);
				if (absoluteURL != null) {
					if (!urlMap.containsKey(absoluteURL)) {
						ArrayList urlInfo = new ArrayList();
						urlInfo.add(innerURL);
						urlInfo.add(absoluteURL);
						urlList.add(urlInfo);
						// The cid index is the position just added to the list, shared with
						// scripts. writeMht uses that same position i to build Content-ID "jc"+i,
						// so a stylesheet at index 2 is cid:jc2.
						tag.setAttribute("src", "cid:jc" + (urlList.size() - 1));
						urlMap.put("cid:jc" + (urlList.size() - 1), innerURL);
					}
				}
				tag.setAttribute("href", absoluteURL);// 更改为绝对地址
			}
		}

		return urlList;
	}

	/**
	 * <p>
	 * 收集/存储网页中所有图片
	 * </p>
	 * 
	 * @return Arraylist image list;
	 */
	private ArrayList collectImages(NodeList nodes, HashMap urlMap) {
		ArrayList urlList = new ArrayList();
		NodeList filterNode = nodes.extractAllNodesThatMatch(new TagNameFilter(
				"IMG"), true);
		for (int i = 0; i < filterNode.size(); i++) {
			Tag tag = (Tag) filterNode.elementAt(i);
			String src = tag.getAttribute("src");
			if (src != null && src.length() > 0) {
					String innerURL = src;
					String absoluteURL = Html2MhtUtils.makeAbsoluteURL(baseUrl, innerURL);
					if (absoluteURL != null) {
						if (!urlMap.containsKey(absoluteURL)) {
							ArrayList urlInfo = new ArrayList();
							urlInfo.add(innerURL);
							urlInfo.add(absoluteURL);
							urlList.add(urlInfo);
							// 更改为MimeBodyPart id
							tag.setAttribute("src", "cid:img" + (urlList.size() - 1));
							urlMap.put("cid:img" + (urlList.size() - 1), innerURL);
						}
					}
			}
		}
		return urlList;
	}

	/**
	 * <p>
	 * 按MIME文件格式writeHtml到文件
	 * </p>
	 */
	private void writeMht(String content, ArrayList urlScriptList,
			ArrayList urlImageList) throws Exception {

		// MimeMultipart类的对象作为一个邮件的正文。
		MimeMultipart mp = new MimeMultipart("related"); // 创建MimeMultipart对象
		// MimeMessage needs a Session, but nothing is sent; the message is only serialized to a
		// file.
		Properties props = new Properties();
		Session session = Session.getDefaultInstance(props, null);
		// MimeMessage类的对象，表示一封邮件
		MimeMessage msg = new MimeMessage(session);
		
		msg.setHeader("X-Mailer", "raq");
		if (from != null) {
			msg.setFrom(new InternetAddress(from));
		}
		if (subject != null) {
			msg.setSubject(subject);
		}
		msg.setSentDate(new Date(System.currentTimeMillis()));
		if (to != null) {
			InternetAddress[] toAddresses = Html2MhtUtils.getIntenetAddresses(to);
			msg.setRecipients(Message.RecipientType.TO, toAddresses);
		}

		if (cc != null) {
			InternetAddress[] ccAddresses = Html2MhtUtils.getIntenetAddresses(cc);
			msg.setRecipients(Message.RecipientType.CC, ccAddresses);
		}
		if (bcc != null) {
			InternetAddress[] bccAddresses = Html2MhtUtils.getIntenetAddresses(bcc);
			msg.setRecipients(Message.RecipientType.BCC, bccAddresses);
		}
		// 创建一个表示消息主体内容的消息bodypart
		MimeBodyPart mBodyPart = new MimeBodyPart();
		// The page is added as the first part, which makes it the root of the related multipart.
		mBodyPart.setText(content, pageEncoding);
		mBodyPart.addHeader("Content-Type", "text/html;charset=" + pageEncoding);
		mBodyPart.addHeader("Content-Location", baseUrl.toString());
		mp.addBodyPart(mBodyPart);// 把刚创建的bodypart加进去
		String absoluteURL;
		int urlCount = urlScriptList.size();
		for (int i = 0; i < urlCount; i++) {
			// 创建一个表示附加内容的消息bodypart
			mBodyPart = new MimeBodyPart();
			ArrayList urlInfo = (ArrayList) urlScriptList.get(i);
			absoluteURL = urlInfo.get(1).toString();
			// 客户端访问地址
			mBodyPart.addHeader("Content-Location", MimeUtility
					.encodeWord(URLDecoder.decode(absoluteURL, pageEncoding)));
			DataSource source = new AttachmentDataSource(absoluteURL, "text");

			mBodyPart.setDataHandler(new DataHandler(source));

			// Matches the cid:jcN index assigned to stylesheets in collectScripts.
			mBodyPart.setContentID("jc" + i);
			mp.addBodyPart(mBodyPart);
		}
		urlCount = urlImageList.size();
		for (int i = 0; i < urlCount; i++) {
			// 创建一个表示附加内容的消息bodypart
			mBodyPart = new MimeBodyPart();
			ArrayList urlInfo = (ArrayList) urlImageList.get(i);
			absoluteURL = urlInfo.get(1).toString(); // 客户端访问地址
			mBodyPart.addHeader("Content-Location", MimeUtility
					.encodeWord(URLDecoder.decode(absoluteURL, pageEncoding)));
			DataSource source = new AttachmentDataSource(absoluteURL, "image");

			mBodyPart.setDataHandler(new DataHandler(source));

			mBodyPart.setContentID("img" + i);
			mp.addBodyPart(mBodyPart);
		}
		// 最后把mp设置成消息的内容并保存回去。
		msg.setContent(mp);
		FileOutputStream fos = null;
		try {
			// The stream is closed in finally even if writeTo fails, and the exception still
			// reaches generateMHT, which then returns false.
			fos = new FileOutputStream(saveFileName);
			msg.writeTo(fos);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Demonstration entry point: reads a local page as text with a fixed encoding, then writes it
	 * out as an MHT file.
	 */
	public static void main(String[] args) {
		String strUrl = "file://E:/Downloads/IEDownloads/aa.html"; // 网络或本地网页地址
		String pageEncoding = "GBK"; // 网页编码
		String saveUrl = "E:/aa.mht"; // 文件存放地址
		String webContent = Html2MhtUtils.getHtmlText(strUrl, pageEncoding);
		Html2Mht h2t = new Html2Mht(webContent, strUrl, pageEncoding, saveUrl);
		h2t.generateMHT(); // MHT格式的文件
	}

}
