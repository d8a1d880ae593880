package com.fendavik.view.graph.demo;

import com.runqian.report4.model.engine.ExtCellSet;
import com.runqian.report4.model.expression.graph.ExtGraphProperty;
import com.runqian.report4.model.expression.graph.ICustomGraphHtml;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.INormalCell;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Demo custom chart, drawn through CommonCustomGraphHtml (reportFiles/customGraph.raq): one bar
 * per number in a column of the calculated report, in BAR_COLOR on white. The column number
 * follows the class name in the chart's custom parameter ("a.B;2"); without it, column 1.
 */
public class ColumnBarGraph implements ICustomGraphHtml {

	public static final Color BAR_COLOR = new Color(0x2e7d32);

	private final List<Double> values = new ArrayList<Double>();

	public void setEnv(Context ctx, ExtCellSet ecs) {
		String[] param = ecs.getCurrent().getGraphProperty().getCustomParam().split(";");
		short col = param.length > 1 ? Short.parseShort(param[1].trim()) : 1;
		for (int row = 1; row <= ecs.getRowCount(); row++) {
			INormalCell cell = ecs.getCell(row, col);
			if (cell != null && cell.getValue() instanceof Number) {
				values.add(((Number) cell.getValue()).doubleValue());
			}
		}
	}

	public BufferedImage draw(ExtGraphProperty gp, StringBuffer message, int width, int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		double max = 0;
		for (double v : values) {
			max = Math.max(max, v);
		}
		g.setColor(BAR_COLOR);
		int slot = values.isEmpty() ? width : width / values.size();
		for (int i = 0; i < values.size(); i++) {
			int h = max <= 0 ? 0 : (int) Math.round(values.get(i) / max * (height - 10));
			g.fillRect(i * slot + slot / 4, height - h, Math.max(slot / 2, 1), h);
		}
		g.dispose();
		return img;
	}

	public String getCustomHtml() {
		return null;
	}
}
