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

	/** The keys of a new resource and their columns of t_res, in the same order. */
	private static final String[] KEYS = { "order", "fatherId", "type", "name", "description", "path", "isLeaf",
			"isEncodePath", "hasArg", "inherited", "sysStatus", "haspostil", "isAbsolute", "isMenu", "creator",
			"showLeaf", "urlTarget", "appointResId", "modifyUser", "createDate", "modifyDate", "openWith", "alias",
			"domainId", "serverPath" };
	private static final String COLUMNS = "res_order, res_fatherid, res_type, res_name, res_des, res_path, res_isleaf, "
			+ "res_isencodepath, res_hasarg, res_isinherit, sys_statu, Res_HasPostil, res_isabsolute, res_ismenu, "
			+ "res_creator, res_showleaf, res_urltarget, res_appointresid, res_modifyuser, res_createdate, "
			+ "res_modifydate, res_openwith, res_alias, res_domain_id, res_server_path";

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
			ResultSet rs = dba.executeQuery("select coalesce(max(res_id), 0) + 1 from t_res", new ArrayList<Object>());
			rs.next();
			int id = rs.getInt(1);
			List<Object> values = new ArrayList<Object>();
			values.add(Integer.valueOf(id));
			for (int i = 0; i < KEYS.length; i++) {
				values.add(params.get(KEYS[i]));
			}
			dba.executeUpdate("insert into t_res (res_id, " + COLUMNS + ") values (?"
					+ new String(new char[KEYS.length]).replace("\0", ", ?") + ")", values);
			return String.valueOf(id);
		} finally {
			dba.close();
		}
	}
}
