/*
 * Parses a JSON array of monitor records and inserts them in one JDBC batch over a connection from
 * DBAccess. Every row of one call shares a single timestamp as recordTime.
 */
package com.fendavik.sysMonitorData;

import com.runqian.mis2.util.DBAccess;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes monitor records to T_GEZ_SYSMONITORDATA.
 */
public class SysMonitorDataUtils {

	private static final String INSERT_SQL = "insert into T_GEZ_SYSMONITORDATA (recordTime, monitorType, monitorTag1, monitorTag2, "
			+ "monitorTags, valueStr1, valueStr2, value1, value2, otherId, serverId) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Inserts one row per object of the JSON array, all stamped with the current time.
	 */
	public void writeMonitorData(String monitorData) throws JSONException, SQLException {
		JSONArray records = new JSONArray(monitorData);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		try {
			ps = dba.getConnectionFromDBA().prepareStatement(INSERT_SQL);
			// An element that is not a JSON object makes getJSONObject throw before executeBatch,
			// so none of that call's rows are sent.
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.getJSONObject(i);
				ps.setTimestamp(1, now);
				ps.setString(2, record.optString("monitorType", null));
				ps.setString(3, record.optString("monitorTag1", null));
				ps.setString(4, record.optString("monitorTag2", null));
				ps.setString(5, record.optString("monitorTags", null));
				ps.setString(6, record.optString("valueStr1", null));
				ps.setString(7, record.optString("valueStr2", null));
				// A missing or non-numeric value becomes 0, not SQL NULL, unlike the text columns,
				// where optString with a null default stores NULL.
				ps.setDouble(8, record.optDouble("value1", 0));
				ps.setDouble(9, record.optDouble("value2", 0));
				ps.setString(10, record.optString("otherId", null));
				ps.setString(11, record.optString("serverId", null));
				ps.addBatch();
			}
			ps.executeBatch();
		} finally {
			// The statement is closed before the DBAccess that supplied its connection.
			if (ps != null) {
				ps.close();
			}
			dba.close();
		}
	}
}
