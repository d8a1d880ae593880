/*
 * Describes one spreadsheet-style function: a name, a description, a JavaScript form, an Excel
 * form and an ordered list of parameters. The parameter list is created lazily by addParam.
 */
package com.ixrotor.excel.func;

import java.util.ArrayList;
import java.util.List;

public class ExcelFunc {
	private String name;
	
	private String describe;
	
	private String js;
	
	private String excel;
	
	private List<ExcelFuncParam> params;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getJs() {
		return js;
	}

	public void setJs(String js) {
		this.js = js;
	}

	public String getExcel() {
		return excel;
	}

	public void setExcel(String excel) {
		this.excel = excel;
	}

	public List<ExcelFuncParam> getParams() {
		return params;
	}

	public void setParams(List<ExcelFuncParam> params) {
		this.params = params;
	}
	
	/**
	 * The list must already exist and the index must be in range, otherwise the list call throws.
	 */
	public void setParam(int index, ExcelFuncParam param) {
		this.params.set(index, param);
	}
	
	/**
	 * The first added parameter creates the list, so a new function starts with a null list.
	 */
	public void addParam(ExcelFuncParam param) {
		if (params == null) {
			params = new ArrayList<ExcelFuncParam>();
		}
		params.add(param);
	}
	
	/**
	 * Throws when no parameter was ever added, or when the index is out of range.
	 */
	public void removeParam(int index) {
		params.remove(index);
	}
	
	public ExcelFuncParam getParam(int index) {
		return params.get(index);
	}
}
