/* Stand-in for the reporting engine's custom chart interface: a class that draws a cell's chart and may give HTML for it. */
package com.runqian.report4.model.expression.graph;

import com.runqian.report4.model.engine.ExtCellSet;
import com.runqian.report4.usermodel.Context;

import java.awt.image.BufferedImage;

public interface ICustomGraphHtml {

	/**
	 * Called before draw: the context and the computed report whose current cell holds the chart.
	 */
	void setEnv(Context ctx, ExtCellSet ecs);

	/**
	 * Draws the chart at the size given; message collects text (e.g. links) for the page.
	 */
	BufferedImage draw(ExtGraphProperty gp, StringBuffer message, int width, int height);

	/**
	 * HTML shown in place of the image, or null.
	 */
	String getCustomHtml();
}
