/* Stand-in for the reporting engine's drop-down list edit config: code values and their display texts. */
package com.runqian.report4.usermodel.input;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DDListBox implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<String> codeList = new ArrayList<String>();
	private final List<String> dispList = new ArrayList<String>();

	/**
	 * Used by the report reader.
	 */
	public DDListBox() {
	}

	/**
	 * The codes, in order; the live list.
	 */
	public List getCodeList() {
		return codeList;
	}

	/**
	 * The display texts, in the order of the codes; the live list.
	 */
	public List getDispList() {
		return dispList;
	}

	/**
	 * Sets the display text of code, adding the item at the end when the code is new.
	 */
	public void setItem(String code, String disp) {
		int i = codeList.indexOf(code);
		if (i >= 0) {
			dispList.set(i, disp);
		} else {
			codeList.add(code);
			dispList.add(disp);
		}
	}

	public void removeItem(int index) {
		codeList.remove(index);
		dispList.remove(index);
	}
}
