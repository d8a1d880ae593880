package com.fendavik.resource.service;

import com.runqian.mis2.util.DBAccess;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Keeps the resources (rows of t_res) of the reports that are saved from their viewers.
 */
public class GroupReportResourceService {

	/** The keys of a new resource and their columns of t_res. */
	private static final String[][] COLUMNS = { { "order", "res_order" }, { "fatherId", "res_fatherid" },
			{ "type", "res_type" }, { "name", "res_name" }, { "description", "res_des" }, { "path", "res_path" },
			{ "isLeaf", "res_isleaf" }, { "isEncodePath", "res_isencodepath" }, { "hasArg", "res_hasarg" },
			{ "inherited", "res_isinherit" }, { "sysStatus", "sys_statu" }, { "haspostil", "Res_HasPostil" },
			{ "isAbsolute", "res_isabsolute" }, { "isMenu", "res_ismenu" }, { "creator", "res_creator" },
			{ "showLeaf", "res_showleaf" }, { "urlTarget", "res_urltarget" }, { "appointResId", "res_appointresid" },
			{ "modifyUser", "res_modifyuser" }, { "createDate", "res_createdate" }, { "modifyDate", "res_modifydate" },
			{ "openWith", "res_openwith" }, { "alias", "res_alias" }, { "domainId", "res_domain_id" },
			{ "serverPath", "res_server_path" } };

	/**
	 * With "id": the resource is being saved over; its modifyUser and modifyDate are stored, and
	 * "saveAs" is answered when no resource has that id, as it must then be saved as a new one.
	 * Without "id": a new resource is added from the keys above; its new id is answered.
	 */
	public String resourceService(Map<String, Object> params) throws Exception {
		DBAccess dba = new DBAccess();
		try {
			if (params.containsKey("id")) {
				int rows = dba.executeUpdate("update t_res set res_modifyuser=?, res_modifydate=? where res_id=?",
						Arrays.asList(params.get("modifyUser"), params.get("modifyDate"), params.get("id")));
				return rows == 0 ? "saveAs" : String.valueOf(params.get("id"));
			}
			synchronized (GroupReportResourceService.class) {
			ResultSet rs = dba.executeQuery("select coalesce(max(res_id), 0) + 1 from t_res");
			rs.next();
			int id = rs.getInt(1);
			StringBuilder columns = new StringBuilder("res_id");
			StringBuilder marks = new StringBuilder("?");
			List<Object> values = new ArrayList<Object>();
			values.add(Integer.valueOf(id));
			for (int i = 0; i < COLUMNS.length; i++) {
				columns.append(", ").append(COLUMNS[i][1]);
				marks.append(", ?");
				values.add(params.get(COLUMNS[i][0]));
			}
			dba.executeUpdate("insert into t_res (" + columns + ") values (" + marks + ")", values);
			return String.valueOf(id);
			}
		} finally {
			dba.close();
		}
	}
}
