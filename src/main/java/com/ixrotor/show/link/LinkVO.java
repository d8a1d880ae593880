/*
 * Holds one hyperlink record as LinkManager reads it from and writes it to the database, with its
 * parameters kept as a single delimited string.
 */
package com.ixrotor.show.link;

/**
 * 超链的数据结构
 *
 */
public class LinkVO {

	/**
	 * Every string field starts empty rather than null, so LinkManager's trim and split on params
	 * work on a fresh object, and a failed lookup returns empty strings.
	 */
	private String shortLink = ""; // 超链简单名称例如：/link1
	private String linkUrl = ""; // 超链url
	private String linkDes = ""; // 超链描述
	private String linkName = "";// 超链的名称
    private String params = ""; //参数组，参数名，参数描述，默认值用逗号分隔，若有多个，用半角下分号分隔
    private int isRes = 0 ;//是否是系统资源。是系统资源为1，默认为0 代表不是系统资源
    
    public int getIsRes() {
		return isRes;
	}
	public void setIsRes(int isRes) {
		this.isRes = isRes;
	}
	public String getShortLink() {
		return shortLink;
	}
	public void setShortLink(String shortLink) {
		this.shortLink = shortLink;
	}
	public String getLinkUrl() {
		return linkUrl;
	}
	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}
	public String getLinkDes() {
		return linkDes;
	}
	public void setLinkDes(String linkDes) {
		this.linkDes = linkDes;
	}
	public String getParams() {
		return params;
	}
	public void setParams(String params) {
		this.params = params;
	}
	public String getLinkName() {
		return linkName;
	}
	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}	
}
