/* Stand-in for the reporting engine's input auto-calculation rule: the cell whose value an expression keeps up to date. */
package com.runqian.report4.usermodel.input;

import java.io.Serializable;

public class AutoCalc implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cellName;
	private String exp;

	/**
	 * Used by the report reader.
	 */
	public AutoCalc(String cellName, String exp) {
		this.cellName = cellName;
		this.exp = exp;
	}

	public String getCellName() {
		return cellName;
	}

	public void setCellName(String cellName) {
		this.cellName = cellName;
	}

	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}
}
