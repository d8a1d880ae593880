package com.ixrotor.show.utils;

import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.utils.IDataWriter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;

/**
 * Charts of the fast and pivot reports. The data come as comma lists: the categories, the series,
 * and the values category by category, one per series ("c1s1,c1s2,c2s1,c2s2").
 */
public class GraphUtils {

	private static final Color[] COLORS = { new Color(0x4572A7), new Color(0xAA4643), new Color(0x89A54E),
			new Color(0x80699B), new Color(0x3D96AE), new Color(0xDB843D), new Color(0x92A8CD), new Color(0xA47D7C) };

	private static final int MARGIN = 10;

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
	 * path, written through the storage layer). The kind comes from graphType: a pie (饼, "pie": one
	 * slice per category, the sum of its series), a line chart (折线, "line"), horizontal bars (条形,
	 * "bar"), else columns. title goes on top, xTitle under the category axis and yTitle beside the
	 * value axis; a numeric alarm draws a red line at that value. modelName and paramValues do not
	 * change the drawing.
	 */
	public static void processGraph(String imagePath, String graphType, String modelName, String categories,
			String series, String values, int width, int height, String title, String xTitle, String yTitle,
			String alarm, String paramValues) throws Exception {
		String[] cats = split(categories);
		String[] sers = split(series);
		double[][] data = new double[cats.length][sers.length];
		String[] vals = split(values);
		for (int i = 0; i < cats.length; i++) {
			for (int j = 0; j < sers.length; j++) {
				int k = i * sers.length + j;
				data[i][j] = k < vals.length ? toNumber(vals[k]) : 0;
			}
		}
		width = Math.max(width, 100);
		height = Math.max(height, 80);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
			FontMetrics fm = g.getFontMetrics();
			int line = fm.getHeight();

			int top = MARGIN;
			if (!isEmpty(title)) {
				g.setColor(Color.BLACK);
				g.setFont(g.getFont().deriveFont(Font.BOLD, 14f));
				drawCentered(g, title, width / 2, top + g.getFontMetrics().getAscent());
				g.setFont(g.getFont().deriveFont(Font.PLAIN, 12f));
				top += g.getFontMetrics().getHeight() + MARGIN / 2;
			}
			// the legend of the series (of the categories for a pie) along the bottom
			String type = graphType == null ? "" : graphType.toLowerCase();
			boolean pie = type.contains("饼") || type.contains("pie");
			String[] legend = pie ? cats : sers;
			int bottom = height - MARGIN;
			if (legend.length > 1 || pie) {
				drawLegend(g, legend, MARGIN, bottom - line, width - 2 * MARGIN);
				bottom -= line + MARGIN / 2;
			}
			if (pie) {
				double[] sums = new double[cats.length];
				for (int i = 0; i < cats.length; i++) {
					for (int j = 0; j < sers.length; j++) {
						sums[i] += Math.max(data[i][j], 0);
					}
				}
				drawPie(g, sums, MARGIN, top, width - 2 * MARGIN, bottom - top);
			} else {
				if (!isEmpty(xTitle)) {
					g.setColor(Color.DARK_GRAY);
					drawCentered(g, xTitle, width / 2, bottom - fm.getDescent());
					bottom -= line;
				}
				int left = MARGIN;
				if (!isEmpty(yTitle)) {
					AffineTransform saved = g.getTransform();
					g.setColor(Color.DARK_GRAY);
					g.rotate(-Math.PI / 2);
					drawCentered(g, yTitle, -(top + bottom) / 2, left + fm.getAscent());
					g.setTransform(saved);
					left += line;
				}
				boolean bars = type.contains("条形") || type.contains("bar");
				boolean lines = type.contains("折线") || type.contains("line");
				drawAxesChart(g, cats, sers, data, left, top, width - MARGIN, bottom, bars, lines, toAlarm(alarm));
			}
		} finally {
			g.dispose();
		}
		IDataWriter writer = IOManagerUtils.getWriter();
		OutputStream out = null;
		try {
			out = writer.getOutputStream(imagePath);
			ImageIO.write(image, "png", out);
		} finally {
			if (out != null) {
				out.close();
			}
			writer.close();
		}
	}

	/**
	 * Columns, horizontal bars or lines with their value axis, in the box (x0,y0)-(x1,y1).
	 */
	private static void drawAxesChart(Graphics2D g, String[] cats, String[] sers, double[][] data, int x0, int y0,
			int x1, int y1, boolean bars, boolean lines, Double alarm) {
		FontMetrics fm = g.getFontMetrics();
		double max = 0;
		double min = 0;
		for (double[] row : data) {
			for (double v : row) {
				max = Math.max(max, v);
				min = Math.min(min, v);
			}
		}
		if (alarm != null) {
			max = Math.max(max, alarm.doubleValue());
			min = Math.min(min, alarm.doubleValue());
		}
		if (max == min) {
			max = min + 1;
		}
		String maxLabel = label(max);
		String minLabel = label(min);
		int valueLabelWidth = Math.max(fm.stringWidth(maxLabel), fm.stringWidth(minLabel)) + 4;
		int catLabelWidth = 0;
		for (String c : cats) {
			catLabelWidth = Math.max(catLabelWidth, fm.stringWidth(c));
		}
		// plot area
		int px0 = x0 + (bars ? catLabelWidth + 4 : valueLabelWidth);
		int py0 = y0;
		int px1 = x1;
		int py1 = y1 - (bars ? fm.getHeight() : fm.getHeight() + 2);
		if (px1 - px0 < 10 || py1 - py0 < 10) {
			return;
		}
		g.setColor(Color.BLACK);
		g.drawLine(px0, py0, px0, py1);
		g.drawLine(px0, py1, px1, py1);
		int n = Math.max(cats.length, 1);
		if (bars) {
			// categories down the side, values along the bottom
			g.drawString(minLabel, px0 - fm.stringWidth(minLabel) / 2, y1 - fm.getDescent());
			g.drawString(maxLabel, px1 - fm.stringWidth(maxLabel), y1 - fm.getDescent());
			double slot = (double) (py1 - py0) / n;
			double barHeight = slot * 0.8 / Math.max(sers.length, 1);
			int zero = valueX(0, min, max, px0, px1);
			for (int i = 0; i < cats.length; i++) {
				int sy = (int) (py0 + i * slot);
				g.setColor(Color.BLACK);
				g.drawString(cats[i], x0, (int) (sy + slot / 2 + fm.getAscent() / 2));
				for (int j = 0; j < sers.length; j++) {
					int x = valueX(data[i][j], min, max, px0, px1);
					int y = (int) (sy + slot * 0.1 + j * barHeight);
					g.setColor(COLORS[j % COLORS.length]);
					g.fillRect(Math.min(x, zero), y, Math.max(Math.abs(x - zero), 1), Math.max((int) barHeight, 1));
				}
			}
			if (alarm != null) {
				int x = valueX(alarm.doubleValue(), min, max, px0, px1);
				drawAlarm(g, x, py0, x, py1);
			}
			return;
		}
		// categories along the bottom, values up the side
		g.drawString(maxLabel, x0, py0 + fm.getAscent());
		g.drawString(minLabel, x0, py1);
		double slot = (double) (px1 - px0) / n;
		for (int i = 0; i < cats.length; i++) {
			int cx = (int) (px0 + i * slot + slot / 2);
			g.setColor(Color.BLACK);
			drawCentered(g, cats[i], cx, y1 - fm.getDescent());
		}
		int zero = valueY(0, min, max, py0, py1);
		for (int j = 0; j < sers.length; j++) {
			g.setColor(COLORS[j % COLORS.length]);
			if (lines) {
				g.setStroke(new BasicStroke(2f));
				int prevX = -1;
				int prevY = -1;
				for (int i = 0; i < cats.length; i++) {
					int x = (int) (px0 + i * slot + slot / 2);
					int y = valueY(data[i][j], min, max, py0, py1);
					if (prevX >= 0) {
						g.drawLine(prevX, prevY, x, y);
					}
					g.fillOval(x - 3, y - 3, 6, 6);
					prevX = x;
					prevY = y;
				}
				g.setStroke(new BasicStroke(1f));
			} else {
				double barWidth = slot * 0.8 / sers.length;
				for (int i = 0; i < cats.length; i++) {
					int x = (int) (px0 + i * slot + slot * 0.1 + j * barWidth);
					int y = valueY(data[i][j], min, max, py0, py1);
					g.fillRect(x, Math.min(y, zero), Math.max((int) barWidth, 1), Math.max(Math.abs(zero - y), 1));
				}
			}
		}
		if (alarm != null) {
			int y = valueY(alarm.doubleValue(), min, max, py0, py1);
			drawAlarm(g, px0, y, px1, y);
		}
	}

	/**
	 * A pie of the values in the box, with the share of each slice written in it.
	 */
	private static void drawPie(Graphics2D g, double[] values, int x, int y, int w, int h) {
		int d = Math.min(w, h);
		if (d < 10) {
			return;
		}
		int px = x + (w - d) / 2;
		int py = y + (h - d) / 2;
		double total = 0;
		for (double v : values) {
			total += v;
		}
		if (total <= 0) {
			g.setColor(Color.LIGHT_GRAY);
			g.drawOval(px, py, d, d);
			return;
		}
		double start = 90;
		for (int i = 0; i < values.length; i++) {
			double extent = -360 * values[i] / total;
			g.setColor(COLORS[i % COLORS.length]);
			g.fillArc(px, py, d, d, (int) Math.round(start), (int) Math.round(extent));
			double mid = Math.toRadians(start + extent / 2);
			String share = Math.round(100 * values[i] / total) + "%";
			g.setColor(Color.WHITE);
			drawCentered(g, share, (int) (px + d / 2 + Math.cos(mid) * d / 3), (int) (py + d / 2 - Math.sin(mid) * d / 3));
			start += extent;
		}
	}

	private static void drawLegend(Graphics2D g, String[] names, int x, int y, int w) {
		FontMetrics fm = g.getFontMetrics();
		int cx = x;
		for (int i = 0; i < names.length; i++) {
			int itemWidth = 14 + fm.stringWidth(names[i]) + 12;
			if (cx + itemWidth > x + w && cx > x) {
				break;
			}
			g.setColor(COLORS[i % COLORS.length]);
			g.fillRect(cx, y + (fm.getHeight() - 10) / 2, 10, 10);
			g.setColor(Color.BLACK);
			g.drawString(names[i], cx + 14, y + fm.getAscent());
			cx += itemWidth;
		}
	}

	private static void drawAlarm(Graphics2D g, int x0, int y0, int x1, int y1) {
		g.setColor(Color.RED);
		g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 4f }, 0f));
		g.drawLine(x0, y0, x1, y1);
		g.setStroke(new BasicStroke(1f));
	}

	private static void drawCentered(Graphics2D g, String text, int cx, int baseline) {
		g.drawString(text, cx - g.getFontMetrics().stringWidth(text) / 2, baseline);
	}

	private static int valueY(double v, double min, double max, int top, int bottom) {
		return (int) Math.round(bottom - (v - min) / (max - min) * (bottom - top));
	}

	private static int valueX(double v, double min, double max, int left, int right) {
		return (int) Math.round(left + (v - min) / (max - min) * (right - left));
	}

	private static String label(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
	}

	/**
	 * The items of a comma list; "" or null gives one empty item.
	 */
	private static String[] split(String list) {
		return list == null ? new String[] { "" } : list.split(",", -1);
	}

	private static double toNumber(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Double toAlarm(String alarm) {
		if (isEmpty(alarm)) {
			return null;
		}
		try {
			return Double.valueOf(alarm.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
