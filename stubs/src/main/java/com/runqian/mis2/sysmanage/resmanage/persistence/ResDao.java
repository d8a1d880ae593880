/* Stand-in for the platform's resource access: reads the resource table t_res through the caller's DBAccess. */
package com.runqian.mis2.sysmanage.resmanage.persistence;

import com.runqian.mis2.sysmanage.resmanage.domain.ResInfo;
import com.runqian.mis2.util.DBAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The DBAccess stays the caller's to close.
 */
public class ResDao {

	/**
	 * The resource of that id, or null when t_res has none.
	 */
	public ResInfo getResInfoVO(String resID, DBAccess dba) throws SQLException {
		ResultSet rs = dba.executeQuery("select * from t_res where res_id=?", idParam(Integer.valueOf(resID.trim())));
		try {
			if (!rs.next()) {
				return null;
			}
			ResInfo ri = new ResInfo();
			ri.setResID(rs.getInt("res_id"));
			ri.setResOrder(rs.getInt("res_order"));
			ri.setResFatherID(rs.getInt("res_fatherid"));
			ri.setResType(rs.getInt("res_type"));
			ri.setResName(text(rs, "res_name"));
			ri.setResDes(text(rs, "res_des"));
			ri.setResPath(text(rs, "res_path"));
			ri.setResHaspostil(text(rs, "Res_HasPostil"));
			ri.setResIsAbsolute(rs.getInt("res_isabsolute"));
			ri.setResIsLeaf(rs.getInt("res_isleaf"));
			ri.setResIsMenu(rs.getInt("res_ismenu"));
			ri.setResCreator(text(rs, "res_creator"));
			ri.setResIsEncodePath(rs.getInt("res_isencodepath"));
			ri.setResappointResID(rs.getInt("res_appointresid"));
			ri.setResGradePath(text(rs, "res_gradepath"));
			ri.setResIsInherit(rs.getInt("res_isinherit"));
			ri.setSysStatu(rs.getInt("sys_statu"));
			ri.setResHasArg(rs.getInt("res_hasarg"));
			ri.setResShowLeaf(rs.getInt("res_showleaf"));
			ri.setResOpenWith(rs.getInt("res_openwith"));
			ri.setResUrlTarget(text(rs, "res_urltarget"));
			ri.setResCreateDate(text(rs, "res_createdate"));
			ri.setResModifyDate(text(rs, "res_modifydate"));
			ri.setResModifyuser(text(rs, "res_modifyuser"));
			ri.setResAlias(text(rs, "res_alias"));
			ri.setResDomainID(rs.getInt("res_domain_id"));
			ri.setResServerPath(text(rs, "res_server_path"));
			return ri;
		} finally {
			rs.close();
		}
	}

	/**
	 * The path (res_path) of the resource of that id, or null when t_res has none.
	 */
	public String getRespath(int resID, DBAccess dba) throws SQLException {
		ResultSet rs = dba.executeQuery("select res_path from t_res where res_id=?", idParam(Integer.valueOf(resID)));
		try {
			return rs.next() ? rs.getString(1) : null;
		} finally {
			rs.close();
		}
	}

	private static List<Object> idParam(Integer id) {
		List<Object> params = new ArrayList<Object>();
		params.add(id);
		return params;
	}

	/** A text column, "" for null. */
	private static String text(ResultSet rs, String column) throws SQLException {
		String s = rs.getString(column);
		return s == null ? "" : s;
	}
}
