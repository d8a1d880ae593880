/* Stand-in for the reporting engine's list of sub-report references of a report or report group. */
package com.runqian.report4.usermodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SubReportMetaData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<SubReportConfig> configs = new ArrayList<SubReportConfig>();

	/**
	 * Used by the report reader.
	 */
	public SubReportMetaData() {
	}

	/**
	 * Used by the report reader.
	 */
	public void addSubReportConfig(SubReportConfig config) {
		configs.add(config);
	}

	public int getSubReportCount() {
		return configs.size();
	}

	public SubReportConfig getSubReportConfig(int index) {
		return configs.get(index);
	}

	/**
	 * The config of that name, or null.
	 */
	public SubReportConfig getSubReportConfig(String name) {
		for (int i = 0; i < configs.size(); i++) {
			if (configs.get(i).getName().equals(name)) {
				return configs.get(i);
			}
		}
		return null;
	}
}
