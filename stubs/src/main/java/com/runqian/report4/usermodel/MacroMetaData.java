/* Stand-in for the reporting engine's list of report macro definitions. */
package com.runqian.report4.usermodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MacroMetaData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Macro> macros = new ArrayList<Macro>();

	public MacroMetaData() {
	}

	/**
	 * Used by the report reader.
	 */
	public void addMacro(String name, String description, byte type, String value) {
		macros.add(new Macro(name, description, type, value));
	}

	public int getMacroCount() {
		return macros.size();
	}

	public Macro getMacro(int index) {
		return macros.get(index);
	}

	/**
	 * The macro of that name, or null.
	 */
	public Macro getMacro(String name) {
		for (int i = 0; i < macros.size(); i++) {
			if (macros.get(i).getMacroName().equals(name)) {
				return macros.get(i);
			}
		}
		return null;
	}
}
