/* Stand-in for the reporting engine's normal (non-graph-holding) cell of a calculated report. */
package com.runqian.report4.model.engine;

import com.runqian.report4.model.expression.graph.ExtGraphProperty;
import com.runqian.report4.usermodel.graph.GraphProperty;

public class ExtNormalCell extends ExtCell {

	private static final long serialVersionUID = 1L;

	public ExtNormalCell() {
	}

	/**
	 * The calculated graph settings of the cell, or null.
	 */
	public ExtGraphProperty getGraphProperty() {
		GraphProperty gp = super.getGraphProperty();
		return gp instanceof ExtGraphProperty ? (ExtGraphProperty) gp : null;
	}
}
