/*
 * Decides whether a link gets "patternID=1001&secInfo=..." appended. For a path containing "/link"
 * other than linkList.jsp, it looks up the short link in t_hyperlink and appends the parameters
 * only if Link_IsRes is nonzero. For showReport1.jsp it appends them every time. Any exception is
 * printed, and the original href is returned.
 */
package com.ixrotor.show.utils;

import com.runqian.mis2.util.DBAccess;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

@SuppressWarnings("all")
public class SecurityUrlUtils {
	public static String getLinkUrl(HttpServletRequest req, String secInfo, String href) {
		String rtnLink = href;
		try {
			if (href.contains("/link") && !href.endsWith("linkList.jsp")) {// 索引
				JSONObject myLinkJSONObject = queryHyperlink(href);
				// If no row matched, the JSON object has no Link_IsRes, getInt throws, and the
				// catch below returns href unchanged.
				if (myLinkJSONObject.getInt("Link_IsRes") != 0) {// 资源
					rtnLink = appendSecInfo(href, secInfo);
				}
			} else if (href.contains("showReport1.jsp")) {// 直连
				rtnLink = appendSecInfo(href, secInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtnLink;
	}

	private static String appendSecInfo(String url, String secInfo) {
		String rtnLink = "";
		// Uses "&" when the URL already has a query string and "?" otherwise.
		if (url.indexOf("?") != -1) {
			rtnLink = url + "&patternID=1001&secInfo=" + secInfo;
		} else {
			rtnLink = url + "?patternID=1001&secInfo=" + secInfo;
		}
		return rtnLink;
	}

	private static JSONObject queryHyperlink(String linkUrl) throws Exception {
		// For ".../app/link/abc?x=1", the text after "/link" is "/abc?x=1", the query is removed,
		// and the lookup key is "/link/abc".
		String[] tempUrls = linkUrl.split("/link");
		String[] tempLinks = tempUrls[1].split("\\?");

		String shortLink = "/link" + tempLinks[0];
		JSONObject jsonObject = new JSONObject();
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select * from t_hyperlink where Short_Link = ?";
			List<Object> sqlparams = new ArrayList<Object>();
			sqlparams.add(shortLink);
			rs = dba.executeQuery(sql, sqlparams);
			if (rs.next()) {
				jsonObject.put("Short_Link", rs.getString("Short_Link"));
				jsonObject.put("Link_Href", rs.getString("Link_Href"));
				jsonObject.put("Link_Name", rs.getString("Link_Name"));
				jsonObject.put("Link_Descript", rs.getString("Link_Descript").split("_\\|_")[0]);
				jsonObject.put("Link_IsRes", rs.getInt("Link_IsRes"));
				// This replaces the description stored above with the number after "_|_", or 1
				// when there is no separator; "text_|_3" ends as 3.
				jsonObject.put("Link_Descript",
						rs.getString("Link_Descript").split("_\\|_").length == 1 ? 1 : Integer.parseInt(rs
								.getString("Link_Descript").split("_\\|_")[1]));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on success and on failure, so the connection wrapper is closed even when the
			// query throws.
			dba.close();
		}
		return jsonObject;
	}

}
