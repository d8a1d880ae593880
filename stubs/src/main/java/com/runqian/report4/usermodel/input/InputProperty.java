/* Stand-in for the reporting engine's input settings of a cell of an input report. */
package com.runqian.report4.usermodel.input;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The edit style is a code: 1 (the default) a text box, 2 a drop-down list whose edit config is a
 * DDListBox, codes above 20 registered edit styles (RegisteredEditStyles) whose edit config is an
 * IRegisterableESConfig; the page generators know the other codes.
 */
public class InputProperty implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte editStyle = 1;
	private Object editConfig;
	private boolean writable = true;
	private String writableExp;
	private String autoCalc;
	private ArrayList validityList;

	/**
	 * Used by the report reader.
	 */
	public InputProperty() {
	}

	public byte getEditStyle() {
		return editStyle;
	}

	/**
	 * Used by the report reader.
	 */
	public void setEditStyle(byte editStyle) {
		this.editStyle = editStyle;
	}

	/**
	 * The edit style's settings: a DDListBox, an IRegisterableESConfig, or null.
	 */
	public Object getEditConfig() {
		return editConfig;
	}

	/**
	 * Used by the report reader.
	 */
	public void setEditConfig(Object editConfig) {
		this.editConfig = editConfig;
	}

	/**
	 * Whether the cell may be edited; in a calculated report the writable expression has decided it.
	 */
	public boolean isWritable() {
		return writable;
	}

	/**
	 * Used by the report reader and the engine.
	 */
	public void setWritable(boolean writable) {
		this.writable = writable;
	}

	/**
	 * Read by the engine and the report writer.
	 */
	public String getWritableExp() {
		return writableExp;
	}

	/**
	 * An expression calculated with the report that decides whether the cell may be edited.
	 */
	public void setWritableExp(String writableExp) {
		this.writableExp = writableExp;
	}

	/**
	 * The auto-calculation script of the cell, or null.
	 */
	public String getAutoCalc() {
		return autoCalc;
	}

	public void setAutoCalc(String autoCalc) {
		this.autoCalc = autoCalc;
	}

	/**
	 * The cell's validity rules (Validity), or null.
	 */
	public ArrayList getValidityList() {
		return validityList;
	}

	public void setValidityList(ArrayList validityList) {
		this.validityList = validityList;
	}
}
