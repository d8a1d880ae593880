package com.ixrotor.mis2.resourcetree;

/**
 * A resource of the resource tree (a row of t_res): the fields that are read from it.
 */
public class ResourceInfo {

	private final String resName;

	private final String resServerPath;

	public ResourceInfo(String resName, String resServerPath) {
		this.resName = resName;
		this.resServerPath = resServerPath;
	}

	public String getResName() {
		return resName;
	}

	/**
	 * Path of the resource's file on the server.
	 */
	public String getResServerPath() {
		return resServerPath;
	}
}
