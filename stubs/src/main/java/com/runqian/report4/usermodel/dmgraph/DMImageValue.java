/*
 * Stand-in for the reporting engine's data-model chart value: the chart's data (image atoms: a
 * list of series, each a list of values) and the image drawn from it. The stand-in draws a plain
 * bar chart with java.awt: one bar per value (values that are not numbers count as 0), series side
 * by side.
 */
package com.runqian.report4.usermodel.dmgraph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class DMImageValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Color[] COLORS = { new Color(0x4f81bd), new Color(0xc0504d), new Color(0x9bbb59),
			new Color(0x8064a2), new Color(0x4bacc6), new Color(0xf79646) };

	private byte imageType = 3;
	private ArrayList imageAtoms = new ArrayList();

	/**
	 * Image format: 1 JPEG, 2 GIF, anything else PNG.
	 */
	public void setImageType(byte type) {
		this.imageType = type;
	}

	public void setImageAtoms(ArrayList atoms) {
		this.imageAtoms = atoms == null ? new ArrayList() : atoms;
	}

	public ArrayList getImageAtoms() {
		return imageAtoms;
	}

	/**
	 * Draws the chart at the size given and answers the image file's bytes; message gets an HTML
	 * image-map area per bar, titled with the bar's value.
	 */
	public byte[] calcImageBytes(StringBuffer message, int width, int height) throws IOException {
		int w = Math.max(width, 20);
		int h = Math.max(height, 20);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);

		List<double[]> series = new ArrayList<double[]>();
		int points = 0;
		double max = 0;
		double min = 0;
		for (Object s : imageAtoms) {
			List list = s instanceof List ? (List) s : new ArrayList();
			double[] vals = new double[list.size()];
			for (int i = 0; i < vals.length; i++) {
				vals[i] = number(list.get(i));
				max = Math.max(max, vals[i]);
				min = Math.min(min, vals[i]);
			}
			series.add(vals);
			points = Math.max(points, vals.length);
		}

		int left = 10;
		int right = w - 10;
		int top = 10;
		int bottom = h - 10;
		double range = max - min == 0 ? 1 : max - min;
		int zeroY = bottom - (int) Math.round((0 - min) / range * (bottom - top));
		g.setColor(Color.GRAY);
		g.setStroke(new BasicStroke(1f));
		g.drawLine(left, zeroY, right, zeroY);
		g.drawLine(left, top, left, bottom);

		if (points > 0 && !series.isEmpty()) {
			double slot = (right - left) / (double) points;
			double barW = slot * 0.8 / series.size();
			for (int s = 0; s < series.size(); s++) {
				double[] vals = series.get(s);
				g.setColor(COLORS[s % COLORS.length]);
				for (int i = 0; i < vals.length; i++) {
					int x = (int) Math.round(left + i * slot + slot * 0.1 + s * barW);
					int y = bottom - (int) Math.round((vals[i] - min) / range * (bottom - top));
					int y0 = Math.min(y, zeroY);
					int bh = Math.max(Math.abs(zeroY - y), 1);
					int bw = Math.max((int) Math.round(barW), 1);
					g.fillRect(x, y0, bw, bh);
					if (message != null) {
						message.append("<area shape=\"rect\" coords=\"").append(x).append(',').append(y0).append(',')
								.append(x + bw).append(',').append(y0 + bh).append("\" title=\"").append(vals[i])
								.append("\">");
					}
				}
			}
		}
		g.dispose();

		String format = imageType == 1 ? "jpg" : imageType == 2 ? "gif" : "png";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(img, format, out)) {
			throw new IOException("no image writer for " + format);
		}
		return out.toByteArray();
	}

	private static double number(Object o) {
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		if (o != null) {
			try {
				return Double.parseDouble(o.toString().trim());
			} catch (NumberFormatException e) {
				// not a number: counts as 0
			}
		}
		return 0;
	}
}
