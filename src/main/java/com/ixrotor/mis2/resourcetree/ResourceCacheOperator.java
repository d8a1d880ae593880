package com.ixrotor.mis2.resourcetree;

import com.runqian.mis2.util.DBAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks resources of the resource tree up by id in the table t_res.
 */
public class ResourceCacheOperator {

	/**
	 * The resource with that id, or null when the id is not a number or no such resource
	 * exists, or the table cannot be read.
	 */
	public ResourceInfo getResource(String resId) {
		Integer id;
		try {
			id = Integer.valueOf(resId.trim());
		} catch (RuntimeException e) {
			return null;
		}
		DBAccess dba = new DBAccess();
		try {
			List<Object> params = new ArrayList<Object>();
			params.add(id);
			ResultSet rs = dba.executeQuery("select res_name, res_server_path from t_res where res_id=?", params);
			if (rs.next()) {
				return new ResourceInfo(rs.getString(1), rs.getString(2));
			}
			return null;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			dba.close();
		}
	}
}
