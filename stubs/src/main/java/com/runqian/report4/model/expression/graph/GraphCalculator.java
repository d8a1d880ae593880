/*
 * Part of the reporting engine stand-in (not an engine class of its own): the calculation of a
 * cell's chart. The engine calls it for each calculated cell whose definition cell has chart
 * settings (GraphProperty). The cell gets the calculated settings (ExtGraphProperty); a custom
 * chart (type -1) is drawn by a new instance of its class (an ICustomGraphHtml, made by the class
 * loader of the web app): setEnv with the context and the calculated report whose current cell is
 * this one, then draw at the cell's size (the widths of its columns and the heights of its rows,
 * merged area included). The image drawn becomes the cell's value as PNG bytes; none leaves the
 * value as it is. Other chart types are not drawn by the stand-in.
 */
package com.runqian.report4.model.expression.graph;

import com.runqian.base4.util.ReportError;
import com.runqian.report4.model.engine.ExtCellSet;
import com.runqian.report4.model.engine.ExtNormalCell;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.graph.GraphProperty;
import com.runqian.report4.view.CellGrid;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class GraphCalculator {

	public static final byte TYPE_CUSTOM = -1;

	/**
	 * Calculates the chart of the cell at row, col of the calculated report, whose definition
	 * cell's settings are def.
	 */
	public static void calc(Context ctx, ExtCellSet report, int row, short col, ExtNormalCell cell, GraphProperty def) {
		ExtGraphProperty gp = new ExtGraphProperty(def);
		cell.setGraphProperty(gp);
		if (gp.getType() != TYPE_CUSTOM) {
			return;
		}
		ICustomGraphHtml graph;
		try {
			graph = (ICustomGraphHtml) Class.forName(gp.getCustomClass().trim(), true,
					Thread.currentThread().getContextClassLoader()).newInstance();
		} catch (Exception e) {
			throw new ReportError("cannot make the custom chart " + gp.getCustomClass() + ": " + e);
		}
		report.setCurrent(cell);
		graph.setEnv(ctx, report);
		Area a = cell.getMergedArea();
		Area area = a != null ? a : new Area(row, col, row, col);
		float width = 0;
		float height = 0;
		for (short c = area.getBeginCol(); c <= area.getEndCol(); c++) {
			width += report.getColCell(c).getColWidth();
		}
		for (int r = area.getBeginRow(); r <= area.getEndRow(); r++) {
			height += report.getRowCell(r).getRowHeight();
		}
		BufferedImage img = graph.draw(gp, new StringBuffer(), Math.round(CellGrid.pixels(report, width)),
				Math.round(CellGrid.pixels(report, height)));
		if (img != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, "png", out);
			} catch (IOException e) {
				throw new ReportError("cannot write the chart of " + gp.getCustomClass() + ": " + e);
			}
			cell.setValue(out.toByteArray());
		}
	}
}
