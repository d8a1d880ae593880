/*
 * Stores report template content in the H2 table ReportDefineCaches so that a template can be
 * served from the cache by resource id. initReportDefineCacheTable must run first to create the
 * seven-column table. cacheReportDefine passes the configured comma-separated ids to saveReport,
 * which looks up each resource, reads its template according to its type and batch-inserts one row
 * per resource found. readReportDefine returns the stored content as an in-memory stream and
 * stamps lastAccessTime through refreshLastAccessTime. Most errors are printed and swallowed, so
 * callers see null or an unfilled cache rather than an exception.
 */
package com.ixrotor.showReport.cache;

import com.fendavik.exception.FendavikException;
import com.runqian.mis2.sysmanage.resmanage.domain.ResInfo;
import com.runqian.mis2.sysmanage.resmanage.persistence.ResDao;
import com.runqian.mis2.util.DBAccess;
import com.runqian.mis2.util.ResUtil;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.cache.h2.H2Utils;
import com.ixrotor.cacheManager.utils.CacheDataSetUtils;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.view.ReportConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.input.SAXBuilder;
import org.json.JSONException;
import org.json.JSONObject;

//缓存报表模板
public class CacheReportDefineClass {
	//初始化报表缓存表
    public static void initReportDefineCacheTable() {
    	JSONObject rtJson = new JSONObject();
    	// Column names and types pair up by position, and the insert in saveReport uses the same
    	// order, so all three lists must change together.
    	String colsName = "res_id,res_type,res_name,filePath,reportDefine,updateTime,lastAccessTime";
    	String colsType = "Integer,Integer,varchar(255),varchar(255),binary,timestamp,timestamp";
    	try {
    		rtJson.put("tableName", "ReportDefineCaches");//表名
    		rtJson.put("colsName", colsName);//表字段
    		rtJson.put("colsType", colsType);//字段类型
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	CacheDataSetUtils cdsutils = new	CacheDataSetUtils();
    	try {
			cdsutils.createCacheByJson(rtJson);//创建报表缓存表
		} catch (FendavikException e) {
			e.printStackTrace();
		}
    	GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_INFO,"初始化报表模板缓存表成功！");
    }
    
    //缓存报表 
	public static void cacheReportDefine() {
		String resIds = ReportConfig.getConfigValue("reportDefineCacheByResIDs");//报表资源Id，多个以逗号分隔
		try {
			// Every error here is discarded, including a missing or non-numeric cache limit, so a
			// failed caching run leaves no trace.
			saveReport(resIds);
		} catch (Throwable e) {
		}
	}

	// 缓存报表方法  resIds为空时不缓存
	public static void saveReport(String resIds) throws Throwable {
		if(resIds!=null&&resIds.trim().length()>0)
		{
			List<List> params = new ArrayList<List>();//批量操作参数
			String[] resIDs = resIds.split(",");
			int reportCacheNum = Integer.parseInt(ReportConfig.getConfigValue("reportDefineCacheNum"));//缓存到数据库的最大报表数量
			// Only the first n ids are cached: for ids "5,7,9", a limit of 2 caches 5 and 7, and a
			// limit of 10 caches all three.
			reportCacheNum=reportCacheNum>resIDs.length?resIDs.length:reportCacheNum;//若待缓存资源数量少于允许最大数量，则允许数量更新为待缓存资源数量
			for (int i = 0; i < reportCacheNum; i++) {
				String resID = resIDs[i];
				List<Object> param = new ArrayList<Object>();
				ResInfo resInfo = null;
				// Each id gets its own DBAccess, closed in finally; a failed lookup leaves resInfo
				// null and the id is skipped.
				DBAccess dba = new DBAccess();
				try {
					resInfo = new ResDao().getResInfoVO(resID, dba);
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					dba.close();
				}
				if (resInfo == null)
					continue;
				int resType = resInfo.getResType();
				String resServerPath = resInfo.getResServerPath();
				String resName = resInfo.getResName();
				String resModifyDate = resInfo.getResModifyDate();
				// An empty modify date is stored as null so the timestamp column does not receive
				// an empty string.
				if ("".equals(resModifyDate)) {
					resModifyDate = null;
				}
				// Values are added in the column order of insertSql. parseInt rejects ids padded
				// with spaces such as " 7", and that exception leaves saveReport before anything
				// is inserted.
				param.add(Integer.parseInt(resID));// 资源id
				param.add(resType);// 资源类型
				param.add(resName);// 资源名称
				param.add(resServerPath);// 报表路径
				param.add(readReportDefineContent(resServerPath, resType));// 报表模板内容
				param.add(resModifyDate);// 报表修改时间
				param.add(ResUtil.getSystemTimeNow());// 系统时间
				params.add(param);// 添加到批量list中
			}
			String insertSql = "insert into ReportDefineCaches(res_id,res_type,res_name,filePath,reportDefine,updateTime,lastAccessTime) values(?,?,?,?,?,?,?)";
			H2Utils h2Utils = new H2Utils();
			Connection conn = null;
			try {
				conn = h2Utils.getConnection();
				// All rows go in one batch after the loop, on one H2 connection that is closed in
				// finally.
				h2Utils.batchInsertSql(insertSql, params, conn);
			} catch (FendavikException e) {
				e.printStackTrace();
			} finally {
				h2Utils.close(conn);
			}
		}
	
		// This line runs even when resIds is empty and nothing was cached.
		GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_INFO, "已缓存报表资源"+resIds);

	}

	// 按资源类型读取报表模板内容
	private static Object readReportDefineContent(String filePath, int resType) {
		Object result = null;
		String reportNamePath = "";
		// For these types ".raq" is swapped for ".xml" and the file is parsed into a JDOM
		// document; types 32, 64 and 10010 are kept as raw bytes, and all other types are parsed
		// by ReportUtils.read. A read failure returns null, and saveReport stores that null.
		if (resType == 12
				|| resType == 14
				|| resType == 10011) {
			filePath = filePath.replace(".raq", ".xml");
		}
		try {
			reportNamePath = PathUtils.getAppPhyPath() + "/" + filePath;
		} catch (Exception e) {
			e.printStackTrace();
		}
		IDataReader dr = null;
		InputStream is = null;
		try {
			dr = IOManagerUtils.getReader();
			is = dr.getInputStream(reportNamePath);
			if (resType == 12
					|| resType == 14
					|| resType == 10011) {
				SAXBuilder sa = new SAXBuilder();
				result = sa.build(is);
			} else if (resType == 32
					|| resType == 64
					|| resType == 10010) {
				result = InputStreamTOByte(is);
			} else {
				result = ReportUtils.read(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(is!=null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			dr.close();
		}
		return result;
	}

	/**
	 * The stream is copied in 1000-byte chunks until read returns -1, so 2500 bytes take reads of
	 * 1000, 1000 and 500; the stream is not closed here.
	 */
	public static byte[] InputStreamTOByte(InputStream in) throws IOException {

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] data = new byte[1000];
		int count = -1;
		while ((count = in.read(data, 0, 1000)) != -1)
			outStream.write(data, 0, count);
		data = null;
		return outStream.toByteArray();
	}

	// 读取缓存的报表
	public static InputStream readReportDefine(String resID) {
		// A null id returns null, and a non-numeric id makes parseInt throw, which the Exception
		// handler turns into null.
		if (resID != null) {
			H2Utils h2Utils = new H2Utils();
			String sql = "select reportDefine from ReportDefineCaches where res_id="
					+ Integer.parseInt(resID);
			Connection conn = null;
			try {
				conn = h2Utils.getConnection();
				ResultSet rs = h2Utils.selectSql(sql, conn);
				// When no row matches, null is returned and the caller must load the template some
				// other way.
				if (!rs.next())
					return null;
				try {
					// If updating the access time fails, the error is ignored and the read still
					// goes on.
					refreshLastAccessTime(resID);
				} catch (Throwable e) {
				}//更新最后访问时间
				GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_INFO,
						"读取缓存模板中报表");
				InputStream in = rs.getBinaryStream("reportDefine");
				// The content is copied into memory so the returned stream does not depend on the
				// result set once finally closes the connection.
				return in == null ? null : new ByteArrayInputStream(InputStreamTOByte(in));
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				h2Utils.close(conn);
			}
		}
		return null;
	}

	private static void refreshLastAccessTime(String resID) throws Throwable {
		// The current system time is written into the statement as a quoted literal.
		String sql = "update ReportDefineCaches set lastAccessTime='"
				+ ResUtil.getSystemTimeNow() + "' where res_id=" + resID;//更新报表资源最后访问时间
		H2Utils h2Utils = new H2Utils();
		Connection conn = null;
		try {
			conn = h2Utils.getConnection();
			h2Utils.updateSQL(sql, conn);
		} catch (FendavikException e) {
			e.printStackTrace();
		} finally {
			h2Utils.close(conn);
		}

	}
}
