package com.ixrotor.stylemanager;

import com.runqian.mis2.util.DBAccess;

import java.io.StringReader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * Styles of the style libraries, kept in T_STYLEFILE: style_model names the library, STYLE_NAME
 * the style, and style_value holds the style as XML:
 * &lt;style&gt;&lt;font family size color/&gt;&lt;text bold italic underline halign valign/&gt;
 * &lt;background color/&gt;&lt;borders&gt;&lt;border style width color/&gt; (left, top, right,
 * bottom)&lt;/borders&gt;&lt;/style&gt;.
 */
public class StyleFileUtils {

	/**
	 * The style name of the library model as an XML document. Throws when there is no such style
	 * or its XML does not parse.
	 */
	public static Document getSingleStyleToDoc(String model, String name) throws Exception {
		DBAccess dba = new DBAccess();
		try {
			List<Object> params = new ArrayList<Object>();
			params.add(model);
			params.add(name);
			ResultSet rs = dba.executeQuery(
					"select style_value from T_STYLEFILE t where t.style_model=? and t.STYLE_NAME=?", params);
			if (!rs.next()) {
				throw new Exception("style not found: " + model + "/" + name);
			}
			return new SAXBuilder().build(new StringReader(rs.getString(1)));
		} finally {
			dba.close();
		}
	}
}
