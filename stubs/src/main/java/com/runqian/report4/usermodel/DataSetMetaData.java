/* Stand-in for the reporting engine's list of the data sets of a report definition. */
package com.runqian.report4.usermodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataSetMetaData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<DataSetConfig> configs = new ArrayList<DataSetConfig>();

	public int getDataSetConfigCount() {
		return configs.size();
	}

	/**
	 * The config at index (from 0).
	 */
	public DataSetConfig getDataSetConfig(int index) {
		return configs.get(index);
	}

	/**
	 * The config of that name, or null.
	 */
	public DataSetConfig getDataSetConfig(String name) {
		for (DataSetConfig dsc : configs) {
			if (name != null && name.equals(dsc.getName())) {
				return dsc;
			}
		}
		return null;
	}

	/**
	 * Puts dsc at index (from 0), replacing the config there; index getDataSetConfigCount() adds it
	 * at the end.
	 */
	public void setDataSetConfig(int index, DataSetConfig dsc) {
		if (index == configs.size()) {
			configs.add(dsc);
		} else {
			configs.set(index, dsc);
		}
	}
}
