/* Stand-in for the platform's macro helper: which platform macros a resource uses, from the table t_resmacro(res_id, macro_id). */
package com.runqian.mis2.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MacroUtils {

	/**
	 * The ids (Integer) of the macros of the resource of that id, in the order of their ids; a
	 * user's values of each are UserInfo.getMacroValue(id).
	 */
	public static List getResourceMacros(String resId) throws SQLException {
		DBAccess dba = new DBAccess();
		try {
			List<Object> params = new ArrayList<Object>();
			params.add(Integer.valueOf(resId.trim()));
			ResultSet rs = dba.executeQuery("select macro_id from t_resmacro where res_id=? order by macro_id", params);
			List<Integer> ids = new ArrayList<Integer>();
			while (rs.next()) {
				ids.add(Integer.valueOf(rs.getInt(1)));
			}
			return ids;
		} finally {
			dba.close();
		}
	}
}
