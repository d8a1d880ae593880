package com.fendavik.styleutils;

import com.runqian.mis2.util.DBAccess;
import com.ixrotor.flexdesigner.GetStyle;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Turns the styles of the style library into CSS for the pages.
 */
public class StylesUtil {

	private static final String[] SIDES = { "left", "top", "right", "bottom" };

	/**
	 * Writes every style of the global style library (GetStyle.getStyleName(), the rows of
	 * T_STYLEFILE, see StyleFileUtils) as a CSS class named after the style to
	 * /mis2/vrsr/style/&lt;library&gt;.css under the web root, replacing the file. A style whose
	 * XML does not parse is left out.
	 */
	public static void defaultStyleGroupWrite2CSS() throws Exception {
		String model = GetStyle.getStyleName();
		StringBuilder css = new StringBuilder();
		DBAccess dba = new DBAccess();
		try {
			List<Object> params = new ArrayList<Object>();
			params.add(model);
			ResultSet rs = dba.executeQuery(
					"select STYLE_NAME, style_value from T_STYLEFILE t where t.style_model=? order by STYLE_NAME", params);
			while (rs.next()) {
				String name = rs.getString(1);
				String xml = rs.getString(2);
				if (name == null || xml == null) {
					continue;
				}
				Element style;
				try {
					style = new SAXBuilder().build(new StringReader(xml)).getRootElement();
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				css.append('.').append(name.replaceAll("[^A-Za-z0-9_-]", "_")).append(" {\n");
				appendRules(css, style);
				css.append("}\n");
			}
		} finally {
			dba.close();
		}
		File file = new File(PathUtils.getAppPhyPath() + "/mis2/vrsr/style/" + model + ".css");
		file.getParentFile().mkdirs();
		Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			w.write(css.toString());
		} finally {
			w.close();
		}
	}

	/**
	 * The CSS declarations of one style element: font, text decoration, background, borders.
	 * Colours of font and background are "#rrggbb"; border colours are decimal RGB numbers.
	 */
	private static void appendRules(StringBuilder css, Element style) {
		Element font = style.getChild("font");
		if (font != null) {
			rule(css, "font-family", font.getAttributeValue("family"));
			String size = font.getAttributeValue("size");
			rule(css, "font-size", size == null ? null : size + "pt");
			rule(css, "color", font.getAttributeValue("color"));
		}
		Element text = style.getChild("text");
		if (text != null) {
			if ("true".equals(text.getAttributeValue("bold"))) {
				rule(css, "font-weight", "bold");
			}
			if ("true".equals(text.getAttributeValue("italic"))) {
				rule(css, "font-style", "italic");
			}
			if ("true".equals(text.getAttributeValue("underline"))) {
				rule(css, "text-decoration", "underline");
			}
		}
		Element background = style.getChild("background");
		if (background != null) {
			rule(css, "background-color", background.getAttributeValue("color"));
		}
		Element borders = style.getChild("borders");
		if (borders != null) {
			List list = borders.getChildren("border");
			for (int i = 0; i < list.size() && i < SIDES.length; i++) {
				Element border = (Element) list.get(i);
				String width = border.getAttributeValue("width");
				String color = border.getAttributeValue("color");
				try {
					if (width != null && Float.parseFloat(width) > 0) {
						String rgb = color == null ? "000000"
								: String.format("%06x", Integer.parseInt(color.trim()) & 0xFFFFFF);
						rule(css, "border-" + SIDES[i], width + "px solid #" + rgb);
					}
				} catch (NumberFormatException e) {
					// a border with a width or colour that is not a number is left out
				}
			}
		}
	}

	private static void rule(StringBuilder css, String property, String value) {
		if (value != null && value.length() > 0) {
			css.append('\t').append(property).append(':').append(value).append(";\n");
		}
	}
}
