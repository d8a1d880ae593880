package com.ixrotor.show.utils;

import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.utils.IDataWriter;

import java.awt.Color;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

/**
 * Charts of the fast and pivot reports. The data come as comma lists: the categories, the series,
 * and the values category by category, one per series ("c1s1,c1s2,c2s1,c2s2").
 */
public class GraphUtils {

	/**
	 * The flash chart: its data file written to xmlPath and the JSON describing it (see
	 * FlashChartUtils.calculateHTML).
	 */
	public static String processFlashGraph(String xmlPath, Element graphInfo, String categories, String series,
			String values, HttpServletRequest request) {
		return new FlashChartUtils().calculateHTML(graphInfo, xmlPath, categories, series, values, request);
	}

	/**
	 * Draws the chart as a PNG image of width x height pixels into the stored file imagePath (a web
	 * path, written through the storage layer), handing the drawing on to JFreeChart. The kind comes
	 * from graphType: a pie (饼, "pie": one slice per category, the sum of its series), a line chart
	 * (折线, "line"), horizontal bars (条形, "bar"), else columns. A numeric alarm draws a red line at
	 * that value. modelName and paramValues do not change the drawing.
	 */
	public static void processGraph(String imagePath, String graphType, String modelName, String categories,
			String series, String values, int width, int height, String title, String xTitle, String yTitle,
			String alarm, String paramValues) throws Exception {
		String[] cats = split(categories);
		String[] sers = split(series);
		String[] vals = split(values);
		DefaultCategoryDataset data = new DefaultCategoryDataset();
		DefaultPieDataset<String> sums = new DefaultPieDataset<String>();
		for (int i = 0; i < cats.length; i++) {
			double sum = 0;
			for (int j = 0; j < sers.length; j++) {
				int k = i * sers.length + j;
				double v = k < vals.length ? toNumber(vals[k]) : 0;
				data.addValue(v, sers[j], cats[i]);
				sum += Math.max(v, 0);
			}
			sums.setValue(cats[i], sum);
		}
		String type = graphType == null ? "" : graphType.toLowerCase();
		JFreeChart chart;
		if (type.contains("饼") || type.contains("pie")) {
			chart = ChartFactory.createPieChart(title, sums, true, false, false);
		} else {
			boolean bars = type.contains("条形") || type.contains("bar");
			chart = type.contains("折线") || type.contains("line")
					? ChartFactory.createLineChart(title, xTitle, yTitle, data)
					: ChartFactory.createBarChart(title, xTitle, yTitle, data,
							bars ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL, sers.length > 1, false, false);
			if (!isEmpty(alarm)) {
				try {
					ValueMarker marker = new ValueMarker(Double.parseDouble(alarm.trim()));
					marker.setPaint(Color.RED);
					chart.getCategoryPlot().addRangeMarker(marker);
				} catch (NumberFormatException e) {
					// not a number: no alarm line
				}
			}
		}
		IDataWriter writer = IOManagerUtils.getWriter();
		OutputStream out = null;
		try {
			out = writer.getOutputStream(imagePath);
			ChartUtils.writeChartAsPNG(out, chart, Math.max(width, 100), Math.max(height, 80));
		} finally {
			if (out != null) {
				out.close();
			}
			writer.close();
		}
	}

	/**
	 * The items of a comma list; "" or null gives one empty item.
	 */
	private static String[] split(String list) {
		return list == null ? new String[] { "" } : list.split(",");
	}

	private static double toNumber(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
