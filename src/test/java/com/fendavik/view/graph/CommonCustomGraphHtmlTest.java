/*
 * Tests how a chart cell's image is produced. Each test shows a raq, fetches its report HTML and
 * decodes the chart cell's Base64 PNG. The first test counts the bars drawn by the demo class
 * named in customGraph.raq. The second compiles a class into the custom charts class folder and
 * checks that a copy of the report naming it draws with it, and that a copy naming a class that
 * does not exist gets a white placeholder. It then removes the copies and the compiled class.
 */
package com.fendavik.view.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.tools.ToolProvider;

import org.json.JSONObject;
import org.junit.Test;

import com.fendavik.view.graph.demo.ColumnBarGraph;
import com.ixrotor.WebAppFixture;

public class CommonCustomGraphHtmlTest {

	/** The value of the hidden field name of the report page. */
	static String field(String page, String name) {
		// The pattern expects name before value in the field, and answers null when the field is
		// absent.
		Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
		return m.find() ? m.group(1) : null;
	}

	/** The image of the chart cell of the report raq as shown. */
	private static BufferedImage chart(String raq) throws Exception {
		String page = WebAppFixture.request("/viewReport.jsp?raq=" + raq, null);
		// The page's reportName (URL-encoded) and cacheId identify the report for the servlet's
		// action 3.
		String rn = "reportName=" + URLEncoder.encode(field(page, "reportName"), "UTF-8") + "&cacheId=" + field(page, "cacheId");
		String html = new JSONObject(WebAppFixture.request("/reportmis/viewReportServlet", "action=3&name=report1&" + rn))
				.getString("html");
		Matcher m = Pattern.compile("<img src=\"data:image/png;base64,([^\"]+)\"").matcher(html);
		assertTrue(html, m.find());
		// Takes the first inline PNG in the HTML, which the test treats as the chart cell.
		return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(m.group(1))));
	}

	@Test
	public void theChartCellIsDrawnByTheClassItsParameterNames() throws Exception {
		BufferedImage img = chart("customGraph.raq");
		// the size of the merged chart cell: two columns of 150, a row of 120
		assertEquals(300, img.getWidth());
		assertEquals(120, img.getHeight());
		// one bar per order amount of column 2, in the delegate's colour
		int bars = 0;
		boolean inBar = false;
		for (int x = 0; x < img.getWidth(); x++) {
			// Only the bottom row is scanned, and each run of consecutive bar-coloured pixels
			// counts once, on its first pixel. For example bar, bar, other, bar counts 2.
			boolean bar = img.getRGB(x, img.getHeight() - 1) == ColumnBarGraph.BAR_COLOR.getRGB();
			if (bar && !inBar) {
				bars++;
			}
			inBar = bar;
		}
		assertEquals(8, bars);
	}

	@Test
	public void aChartClassIsFoundInTheCustomChartsClassFolder() throws Exception {
		File classes = new File("src/main/webapp/mis2/custom/charts/classes");
		File source = new File(Files.createTempDirectory("chart").toFile(), "folderdemo/Solid.java");
		source.getParentFile().mkdirs();
		String g = "com.runqian.report4.model.expression.graph.";
		Files.write(source.toPath(), ("package folderdemo; import java.awt.image.BufferedImage;"
				+ "public class Solid implements " + g + "ICustomGraphHtml {"
				+ "public void setEnv(com.runqian.report4.usermodel.Context c, com.runqian.report4.model.engine.ExtCellSet s) {}"
				+ "public String getCustomHtml() { return null; }"
				+ "public BufferedImage draw(" + g + "ExtGraphProperty p, StringBuffer m, int w, int h) {"
				+ "BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);"
				+ "for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) i.setRGB(x, y, 0x123456); return i; } }")
				.getBytes(StandardCharsets.UTF_8));
		classes.mkdirs();
		// javac runs in the test's own process with the test class path and writes
		// folderdemo/Solid.class into the charts classes folder; a result of 0 means it compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
				System.getProperty("java.class.path"), "-d", classes.getPath(), source.getPath()));
		File raq = new File("src/main/webapp/reportFiles/folderGraphTest.raq");
		File unknown = new File("src/main/webapp/reportFiles/unknownGraphTest.raq");
		String report = new String(Files.readAllBytes(Paths.get("src/main/webapp/reportFiles/customGraph.raq")), StandardCharsets.UTF_8);
		// The copy differs from customGraph.raq only in the class name, so any change in the image
		// comes from the class.
		Files.write(raq.toPath(), report.replace("com.fendavik.view.graph.demo.ColumnBarGraph", "folderdemo.Solid")
				.getBytes(StandardCharsets.UTF_8));
		try {
			// Masking with 0xffffff drops the alpha byte that getRGB returns, so only the colour
			// Solid fills with is compared.
			assertEquals(0x123456, chart(raq.getName()).getRGB(10, 10) & 0xffffff);
			// a class found nowhere: the placeholder image, and the rest of the report shows
			Files.write(unknown.toPath(), report.replace("com.fendavik.view.graph.demo.ColumnBarGraph", "folderdemo.Missing")
					.getBytes(StandardCharsets.UTF_8));
			assertEquals(0xffffff, chart(unknown.getName()).getRGB(0, 0) & 0xffffff);
		} finally {
			// The class file is deleted before its folder, because a folder is only removed once
			// it is empty.
			unknown.delete();
			raq.delete();
			new File(classes, "folderdemo/Solid.class").delete();
			new File(classes, "folderdemo").delete();
		}
	}
}
