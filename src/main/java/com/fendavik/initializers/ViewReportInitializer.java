/*
 * Runs periodic upkeep for report caches and performance monitoring, once per call to execute.
 * init must run first, because it loads the cleanup interval and cache lifetime that execute
 * compares against. Each call may trim the report-definition table in H2 and time a sample report,
 * and it empties two in-memory caches every clearCycle calls. It then writes four counter records
 * from SRPerfRecord as monitor data and resets those counters. Every fifth call it also deletes
 * monitor rows older than eight hours.
 */
package com.fendavik.initializers;

import com.fendavik.exception.FendavikException;
import com.fendavik.sysMonitorData.SysMonitorDataUtils;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.Engine;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.cache.h2.H2Utils;
import com.ixrotor.common.loadresource.SourceUtil;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.showReport.record.SRPerfRecord;
import com.ixrotor.showReport.utils.ShowReportCacheUtils;
import com.ixrotor.view.ReportConfig;
import com.ixrotor.view.ViewConfig;
import com.ixrotor.view.cache.ViewReportCacheManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewReportInitializer implements IInitializer {
	
	/**
	 * clearCycle is compared with cleanCounter, so it counts execute calls between cleanups.
	 * cacheTime is multiplied by 1000 and passed as an age in milliseconds. Both stay 0 until init
	 * runs, so every call would then clean with an age of 0.
	 */
	private int clearCycle = 0;//s
	private int cacheTime = 0;//s
	private int cleanCounter = 0;
	
	/**
	 * Static, so this count is shared by every instance of this class.
	 */
	private static int monitorCounter = 0;

	/* (non-Javadoc)
	 * @see com.fendavik.initializers.IInitializer#destory()
	 */
	@Override
	public void destory() throws FendavikException {

	}
	
	/**
	 * Execute some tasks for cache
	 */
	@Override
	public void execute() throws FendavikException {
		
		Map<String, String> map = SourceUtil.loadReportConfig();
		// The trim runs unless alwaysReloadDefine is exactly "yes". A missing key gives null,
		// which fails equals, so the trim still runs.
		boolean useReportCache = "yes".equals(map.get("alwaysReloadDefine"));
		if (!useReportCache){

			try{
				// Any failure here is swallowed, so cache and monitor work always go on.
				trimReportDefineCache();
			}catch(Throwable e){
			}			
		}
		
		//计算性能
		try {
			// A GC is requested when memoryTest returns false for the configured limit, before the
			// sample report is timed.
			if(!ShowReportCacheUtils.memoryTest(ViewConfig.getMemoryLimit())){
				//内存清理
				System.gc();	
			}
			//清理
			this.cleanCounter++;
			//计算测试报表
			try {
				// This call has its own try, so a failed sample calculation only logs its message
				// and does not block the cleanup.
				this.calcTestReport();
			} catch (Throwable e1) {
				ShowReportCacheUtils.outputLog("testReportCalcTime():" + e1.getMessage());
			}
			// Example: with clearCycle 3, the first two calls skip, the third cleans and resets
			// the counter to 0. A clearCycle of 0 or 1 cleans on every call.
			if( this.cleanCounter >= clearCycle ){
				
				this.cleanCounter = 0;
				
				ShowReportCacheUtils.outputLog("启动定期清理SR缓存，缓存清理周期："+this.clearCycle+"s 缓存过期时间 ："+this.cacheTime+"s。内存情况："+ShowReportCacheUtils.getJVMMemoryInfo());
				try {
					// Each cache is cleared in its own try, so a failure in the first does not
					// stop the second.
					ShowReportCacheUtils.removeByTime(this.cacheTime*1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					ViewReportCacheManager.removeByTime(this.cacheTime*1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				ShowReportCacheUtils.outputLog("SR缓存定期清理结束,内存情况："+ShowReportCacheUtils.getJVMMemoryInfo());
			}
			
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		
		//上报监控数据
		monitorCounter++;
		
		// This sits outside the outer try, so monitor data is still reported when the cache work
		// threw.
		try{
			reportMonitorData();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		//每执行5次清理一次旧的监控数据
		if(monitorCounter >= 5){
			try{
				// monitorCounter is reset after the catch, so a failed purge still waits another
				// five calls before it retries.
				deleteOldMonitorData();
			}catch(Exception e){
				e.printStackTrace();
			}
			monitorCounter = 0;
		}
	}
	
	/**
	 * Builds one JSON record per SRPerfRecord counter, tagged with this host's address, and hands
	 * the array to SysMonitorDataUtils as a single string.
	 */
	private void reportMonitorData() throws Exception{
		
		JSONArray monitorDataArray = new JSONArray();
		JSONObject monitorData = new JSONObject();
		String ip = getLocalIp(); 
		
		try {
			
			//1
			monitorData.put("monitorType", "SRPerfRecord");
			monitorData.put("monitorTag1", "showReportStartNum");
			monitorData.put("valueStr1", SRPerfRecord.showReportStartNum+"");
			monitorData.put("valueStr2", ip+"");
			
			// Called after the specific keys are set, so all four records carry the same key set.
			fillMonitorDefaults(monitorData);
			monitorDataArray.put(monitorData);
			
			//2
			monitorData = new JSONObject();
			monitorData.put("monitorType", "SRPerfRecord");
			monitorData.put("monitorTag1", "showReportEndNum");
			monitorData.put("valueStr1", SRPerfRecord.showReportEndNum+"");
			monitorData.put("valueStr2", ip+"");
			
			fillMonitorDefaults(monitorData);
			monitorDataArray.put(monitorData);
			
			//3
			monitorData = new JSONObject();
			monitorData.put("monitorType", "SRPerfRecord");
			monitorData.put("monitorTag1", "calcReportStartNum");
			monitorData.put("valueStr1", SRPerfRecord.calcReportStartNum+"");
			monitorData.put("valueStr2", ip+"");
			
			fillMonitorDefaults(monitorData);
			monitorDataArray.put(monitorData);
			
			//4
			monitorData = new JSONObject();
			monitorData.put("monitorType", "SRPerfRecord");
			monitorData.put("monitorTag1", "calcReportEndNum");
			monitorData.put("valueStr1", SRPerfRecord.calcReportEndNum+"");
			monitorData.put("valueStr2", ip+"");
			
			fillMonitorDefaults(monitorData);
			monitorDataArray.put(monitorData);
			
		} catch (JSONException e) {
			// A JSONException ends building early, but whatever records were already added are
			// still written.
			e.printStackTrace();
		}
		
		//写入监控数据
		SysMonitorDataUtils sysMonitorDataUtils = new SysMonitorDataUtils();
		sysMonitorDataUtils.writeMonitorData(monitorDataArray.toString());
		
		//清零
		SRPerfRecord.showReportStartNum = 0;
		SRPerfRecord.showReportEndNum = 0;
		SRPerfRecord.calcReportStartNum = 0;
		SRPerfRecord.calcReportEndNum = 0;
	}
	
	private void fillMonitorDefaults(JSONObject monitorData) throws JSONException{
		
		monitorData.put("monitorTag2","");
		monitorData.put("otherId", "");
		monitorData.put("serverId", "");
		monitorData.put("monitorTags", "");
		monitorData.put("value1", 0);
		monitorData.put("value2", 0);
	}
	
	//清理8个小时以前的监控数据
	private void deleteOldMonitorData(){
		
		DBAccess dba = null;
		
		try {
			
			dba = new DBAccess();
			
			Calendar calendar = Calendar.getInstance();
			// Calendar is lenient, so a negative hour rolls back a day. Example: at 03:15 the hour
			// becomes -5, giving 19:15 the previous day.
			calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 8);
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			String sql = "delete from T_GEZ_SYSMONITORDATA where recordTime < ?";
			Connection conn = dba.getConnectionFromDBA();
			PreparedStatement pstm = conn.prepareStatement(sql);
			
			// Formatting and reparsing drops the milliseconds, so the cutoff is a whole second.
			Timestamp ts = Timestamp.valueOf(df.format(calendar.getTime()));
			pstm.setTimestamp(1, ts);
			
			pstm.executeUpdate();
			
			if(pstm != null){
				pstm.close();
			}
			if(conn != null){
				conn.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			new FendavikException("sysMonitorData", 
					GEZLoggerManager.LOGLEVEL_ERROR, 
					"清除T_GEZ_SYSMONITORDATA时发生错误", 
					e,	
					"{}");
		}finally{
			dba.close();
		}
	}
	
	private String getLocalIp() {  
	         InetAddress addr = null;
	         try {  
	                   addr = InetAddress.getLocalHost();  
	         } catch (UnknownHostException e) {  
	                   e.printStackTrace();  
	         }  
	         byte[] ipAddr = addr.getAddress();  
	         String ipAddrStr = "";  
	         for (int i = 0; i < ipAddr.length; i++) {  
	                   if (i > 0) {  
	                            ipAddrStr += ".";  
	                   }  
	                   ipAddrStr += ipAddr[i] & 0xFF;  
	         }  
	         return ipAddrStr;  
	 }  
	 
	/**
	 * 裁剪报表定义缓存到设定的数量
	 * @throws Throwable
	 */
	private void trimReportDefineCache() throws Throwable{
		
		//读取当前数量，如果超过的配置项，则清理最久未使用的表。
		int numInDB = countReportDefineCache();
		// parseInt throws on a missing or non-numeric value, and execute swallows that.
		int reportDefineCacheNum = Integer.parseInt(ReportConfig.getConfigValue("reportDefineCacheNum"));
		if(numInDB > reportDefineCacheNum){
			
			// Example: 120 cached definitions with a limit of 100 gives 20 rows. The subquery
			// orders by lastAccessTime ascending, so the least recently accessed entries are the
			// ones picked.
			int row = numInDB - reportDefineCacheNum;
			String sql = "delete from ReportDefineCaches where filepath in (select limit 0 " + row 
					+ " filepath from ReportDefineCaches order by lastAccessTime asc)";
			H2Utils h2Utils = new H2Utils();
			Connection conn = null;
			
			try {
				conn = h2Utils.getConnection();
				h2Utils.updateSQL(sql, conn);
				
			} catch (FendavikException e) {
				e.printStackTrace();
			}finally{
				h2Utils.close(conn);
			}
		}
	}
	
	private int countReportDefineCache() throws Throwable{
		
		String sql = "select count(*) from ReportDefineCaches";
		H2Utils h2Utils = new H2Utils();
		Connection conn = null;
		try {
			conn = new H2Utils().getConnection();
			ResultSet rs = h2Utils.selectSql(sql, conn);
			if(rs.next()){
				// count(*) yields a single row. The fallback of 0, also returned on SQL or
				// Fendavik errors, makes the trim do nothing.
				return rs.getInt(1);
			}else{
				return 0;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (FendavikException e) {
			e.printStackTrace();
		}finally{
			h2Utils.close(conn);
		}
		return 0;
	}

	@Override
	public void init(ServletContext servletContext) throws ServletException {
		// Both values are read once here and stay fixed for later execute calls.
		this.clearCycle = ViewConfig.getClearSRCacheCycle();
		this.cacheTime = ViewConfig.getSRCacheTime();

	}
	
	private void calcTestReport() throws Exception{
		//计算时间
		IReport ir = ReportUtils.read(PathUtils.getAppRealPath()+"/mis2/reportcenter/res/vrdemo/report.raq");
		
		Context ctx = new Context();
		// Only engine construction and calculation are timed, not the file read. The result is
		// stored in the static reportCalcTime so other code can read it.
		long start = System.currentTimeMillis();
		Engine engine = new Engine(ir, ctx);
		ir = engine.calc();
		long end = System.currentTimeMillis();
		
		//记录性能
		ShowReportCacheUtils.reportCalcTime = end - start;
		
		ShowReportCacheUtils.outputLog("SR报表计算性能参数："+ShowReportCacheUtils.reportCalcTime+",内存情况："+ShowReportCacheUtils.getJVMMemoryInfo());
		
	}

}
