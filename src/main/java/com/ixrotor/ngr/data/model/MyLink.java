package com.ixrotor.ngr.data.model;

/**
 * A hyperlink of the link registry (table t_hyperlink).
 */
public class MyLink {

	private final String linkName;
	private final int isRes;
	private final String linkUrl;

	public MyLink(String linkName, int isRes, String linkUrl) {
		this.linkName = linkName;
		this.isRes = isRes;
		this.linkUrl = linkUrl;
	}

	public String getLinkName() {
		return linkName;
	}

	/**
	 * 1 when the link url is a resource id, else 0.
	 */
	public int getIsRes() {
		return isRes;
	}

	public String getLinkUrl() {
		return linkUrl;
	}
}
