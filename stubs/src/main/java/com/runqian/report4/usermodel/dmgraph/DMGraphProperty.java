/* Stand-in for the reporting engine's data-model chart settings of a cell: the chart's name and parameters. */
package com.runqian.report4.usermodel.dmgraph;

import com.raq.chartengine.params.ParamValues;

import java.io.Serializable;

public class DMGraphProperty implements Serializable {

	private static final long serialVersionUID = 1L;

	private String chartName;
	private transient ParamValues paramValues = new ParamValues();

	public String getChartName() {
		return chartName;
	}

	public ParamValues getParamValues() {
		if (paramValues == null) {
			paramValues = new ParamValues();
		}
		return paramValues;
	}
}
