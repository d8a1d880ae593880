/* Stand-in for the platform's resource record: one row of the resource table t_res. */
package com.runqian.mis2.sysmanage.resmanage.domain;

import java.io.Serializable;

/**
 * The columns of t_res, as ResDao and the project's code fill them.
 */
public class ResInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int resID;
	private int resOrder;
	private int resFatherID;
	private int resType;
	private String resName;
	private String resDes;
	private String resPath;
	private String resHaspostil;
	private int resIsAbsolute;
	private int resIsLeaf;
	private int resIsMenu;
	private String resCreator;
	private int resIsEncodePath;
	private int resappointResID;
	private String resGradePath;
	private int resIsInherit;
	private int sysStatu;
	private int resHasArg;
	private int resShowLeaf;
	private int resOpenWith;
	private String resUrlTarget;
	private String resCreateDate;
	private String resModifyDate;
	private String resModifyuser;
	private String resAlias;
	private int resDomainID;
	private String resServerPath;

	public void setResID(int resID) {
		this.resID = resID;
	}

	public void setResOrder(int resOrder) {
		this.resOrder = resOrder;
	}

	public void setResFatherID(int resFatherID) {
		this.resFatherID = resFatherID;
	}

	public int getResType() {
		return resType;
	}

	public void setResType(int resType) {
		this.resType = resType;
	}

	public String getResName() {
		return resName;
	}

	public void setResName(String resName) {
		this.resName = resName;
	}

	public void setResDes(String resDes) {
		this.resDes = resDes;
	}

	public void setResPath(String resPath) {
		this.resPath = resPath;
	}

	public void setResHaspostil(String resHaspostil) {
		this.resHaspostil = resHaspostil;
	}

	public void setResIsAbsolute(int resIsAbsolute) {
		this.resIsAbsolute = resIsAbsolute;
	}

	public void setResIsLeaf(int resIsLeaf) {
		this.resIsLeaf = resIsLeaf;
	}

	public void setResIsMenu(int resIsMenu) {
		this.resIsMenu = resIsMenu;
	}

	public void setResCreator(String resCreator) {
		this.resCreator = resCreator;
	}

	public void setResIsEncodePath(int resIsEncodePath) {
		this.resIsEncodePath = resIsEncodePath;
	}

	public void setResappointResID(int resappointResID) {
		this.resappointResID = resappointResID;
	}

	public void setResGradePath(String resGradePath) {
		this.resGradePath = resGradePath;
	}

	public void setResIsInherit(int resIsInherit) {
		this.resIsInherit = resIsInherit;
	}

	public void setSysStatu(int sysStatu) {
		this.sysStatu = sysStatu;
	}

	public void setResHasArg(int resHasArg) {
		this.resHasArg = resHasArg;
	}

	public void setResShowLeaf(int resShowLeaf) {
		this.resShowLeaf = resShowLeaf;
	}

	public void setResOpenWith(int resOpenWith) {
		this.resOpenWith = resOpenWith;
	}

	public void setResUrlTarget(String resUrlTarget) {
		this.resUrlTarget = resUrlTarget;
	}

	public void setResCreateDate(String resCreateDate) {
		this.resCreateDate = resCreateDate;
	}

	public String getResModifyDate() {
		return resModifyDate;
	}

	public void setResModifyDate(String resModifyDate) {
		this.resModifyDate = resModifyDate;
	}

	public void setResModifyuser(String resModifyuser) {
		this.resModifyuser = resModifyuser;
	}

	public void setResAlias(String resAlias) {
		this.resAlias = resAlias;
	}

	public void setResDomainID(int resDomainID) {
		this.resDomainID = resDomainID;
	}

	public String getResServerPath() {
		return resServerPath;
	}

	public void setResServerPath(String resServerPath) {
		this.resServerPath = resServerPath;
	}
}
