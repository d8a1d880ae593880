/* Stand-in for the reporting engine's chart settings of a calculated cell: the cell's chart settings as calculated (custom parameter and all). */
package com.runqian.report4.model.expression.graph;

import com.runqian.report4.usermodel.graph.GraphProperty;

public class ExtGraphProperty extends GraphProperty {

	private static final long serialVersionUID = 1L;

	public ExtGraphProperty() {
	}

	/**
	 * The calculated settings of the definition's settings def.
	 */
	public ExtGraphProperty(GraphProperty def) {
		setType(def.getType());
		setCustomClass(def.getCustomClass());
		setCustomParam(def.getCustomParam());
	}
}
