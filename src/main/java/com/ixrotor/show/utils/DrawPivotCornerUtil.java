/*
 * Renders the diagonally split corner cell of a pivot table into an RGB image and writes it as a
 * JPEG. Both graphicsCorner overloads fill the background and draw one diagonal for two labels, or
 * two diagonals from the top-left corner for three. They then shrink the font one point at a time
 * until the narrowest label region can hold a sample string. Region widths come from getSlope and
 * getStringMaxDisplayLength, which turn a line through the origin and a baseline y into a
 * horizontal distance. Each label is cut by getDisplayStringUtil, written back into the caller's
 * array, drawn, and saved by saveAsJpeg.
 */
package com.ixrotor.show.utils;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绘制交叉表角头
 * 
 * 
 */
public class DrawPivotCornerUtil {

	/**
	 * 绘制交叉表行列条件信息
	 * 
	 * 
	 * @param imageWidth
	 *            画布宽
	 * @param imageHeight
	 *            画布高度
	 * @param textArr
	 *            要绘制的文字信息,注意数组的第一个元素总是靠坐下方显示
	 * @param imgurl
	 *            存放在应用服务下的文件路径
	 * @param bc
	 *            画布背景色
	 * @param font
	 *            字体
	 */
	public static void graphicsCorner(int imageWidth, int imageHeight,
			String textArr[], String imgurl, String bc, Font font) {

		// create a memory buffered image
		BufferedImage bimg = new BufferedImage(imageWidth, imageHeight,
				BufferedImage.TYPE_INT_RGB);
		Graphics g = bimg.getGraphics();
		// The int from RAQTo16Color is read by Color(int) as 0xRRGGBB with the alpha bits ignored,
		// so the whole canvas is opaque.
		Color backColor = new Color(RAQTo16Color.getRAQColorNum(bc));
		g.setFont(font);
		g.setColor(backColor);
		g.fillRect(0, 0, imageWidth, imageHeight); // 指定颜色填充整张背景图片

		g.setColor(Color.BLACK);
		// Only arrays of length 2 or 3 get lines and text; any other length yields an image
		// holding just the background fill.
		if (textArr.length == 2)// 常见2表头情况
		{
			g.drawLine(0, 0, imageWidth, imageHeight);

			// An empty anonymous subclass gives a FontMetrics for a font without needing a
			// Graphics; getStringBounds with a null Graphics measures through a default render
			// context.
			FontMetrics fm = new FontMetrics(font) {
			};
			int height = (int) (fm.getStringBounds(textArr[0], null).getHeight());
			int y = height / 2 + height;
			// The line runs from (0,0) to (w,h) in screen coordinates, so k is -h/w; the sign is
			// dropped later by Math.abs in getStringMaxDisplayLength.
			double k = getSlope(0d, 0d, imageWidth, 0 - imageHeight);
			//如果行头行宽太过得情况
			while (y > imageHeight) {
				font = getSuitableFontSize(font);
				fm = new FontMetrics(font) {
				};
				height = (int) (fm.getStringBounds(textArr[0], null).getHeight());
				y = height / 2 + height;
			}
			// y is the top of the bottom-left label's band, where the diagonal is closest to the
			// left edge, so n is the narrowest width that label gets. With the 594x192 demo and a
			// height of 20, y = 162 and n = 162*594/192 = 501.
			y = imageHeight - height / 2 - height;
			g.setFont(font);
			int n = getStringMaxDisplayLength(y, k, imageWidth);
			String s = getDisplayMinLengthText(textArr);
			String s1 = getDisplayMaxLengthText(textArr);
			// When no label is longer than two characters the sample is empty, so the longest
			// label is measured instead.
			if (s.equals("")) {
				s = s1;
			}
			fm = new FontMetrics(font) {
			};
			int m = (int) (fm.getStringBounds(s, null).getWidth());
			//如果行头行宽太过得情况
			while (n < m) {

				font = getSuitableFontSize(font);
				fm = new FontMetrics(font) {
				};
				height = (int) (fm.getStringBounds(textArr[0], null).getHeight());
				y = imageHeight - height / 2 - height;
				n = getStringMaxDisplayLength(y, k, imageWidth);
				m = (int) (fm.getStringBounds(s, null).getWidth());
			}
			g.setFont(font);
			fm = new FontMetrics(font) {
			};
			// The top-right label is also cut to the width left of the diagonal at y, not to the
			// width on its own side of the line.
			textArr[0] = getDisplayStringTwo(imageWidth, y, font, textArr[0],
					k);
			textArr[1] = getDisplayStringTwo(imageWidth, y, font, textArr[1],
					k);

			int displayHeight = (int) (fm.getStringBounds(textArr[0], null).getHeight());
			int width = (int) (fm.getStringBounds(textArr[1], null).getWidth());

			g.drawString(textArr[0], 0, imageHeight - displayHeight / 2);
			// The bottom-left label's baseline sits half a height above the bottom edge, and the
			// top-right label is right-aligned with a 3-pixel margin and its baseline one height
			// down.
			g.drawString(textArr[1], imageWidth - width - 3, height);
		} else if (textArr.length == 3) {// 常见3种表头情况
			// The first line ends at 60% of the width on the bottom edge and the second at 60% of
			// the height on the right edge, giving a bottom-left, a middle and a top-right region.
			g.drawLine(0, 0, (int) (imageWidth * 0.6), imageHeight);
			g.drawLine(0, 0, imageWidth, (int) (imageHeight * 0.6));
			double k1 = getSlope(0d, 0d, (int) (imageWidth * 0.6),
					0 - imageHeight);
			double k2 = getSlope(0d, 0d, imageWidth,
					(int) (0d - (imageHeight * 0.6)));

			FontMetrics fm = new FontMetrics(font) {
			};
			int height = (int) (fm.getStringBounds(textArr[0], null).getHeight());

			// y1 is the top of the bottom text band, y2 its baseline and y3 the baseline of the
			// top-right label.
			int y1 = imageHeight - height / 2 - height;
			int y2 = imageHeight - height / 2;
			int y3 = height;

			int n = getMinStringLength(imageWidth, y1, y2, y3, k1, k2);

			String s = getDisplayMinLengthText(textArr);

			String s1 = getDisplayMaxLengthText(textArr);
			if (s.equals("")) {
				s = s1;
			}
			fm = new FontMetrics(font) {
			};
			int m = (int) (fm.getStringBounds(s, null).getWidth());

			//如果行头行宽太过得情况
			while (n < m && !"".equals(s)) {

				font = getSuitableFontSize(font);
				fm = new FontMetrics(font) {
				};
				height = (int) (fm.getStringBounds(textArr[0], null).getHeight());
				y1 = imageHeight - height / 2 - height;
				y2 = imageHeight - height / 2;
				y3 = height;
				n = getMinStringLength(imageWidth, y1, y2, y3, k1, k2);

				m = (int) (fm.getStringBounds(s, null).getWidth());
			}
			g.setFont(font);
			fm = new FontMetrics(font) {
			};
			// The uncut middle label is kept so the code can tell later whether
			// getDisplayStringThrid2 shortened it.
			String bianchang = textArr[2];
			textArr[0] = getDisplayStringTwo(imageWidth, y1, font, textArr[0],
					k1);

			textArr[1] = getDisplayStringThrid1(imageWidth, y3, font,
					textArr[1], k2);

			textArr[2] = getDisplayStringThrid2(imageWidth, y1, y2, font,
					textArr[2], k1, k2);

			height = (int) (fm.getStringBounds(textArr[0], null).getHeight());
			int width1top = (int) (fm.getStringBounds(textArr[1], null)
					.getWidth());
			int width3down = (int) (fm.getStringBounds(textArr[2], null)
					.getWidth());

			int xDown = imageWidth - width3down;
			// A shortened middle label starts 5 pixels right of the steep line at the baseline;
			// otherwise it is right-aligned to the canvas edge.
			if (bianchang.length() > textArr[2].length()) {
				int x1 = getStringMaxDisplayLength(y2, k1, imageWidth);

				xDown = x1 + 5;
			}

			g.drawString(textArr[0], 0, imageHeight - height / 2);
			g.drawString(textArr[1], imageWidth - width1top, y3);
			g.drawString(textArr[2], xDown, imageHeight - height / 2);

		}
		g.dispose();

		// write an image file to the file system
		saveAsJpeg(bimg, imgurl);

	}

	/**
	 * 绘制交叉表行列条件信息
	 * 
	 * @param imageWidth
	 *            画布宽
	 * @param imageHeight
	 *            画布高度
	 * @param textArr
	 *            要绘制的文字信息,注意数组的第一个元素总是靠坐下方显示
	 * @param imageUrl
	 *            存放在应用服务下的文件路径
	 * @param css
	 *            样式
	 * @throws JSONException
	 *             ，NumberFormatException，JSONException
	 * @throws IOException
	 *             ，ImageFormatException，IOException
	 */
	public static void graphicsCorner(int imageWidth, int imageHeight,
			String textArr[], String imageUrl, JSONObject css)
			throws NumberFormatException, JSONException, ImageFormatException,
			IOException {

		// create a memory buffered image
		BufferedImage bimg = new BufferedImage(imageWidth, imageHeight,
				BufferedImage.TYPE_INT_RGB);
		// The JSON-driven overload reads backgroundColor, color, fontFamily, fontStyle and
		// fontSize; a missing key throws JSONException and a non-integer fontSize throws
		// NumberFormatException.
		Graphics g = bimg.getGraphics();

		Color backgroundColor = new Color(RAQTo16Color.getRAQColorNum(css
				.getString("backgroundColor")));
		Color color = new Color(RAQTo16Color.getRAQColorNum(css
				.getString("color")));
		Font font = new Font(css.getString("fontFamily"),
				parseFontStyle(css.getString("fontStyle")),
				Integer.parseInt(css.getString("fontSize")));
		g.setFont(font);
		g.setColor(backgroundColor);
		g.fillRect(0, 0, imageWidth, imageHeight); // 指定颜色填充整张背景图片
		// Lines and text use the css color here, where the other overload always uses black.
		g.setColor(color);
		if (textArr.length == 2)// 常见2表头情况
		{
			g.drawLine(0, 0, imageWidth, imageHeight);

			FontMetrics fm = new FontMetrics(font) {
			};
			int height = (int) (fm.getStringBounds(textArr[0], null).getHeight());
			int y = height / 2 + height;
			double k = getSlope(0d, 0d, imageWidth, 0 - imageHeight);
			//如果行头行宽太过得情况
			while (y > imageHeight) {
				font = getSuitableFontSize(font);
				fm = new FontMetrics(font) {
				};
				height = (int) (fm.getStringBounds(textArr[0], null).getHeight());
				y = height / 2 + height;
			}
			y = imageHeight - height / 2 - height;
			g.setFont(font);
			int n = getStringMaxDisplayLength(y, k, imageWidth);
			String s = getDisplayMinLengthText(textArr);
			String s1 = getDisplayMaxLengthText(textArr);
			if (s.equals("")) {
				s = s1;
			}
			fm = new FontMetrics(font) {
			};
			int m = (int) (fm.getStringBounds(s, null).getWidth());
			//如果行头行宽太过得情况
			while (n < m) {

				font = getSuitableFontSize(font);
				fm = new FontMetrics(font) {
				};
				height = (int) (fm.getStringBounds(textArr[0], null).getHeight());
				y = imageHeight - height / 2 - height;
				n = getStringMaxDisplayLength(y, k, imageWidth);
				m = (int) (fm.getStringBounds(s, null).getWidth());
			}
			g.setFont(font);
			fm = new FontMetrics(font) {
			};
			textArr[0] = getDisplayStringTwo(imageWidth, y, font, textArr[0],
					k);
			textArr[1] = getDisplayStringTwo(imageWidth, y, font, textArr[1],
					k);

			int displayHeight = (int) (fm.getStringBounds(textArr[0], null).getHeight());
			int width = (int) (fm.getStringBounds(textArr[1], null).getWidth());

			g.drawString(textArr[0], 0, imageHeight - displayHeight / 2);
			g.drawString(textArr[1], imageWidth - width - 3, height);
		} else if (textArr.length == 3) {// 常见3种表头情况
			g.drawLine(0, 0, (int) (imageWidth * 0.6), imageHeight);
			g.drawLine(0, 0, imageWidth, (int) (imageHeight * 0.6));
			double k1 = getSlope(0d, 0d, (int) (imageWidth * 0.6),
					0 - imageHeight);
			double k2 = getSlope(0d, 0d, imageWidth,
					(int) (0d - (imageHeight * 0.6)));

			FontMetrics fm = new FontMetrics(font) {
			};
			int height = (int) (fm.getStringBounds(textArr[0], null).getHeight());

			int y1 = imageHeight - height / 2 - height;
			int y2 = imageHeight - height / 2;
			int y3 = height;

			int n = getMinStringLength(imageWidth, y1, y2, y3, k1, k2);

			String s = getDisplayMinLengthText(textArr);

			String s1 = getDisplayMaxLengthText(textArr);
			if (s.equals("")) {
				s = s1;
			}
			fm = new FontMetrics(font) {
			};
			int m = (int) (fm.getStringBounds(s, null).getWidth());

			//如果行头行宽太过得情况
			while (n < m) {

				font = getSuitableFontSize(font);
				fm = new FontMetrics(font) {
				};
				height = (int) (fm.getStringBounds(textArr[0], null).getHeight());
				y1 = imageHeight - height / 2 - height;
				y2 = imageHeight - height / 2;
				y3 = height;
				n = getMinStringLength(imageWidth, y1, y2, y3, k1, k2);

				m = (int) (fm.getStringBounds(s, null).getWidth());
			}
			g.setFont(font);
			fm = new FontMetrics(font) {
			};
			String bianchang = textArr[2];
			textArr[0] = getDisplayStringTwo(imageWidth, y1, font, textArr[0],
					k1);

			textArr[1] = getDisplayStringThrid1(imageWidth, y3, font,
					textArr[1], k2);

			textArr[2] = getDisplayStringThrid2(imageWidth, y1, y2, font,
					textArr[2], k1, k2);

			height = (int) (fm.getStringBounds(textArr[0], null).getHeight());
			int width1top = (int) (fm.getStringBounds(textArr[1], null)
					.getWidth());
			int width3down = (int) (fm.getStringBounds(textArr[2], null)
					.getWidth());

			int xDown = imageWidth - width3down;
			if (bianchang.length() > textArr[2].length()) {
				int x1 = getStringMaxDisplayLength(y2, k1, imageWidth);

				xDown = x1 + 5;
			}

			g.drawString(textArr[0], 0, imageHeight - height / 2);
			g.drawString(textArr[1], imageWidth - width1top, y3);
			g.drawString(textArr[2], xDown, imageHeight - height / 2);

		}
		g.dispose();

		// write an image file to the file system
		saveAsJpeg(bimg, imageUrl);

	}

	/**判断字符串数组中最小的显示宽度
	 * @param textArr要判断的字符串数组*/
	public static String getDisplayMinLengthText(String[] textArr) {
		// The loop does not stop at a match, so the result is the first three characters of the
		// last label longer than two characters. For example {"姓名姓名姓名", "性别"} gives "姓名姓", and
		// all-short labels give "".
		String s = "";
		for (int i = 0; i < textArr.length; i++) {
			if (textArr[i].length() > 2) {
				s = textArr[i].substring(0, 3);
			}
		}
		return s;
	}

	/**判断字符串数组中最大的显示宽度
	 * @param textArr要判断的字符串数组*/
	public static String getDisplayMaxLengthText(String[] textArr) {
		// Only a strictly longer label replaces the current one, so ties keep the earliest; an
		// empty array throws ArrayIndexOutOfBoundsException here.
		String s = textArr[0];
		int n = textArr[0].length();
		for (int i = 0; i < textArr.length; i++) {
			if (textArr[i].length() > n) {
				n = textArr[i].length();
				s = textArr[i];
			}
		}
		return s;
	}

	/**如果行头行宽太过得情况字体大小设置策略
	 * @param font要调整的字体*/
	public static Font getSuitableFontSize(Font font) {
		// A font already at size 0 comes back unchanged, so callers' shrink loops get no smaller
		// font past that point.
		if (font.getSize() > 0) {
			font = new Font(font.getFamily(), font.getStyle(),
					font.getSize() - 1);// 设置字体
		}
		return font;
	}

	/**获取单元格最小显示宽度
	 * @param imageWidth
	 *            画布宽
	 * @param y1
	 *            第一行行头显示的中线到x轴的竖直距离
	 * @param y2
	 *            第二行行头显示的中线到x轴的竖直距离
	 * @param y3
	 *            第三行行头显示的中线到x轴的竖直距离
	 * @param k1
	 *            X轴到第1表头斜线和第2表头斜线交叉线斜率
	 * @param k2
	 *            X轴到单元格斜线斜率 */
	public static int getMinStringLength(int imageWidth, int y1, int y2, int y3,
			double k1, double k2) {
		// b holds the usable widths of the bottom-left, top-right and middle regions, and the
		// smallest one is returned. For w=500, h=150 and a text height of 20, k1 = -0.5, k2 =
		// -0.18, y1 = 120, y2 = 140 and y3 = 20. That gives b = {240, 500-111 = 389, 500-280 =
		// 220}, so the result is 220.
		int[] b = new int[3];

		b[0] = getStringMaxDisplayLength(y1, k1, imageWidth);
		// The top-right region lies right of the shallow line, so its width is the canvas width
		// minus the line's x at the label baseline.
		b[1] = imageWidth - getStringMaxDisplayLength(y3, k2, imageWidth);

		int leftDownX = getStringMaxDisplayLength(y2, k1, imageWidth);
		int rightUpX = getStringMaxDisplayLength(y1, k2, imageWidth);
		if (rightUpX > imageWidth) {
			rightUpX = imageWidth;// 防止右上角单元格起始点不在视图里面
		}
		b[2] = rightUpX - leftDownX;

		int m = b[2];// 初始化为第三个单元格的可显示宽度
		for (int i = 0; i < 2; i++) {
			if (b[i] < m)
				m = b[i];
		}

		return m;
	}

	/**
	 * Cuts the top-right label to the space right of the shallow line at baseline y2, that is
	 * imageWidth minus the line's x there, with the x capped at imageWidth.
	 */
	public static String getDisplayStringThrid1(int imageWidth, int y2,
			Font font, String formerText, double k) {

		// 右上角表头可显示的宽度
		int width3top = getStringMaxDisplayLength(y2, k, imageWidth);
		if (width3top > imageWidth) {
			width3top = imageWidth;// 防止右上角单元格起始点不在视图里面
		}
		String text3top = getDisplayStringUtil(font, formerText, Math
				.abs(imageWidth - width3top));

		return text3top;
	}

	/**获取第三行表头数据可显示的字符串
	 * @param imageWidth
	 *            画布宽度
	 * @param y1
	 *            第一个表头线中线到x轴距离
	 * @param y2
	 *            第二个表头线中线到x轴距离
	 * @param font
	 *            字体
	 * @param formerText
	 *            表头的原始文字
	 * @param k1
	 *            X轴到第1表头斜线和第2表头斜线交叉线斜率
	 * @param k2
	 *            X轴到单元格斜线斜率*/
	public static String getDisplayStringThrid2(int imageWidth, int y1, int y2,
			Font font, String formerText, double k1, double k2) {

		// The middle region spans from the steep line at the bottom baseline to the shallow line
		// at the band top, capped at the right edge.
		int leftDownX = getStringMaxDisplayLength(y2, k1, imageWidth);
		int rightUpX = getStringMaxDisplayLength(y1, k2, imageWidth);
		if (rightUpX > imageWidth) {
			rightUpX = imageWidth;// 防止右上角单元格起始点不在视图里面
		}
		int width3middle = rightUpX - leftDownX;
		String text3middle = getDisplayStringUtil(font, formerText,
				width3middle);

		return text3middle;
	}

	/**获取离Y轴最近的表头可显示的字符串
	 * @param y1
	 *            第一个表头线中线到x轴距离
	 * @param imageWidth
	 *            画布宽度
	 * @param font
	 *            字体
	 * @param formerText
	 *            表头的原始文字
	 * @param k2
	 *            X轴到单元格斜线斜率*
	 * */
	public static String getDisplayStringTwo(int imageWidth, int y1, Font font,
			String formerText, double k2) {
		int width2top = getStringMaxDisplayLength(y1, k2, imageWidth);
		String text2top = getDisplayStringUtil(font, formerText, width2top);
		return text2top;
	}

	/**对表头进行截取 */
	public static String getDisplayStringUtil(Font font, String formerText,
			int maxLength) {
		String returnText = "";

		FontMetrics fm = new FontMetrics(font) {
		};
		// Widths are truncated to int, so a string narrower than maxLength by less than a pixel
		// may still count as equal.
		int width2top = (int) (fm.getStringBounds(formerText, null).getWidth());

		if (width2top < maxLength) {// normal length
			return formerText;
		} else {
			width2top = (int) (fm.getStringBounds(formerText, null).getWidth());
			// A string exactly as wide as maxLength skips the loop but still loses its last
			// character and gets "..."; for example "ABCDE" trimmed to a fitting "ABC" returns
			// "AB...".
			while (width2top > maxLength && formerText.length() > 0) {
				formerText = formerText.substring(0, formerText.length() - 1);
				width2top = (int) (fm.getStringBounds(formerText, null)
						.getWidth());
			}// end while

			returnText = "";
			// When no prefix fits, the result is the empty string rather than a lone ellipsis.
			if (formerText.length() > 0) {
				returnText = formerText.substring(0, formerText.length() - 1)
						+ "...";

			}// end if
		}// end if

		return returnText;
	}

	/**获取单元格头最长可以显示的宽度
	 * @param y竖直距离
	 * @param k斜率
	 * @param maxX最大宽度 */
	public static int getStringMaxDisplayLength(double y, double k, int maxX) {
		// For a line through the origin with slope k, |y/k| is the x where the line reaches depth
		// y, capped at maxX. Example: k = -192/594 and y = 100 give 309.
		int x = Math.abs((int) (y / k));
		if (x > maxX) {
			x = maxX;
		}
		return x;
	}

	/**根据两点坐标，获取过这两点的直线的斜率 */
	public static double getSlope(double x1, double y1, double x2, double y2) {
		double k;
		// A vertical line (x1 == x2) gives an infinite or NaN slope; callers always pass a
		// positive x2 with x1 = 0.
		k = (y2 - y1) / (x2 - x1);
		return k;
	}

	private static int parseFontStyle(String style) {
		int rlt = Font.PLAIN;

		// Matching ignores case; "bold" and "italic" map to their Font constants, and anything
		// else, including null or "normal", stays PLAIN.
		if (!"normal".equalsIgnoreCase(style)) {
			if ("bold".equalsIgnoreCase(style)) {
				rlt = Font.BOLD;
			} else if ("italic".equalsIgnoreCase(style)) {
				rlt = Font.ITALIC;
			}
		}

		return rlt;
	}

	/**保存JPEG图片 */
	@SuppressWarnings("restriction")
	private static void saveAsJpeg(BufferedImage buffferedImage,
			String fileLocation) {
		FileOutputStream out = null;
		BufferedOutputStream bos = null;

		try {
			// Missing parent directories of the target path are created before the stream opens.
			new File(fileLocation).getAbsoluteFile().getParentFile().mkdirs();
			out = new FileOutputStream(fileLocation);
			bos = new BufferedOutputStream(out);

			// The encoder comes from the internal com.sun JPEG codec, which only some JDKs
			// provide.
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(bos);
			encoder.encode(buffferedImage);

		} catch (Exception e) {
			// Any failure while writing is printed and swallowed, so callers get no exception from
			// saving.
			e.printStackTrace();
		} finally {
			try {
				if (bos != null)
					bos.close();
				if (out != null)
					out.close();
			} catch (IOException e) {

				e.printStackTrace();
			}

		}
	}

	// 测试代码
	public static void main(String[] args) throws JSONException {

		// Only five of these keys are read by graphicsCorner; fontWeight is ignored, so this demo
		// draws a plain font.
		JSONObject cornerCss = new JSONObject();
		cornerCss.put("fontFamily", "微软雅黑");
		cornerCss.put("fontSize", "100");
		cornerCss.put("color", "#20618D");
		cornerCss.put("fontWeight", "bold");
		cornerCss.put("fontStyle", "normal");
		cornerCss.put("textDecoration", "normal");
		cornerCss.put("textAlign", "center");
		cornerCss.put("verticalAlign", "middle");
		cornerCss.put("paddingLeft", "");
		cornerCss.put("paddingRight", "");
		cornerCss.put("paddingTop", "");
		cornerCss.put("paddingBottom", "");
		cornerCss.put("indent", "0.5");
		cornerCss.put("backgroundColor", "#E9F1F8");
		cornerCss.put("borderColor", "#C0C0C0");

		String[] textArr = { "姓名姓名姓名", "性别" };
		String imageUrl = "D:\\8.jpg";// 图片的存放网址
		int imageWidth = 594;
		int imageHeight = 192;

		OutputStream out = null;
		try {
			out = new FileOutputStream(imageUrl);

			graphicsCorner(imageWidth, imageHeight, textArr, imageUrl, cornerCss);
			// 生成图片
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
