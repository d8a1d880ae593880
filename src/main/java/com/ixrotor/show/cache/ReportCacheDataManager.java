/*
 * Keeps the cached state of one report for one user. That state is the calculation Context built
 * from session attributes and request parameters, the row and column IndexRecodeManagers that
 * track grouped ranges, row and column state byte lists, total arrays, and a map of cached JSON
 * arrays. initContext fills the context and has to run before the report is calculated from it.
 * The add/get IndexRecode methods need their managers set through the setters first, or they throw
 * NullPointerException. clearCache stops the thread pool, installs a fresh one, drops the
 * in-memory map and deletes the files in dic whose names begin with reportDefineId + "_" + userId.
 */
package com.ixrotor.show.cache;

import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.show.data.engine.IDataEngine;
import com.ixrotor.show.domain.IndexRecode;
import com.ixrotor.show.domain.IndexRecodeManager;
import com.ixrotor.show.domain.Position;
import com.ixrotor.show.utils.ParamUtils;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.showReport.utils.ParamUtil;
import com.ixrotor.showReport.utils.ShowReportCacheUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportCacheDataManager{

	/**
	 * <p>
	 * 缓存有关联的报表数据，跟每个报表一一对应
	 */
	protected JSONObject reportConfigJSON = null;
	protected IndexRecodeManager rowIndexRecodeManager = null;
	protected IndexRecodeManager colIndexRecodeManager = null;
	/**
	 * clearCache shuts this pool down and replaces it, so tasks can still be submitted after a
	 * clear.
	 */
	protected ExecutorService threadPool = Executors.newCachedThreadPool();
	/**
	 * clearCache sets this to null, so getCacheDataMap returns null until setCacheDataMap installs
	 * a new map.
	 */
	protected Map<String, JSONArray> cacheDataMap = new ConcurrentHashMap<String, JSONArray>();
	/**
	 * Directory scanned by clearCache; it must be set before clearCache, because new File(null)
	 * throws NullPointerException.
	 */
	protected String dic;
	protected String reportId;
	protected IReport report;
	protected String userId;
	protected Document doc;
	protected String cellStateMD5;//单元格状态指纹
	protected List<Byte[]> rowState = new LinkedList<Byte[]>();
	protected List<Byte[]> colState = new LinkedList<Byte[]>();
	protected Object[][] rowTotalData = null;
	protected Object[][] colTotalData = null;
	protected Context context = null;
	protected IDataEngine dataEngine = null;
	protected String reportDefineId;
	
	/**
	 * Initialize context.初始化报表计算的运行环境
	 * 
	 * @param request
	 */
	public void initContext(HttpServletRequest request) {
		// A new Context on each call, so parameters from an earlier call are not carried over.
		context = new Context();
		context.setHttpSession(request.getSession());

		if (request != null) {
			Set<String> requsetKeys = request.getParameterMap().keySet();
			String bean = ParamUtils.getParameterFromRequest(request, "vr_bean",
					false, "");
			// The ShowReport named by vr_bean (default "") supplies attribute values that take
			// priority over the request's own values.
			ShowReport sr = ShowReportCacheUtils.getShowReport(bean);

			// Session attributes go in first, turned into strings with String.valueOf, so a null
			// attribute becomes "null". Request parameters handled later overwrite any attribute
			// with the same name.
			Enumeration eu = request.getSession().getAttributeNames();
			while (eu.hasMoreElements()) {
				String attrName = (String) eu.nextElement();
				String paramValue = String.valueOf(request.getSession()
						.getAttribute(attrName));
				// Names in IGNORED_PARAM_NAMES are skipped here and in the request loop below.
				if(IGNORED_PARAM_NAMES.contains(attrName)){
					continue;
				}
				context.setParamValue(attrName, paramValue);
			}

			for (String requestKey : requsetKeys) {
				if(IGNORED_PARAM_NAMES.contains(requestKey)){
					continue;
				}
				String paramValue = "";
				String rawValue = "";
				if (sr != null) {
					paramValue = ParamUtil.autoDecode((String) sr
							.getAttrMap().get(requestKey));
				}
				// Falls back to the request only when the ShowReport value is null, empty or the
				// literal "null".
				if ((paramValue == null) || ("".equals(paramValue))
						|| ("null".equals(paramValue))) {
					try {
						// 解码
						rawValue = ParamUtils.getParameter(request, requestKey,
								false);
						paramValue = ParamUtils.getParameter(request, requestKey,
								true);
						// A raw "null" clears the parameter: an earlier non-empty value, for
						// example from the session, is set to null, and the name is then skipped
						// either way.
						if("null".equals(rawValue) ){
							Object o = context.getParamValue(requestKey);
							if(o != null && !"".equals(o))
							context.setParamValue(requestKey, null);
							continue;
						}
						if (!"dsParams".equals(requestKey)) {
							// The decoded value is kept only when Base64-encoding it gives back
							// the raw string exactly. For example, raw "YWJj" decoded to "abc"
							// stores "abc"; a raw value that does not round-trip is stored as it
							// came.
							if (Base64Util.Base64Encode(paramValue)
									.equals(rawValue)) {
								context.setParamValue(requestKey, paramValue);
							} else {
								context.setParamValue(requestKey, rawValue);
							}
						}else{
							// dsParams is not stored under its own name; it is expanded into
							// several parameters.
							setParamsFromString(paramValue);
						}
					} catch (Exception e) {
						// On any failure during decoding, the raw request value is stored instead.
						context.setParamValue(requestKey,
								ParamUtils.getParameter(request, requestKey, false));
					}
				} else {
					context.setParamValue(requestKey, paramValue);
				}
			}
		}
	}
	
	/**
	 * Splits on ";" and then each entry at its first "=". For example, "a=1;b=x=y;c" sets a="1",
	 * b="x=y" and c="".
	 */
	private void setParamsFromString(String param){
		String[] params = param.split(";");
		for (String p : params) {
			String[] pair = p.split("=", 2);
			String name = pair[0];
			String value = pair.length > 1 ? pair[1] : "";
			context.setParamValue(name, value);
		}
	}
	/**
	 * Static and shared by every instance; it is filled once by the static block below.
	 */
	private static final List<String> IGNORED_PARAM_NAMES = new ArrayList<String>();
	static{
		IGNORED_PARAM_NAMES.add("gezTarget");
		IGNORED_PARAM_NAMES.add("action");
		IGNORED_PARAM_NAMES.add("sys_fid");
		IGNORED_PARAM_NAMES.add("fastReportDir");
		IGNORED_PARAM_NAMES.add("query");
		IGNORED_PARAM_NAMES.add("params");
	}
	
	
	public void addRowIndexRecode(int level, int begin, int length,
			int groupStyle,int statsSize) {
		// The record that covers position begin becomes the parent. When there is none, (-1,-1)
		// gives parent index -1.
		Position parentPos = rowIndexRecodeManager.getPosition(begin);
		if (parentPos == null) {
			parentPos = new Position(-1, -1);
		}
		// The new record is numbered one past the current maximum at its level: if getMaxIndex
		// returns 4, the record gets index 5.
		int start = rowIndexRecodeManager.getMaxIndex(level);
		rowIndexRecodeManager.addRecode(new IndexRecode(level, start + 1,
				length, parentPos.getIndex()), groupStyle, statsSize);
	}
	
	public void addRowIndexRecode(int level, int begin, int length,
			int groupStyle) {
		// Same as the five-argument overload with statsSize fixed at 1.
		int statsSize = 1;
		Position parentPos = rowIndexRecodeManager.getPosition(begin);
		if (parentPos == null) {
			parentPos = new Position(-1, -1);
		}
		int start = rowIndexRecodeManager.getMaxIndex(level);
		rowIndexRecodeManager.addRecode(new IndexRecode(level, start + 1,
				length, parentPos.getIndex()), groupStyle, statsSize);
	}
	
	/**
	 * 打印行记录
	 */
	public void printRowIndexRecode() {
		// Writes to standard output, not through Logger.
		System.out
				.println("-----------------------rowIndexRecode-----------------------");
		for (int i = 0; i < this.rowIndexRecodeManager.length(); i++) {
			IndexRecode ir = this.rowIndexRecodeManager.getIndexRecode(i);
			System.out.println(ir);
		}
		System.out
				.println("------------------------------------------------------------");
	}
	
	public void addColIndexRecode(int level, int begin, int length,
			int statPosition) {
		int statsSize = 1;
		Position parentPos = colIndexRecodeManager.getPosition(begin);
		if (parentPos == null) {
			parentPos = new Position(-1, -1);
		}
		int start = colIndexRecodeManager.getMaxIndex(level);
		// statPosition fills the argument slot that the row methods fill with groupStyle.
		colIndexRecodeManager.addRecode(new IndexRecode(level, start + 1,
				length, parentPos.getIndex()), statPosition, statsSize);
	}
	
	public void printColIndexRecode() {
		System.out
				.println("-----------------------colIndexRecode-----------------------");
		for (int i = 0; i < this.colIndexRecodeManager.length(); i++) {
			IndexRecode ir = this.colIndexRecodeManager.getIndexRecode(i);
			System.out.println(ir);
		}
		System.out
				.println("------------------------------------------------------------");
	}
	
	protected File[] getToDelFileArr(File dic){
		final String fileRegex = this.getFileRegex();
		File[] toDelFiles = dic.listFiles(new FileFilter(){
			public boolean accept(File file) {
				// Matches by name prefix with startsWith; no regular expression is applied.
				if(file.getName().startsWith(fileRegex)){
					return true;
				}else{
					return false;
				}
			}				
		});
		return toDelFiles;
	}
	
	public boolean clearCache() {
		// shutdownNow interrupts running tasks, and the loop below spins until every task has
		// ended before a new pool is created.
		threadPool.shutdownNow();
		Logger.debug("终止缓存文件写入线程！");
		while(!threadPool.isTerminated()){}
		Logger.debug("线程池是否销毁：" + threadPool.isTerminated());
		threadPool = Executors.newCachedThreadPool();
		if(cacheDataMap!=null){
			cacheDataMap.clear();
		}
		// The map is dropped before the directory is checked, so the memory is cleared even when
		// false is returned.
		cacheDataMap = null;
		Logger.debug("清除缓存文件:");
		File dic = new File(this.dic);
		if(dic.exists() && dic.isDirectory()){
			File[] files = getToDelFileArr(dic);
			// Stays true only if every matched file is deleted; with no matching files the result
			// is true.
			boolean rlt = true;
			for(int i=0 ; i<files.length;i++){
				boolean deleted = files[i].delete();
				rlt = rlt && deleted;
				Logger.debug(files[i].getName() + (deleted ? " 已删除！" : " 删除失败！"));
			}
			return rlt;
		}else{
			Logger.error("[" + dic + "]不存在或不是目录！");
			return false;
		}
	}
	
	public IndexRecode getRowIndexRecode(int rowno,int level){
		// Looks up the position of rowno and replaces its level with the one asked for. A missing
		// position becomes (-1,-1) at that level before the lookup.
		Position parentPos = rowIndexRecodeManager.getPosition(rowno);
		if (parentPos == null) {
			parentPos = new Position(-1, -1);
		}
		parentPos.setLevel(level);
		return rowIndexRecodeManager.getIndexRecode(parentPos);
	}
	
	public IndexRecode getColIndexRecode(int rowno,int level){
		Position parentPos = colIndexRecodeManager.getPosition(rowno);
		if (parentPos == null) {
			parentPos = new Position(-1, -1);
		}
		parentPos.setLevel(level);
		return colIndexRecodeManager.getIndexRecode(parentPos);
	}
	
	protected String getFileRegex(){
		// Prefix shared by the file names deleted in clearCache; a null id or user becomes "null"
		// in the text.
		return this.reportDefineId + "_" + this.userId;
	}
	
	//get and set methods
	
	public JSONObject getReportConfigJSON() {
		return reportConfigJSON;
	}

	public void setReportConfigJSON(JSONObject reportConfigJSON) {
		this.reportConfigJSON = reportConfigJSON;
	}

	public IndexRecodeManager getRowIndexRecodeManager() {
		return rowIndexRecodeManager;
	}

	public void setRowIndexRecodeManager(IndexRecodeManager rowIndexRecodeManager) {
		this.rowIndexRecodeManager = rowIndexRecodeManager;
	}

	public IndexRecodeManager getColIndexRecodeManager() {
		return colIndexRecodeManager;
	}

	public void setColIndexRecodeManager(IndexRecodeManager colIndexRecodeManager) {
		this.colIndexRecodeManager = colIndexRecodeManager;
	}

	public ExecutorService getThreadPool() {
		return threadPool;
	}

	public void setThreadPool(ExecutorService threadPool) {
		this.threadPool = threadPool;
	}

	public Map<String, JSONArray> getCacheDataMap() {
		return cacheDataMap;
	}

	public void setCacheDataMap(Map<String, JSONArray> cacheDataMap) {
		this.cacheDataMap = cacheDataMap;
	}

	public String getDic() {
		return dic;
	}

	public void setDic(String dic) {
		this.dic = dic;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public IReport getReport() {
		return report;
	}

	public void setReport(IReport report) {
		this.report = report;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getCellStateMD5() {
		return cellStateMD5;
	}

	public void setCellStateMD5(String cellStateMD5) {
		this.cellStateMD5 = cellStateMD5;
	}

	public List<Byte[]> getRowState() {
		return rowState;
	}

	public void setRowState(List<Byte[]> rowState) {
		this.rowState = rowState;
	}

	public List<Byte[]> getColState() {
		return colState;
	}

	public void setColState(List<Byte[]> colState) {
		this.colState = colState;
	}

	public Object[][] getRowTotalData() {
		return rowTotalData;
	}

	public void setRowTotalData(Object[][] rowTotalData) {
		this.rowTotalData = rowTotalData;
	}

	public Object[][] getColTotalData() {
		return colTotalData;
	}

	public void setColTotalData(Object[][] colTotalData) {
		this.colTotalData = colTotalData;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public IDataEngine getDataEngine() {
		return dataEngine;
	}

	public void setDataEngine(IDataEngine dataEngine) {
		this.dataEngine = dataEngine;
	}

	public String getReportDefineId() {
		return reportDefineId;
	}

	public void setReportDefineId(String reportDefineId) {
		this.reportDefineId = reportDefineId;
	}
}
