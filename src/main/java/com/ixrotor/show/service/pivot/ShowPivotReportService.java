/*
 * Serves a pivot report: it resolves a PivotReportConfig and its cache manager per request, sends
 * text commands such as seleAll, appeAll, expa, coll, size and show to an MDAProcessor keyed by
 * reportId_table_pivot, and reshapes the returned JSON into corner, header and data cells with
 * styles and links. A second path queries grouped data per row and column level through
 * IDataEngine, merges it with totals into cache files, and edits the row and column state lists
 * that unfold and fold change. Size fields set by getReportSize and the static tooLarge flag set
 * by initData steer getData and the export loops. Export, printing, drill reports, corner images
 * and charts reuse these steps.
 */
package com.ixrotor.show.service.pivot;

import com.runqian.base4.util.PwdUtils;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.runqian.report4.usermodel.IConnectionFactory;
import com.runqian.report4.view.html.LinkUrlListener;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.ReportDefine2;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.PrintSetup;
import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.cache.ReportEntry;
import com.ixrotor.mda2.processor.MDAProcessor;
import com.ixrotor.ngr.data.IDBManager;
import com.ixrotor.show.cache.pivot.PivotReportCacheDataManager;
import com.ixrotor.show.config.ShowConfig;
import com.ixrotor.show.data.structure.Param;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.show.utils.CommonUtils;
import com.ixrotor.show.utils.ParamUtils;
import com.ixrotor.showReport.record.SRPerfRecord;
import com.ixrotor.showReport.utils.ShowReportUtils;
import com.ixrotor.view.listener.LinkForSecListener;
import com.ixrotor.common.log.Logger;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.data.engine.CustomDataSetDataEngine;
import com.ixrotor.show.data.engine.DataEngineFactory;
import com.ixrotor.show.data.engine.IDataEngine;
import com.ixrotor.show.utils.ArrayUtils;
import com.ixrotor.show.utils.DrawPivotCornerUtil;
import com.ixrotor.show.utils.FileUtils;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.show.utils.MD5Utils;
import com.ixrotor.show.utils.XMLUtils;
import com.ixrotor.common.schema.SchemaDefine;
import com.ixrotor.common.schema.SchemaPool;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.show.service.fast.FastFieldFilterData;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.show.utils.RAQTo16Color;
import com.ixrotor.show.utils.UnitUtils;
import com.ixrotor.show.domain.IndexRecode;
import com.ixrotor.show.domain.Position;
import com.ixrotor.show.exporter.Exporter;
import com.ixrotor.show.domain.Pointer;
import com.ixrotor.show.utils.GraphUtils;
import com.ixrotor.utils.CustomerDataWriter;
import com.sun.image.codec.jpeg.ImageFormatException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//透视报表显示服务类
public class ShowPivotReportService extends ShowReportService {
	/**
	 * getTotalLevel writes this depth and getHeaderFormateJSON passes it on as totalLevel. It
	 * starts at 0 and keeps its last value between calls on the same instance, so a header tree
	 * whose groups never end in all-leaf children leaves the previous value in place.
	 */
	private int headerTotalLevel = 0;
	// 当前请求
	private HttpServletRequest currentRequest;

	/**
	 * @param request
	 * ShowPivotReportService的构造函数
	 */
	public ShowPivotReportService(HttpServletRequest request) {
		// The stored request is the one getDataCellHref hands to linkUrlListener.
		// getPivotReportConfig and getReportConfig overwrite it with the request they receive, so
		// it always reflects the most recent of those calls.
		this.currentRequest = request;
	}

	/**
	 * Leaves currentRequest null until getPivotReportConfig or getReportConfig runs. Until then
	 * getDataCellHref returns links without passing them through linkUrlListener.
	 */
	public ShowPivotReportService() {

	}

	/**
	 * Turns a plain href into the URL put on data cells. It is used only in getDataCellHref, and
	 * only when currentRequest is set.
	 */
	private LinkUrlListener linkUrlListener = new LinkForSecListener();
	// 行维数
	private int reportRowCount = 0;
	// 列维数
	private int shownColCount = 0;
	// 上一次的列维数
	private int reportColCount = 0;
	/**
	 * Resolves the config from the request, takes the report id from resID, and delegates to the
	 * two-argument overload. That overload also updates the size fields that getData compares
	 * against.
	 */
	public String getReportSize(HttpServletRequest request, HttpServletResponse response)
			throws JSONException {
		PivotReportConfig rc = this.getPivotReportConfig(request);
		String reportId = ParamUtils.getParameter(request, "resID", true);
        // When resID is null or empty, the id held by the config's cache manager is used instead,
        // so the processor key stays the same as the one initData used.
        if(reportId==null || "".equals(reportId)){
           PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) rc.getCacheDataManager();
           reportId= cacheDataManager.getReportId();
        }
		// The returned text is either {"tooLarge": true} or the two counts as strings under
		// reportRowCount and reportColCount.
		return this.getReportSize(rc,reportId);
	}
	/**
	 * @param rc
	 * @param reportId 
	 * @return String
	 * @throws JSONException
	 * 得到报表信息
	 */
	public String getReportSize(PivotReportConfig rc,String reportId) throws JSONException {
		
		// While the static flag is set, no connection is opened and the three size fields keep
		// whatever values an earlier call left in them.
		if(tooLarge){
			JSONObject rlt = new JSONObject();
			rlt.put("tooLarge", tooLarge);
			return rlt.toString();
		}else{
			// Each call opens its own connection and closes it after the size query. The processor
			// call is tied to the report through uniqueTip; for resID 12 and table sales that key
			// is "12_sales_pivot".
			Connection connection = this.openConnection(rc);
			String uniqueTip =reportId + "_" + rc.getTableName()+"_"+"pivot";
			MDAProcessor mdps = MDAProcessor.InitProcessor();
			// The size command's reply must carry RowDimNum and ColDimNum. getString throws
			// JSONException when either is absent, and parseInt below throws NumberFormatException
			// on non-numeric text.
			JSONObject jo = mdps.process("size", connection, uniqueTip);
			this.closeConnection(connection);
			String rowCount = jo.getString("RowDimNum");
			String colCount = jo.getString("ColDimNum");
			JSONObject size = new JSONObject();
			size.put("reportRowCount", rowCount);
			size.put("reportColCount", colCount);	
			// reportRowCount and the two column fields are reset to the full report size here.
			// getData narrows shownColCount to the requested window in some branches, while
			// reportColCount keeps the full column count used by its range tests.
			reportRowCount=Integer.parseInt(rowCount);
			shownColCount=Integer.parseInt(colCount);
			reportColCount=shownColCount;			
			return size.toString();
		}
	}

	/**
	 * @param rc
	 * @return 
	 * 打开数据库连接
	 */
	private Connection openConnection(PivotReportConfig rc) {
		// ctx0 is a fresh Context that is local to this call, and the connection factory is read
		// from it below. The process-wide initial Context from Context.getInitCtx is also updated
		// with the same configuration and factory under dsName.
		Context ctx0 = new Context();
		HttpServletRequest request=null;
		String dsName = rc.getMainDataSourceName();
		// A null or empty main data source name falls back to the name "demo".
		if(dsName==null||"".equals(dsName)){
			dsName = "demo";
		}
		
		Context ctx = Context.getInitCtx();
		IDBManager idb;
		try {
			// The first element of the manager array is used as the database manager. It is
			// released right after the data source lookup and before the DataSource object is
			// configured.
			idb = (IDBManager)ShowReportUtils.initManagerInstance()[0];
			DataSource ds1 = idb.getDataSource(dsName);
			idb.release();
			// When the lookup returns null, nothing is registered in ctx0 here, and the null check
			// on the factory below then throws IllegalStateException naming dsName.
			if(ds1!=null){
				ds1.setPassword(PwdUtils.encrypt(ds1.getPassword()));
				// The DataSourceConfig copies the DB type, the client and DB charsets and the two
				// translation flags from the data source, so both contexts describe dsName the
				// same way.
				DataSourceConfig dasc1 = new DataSourceConfig();
				dasc1.setDBType(ds1.getDBType());
				dasc1.setClientCharset(ds1.getClientCharset());
				dasc1.setDBCharset(ds1.getDBCharset());
				dasc1.setNeedTranContent(ds1.getNeedTranContent());
				dasc1.setNeedTranSentence(ds1.getNeedTranSentence());
				// The DataSource object itself is registered as the IConnectionFactory, in both
				// the shared context and ctx0.
				ctx.setDataSourceConfig(dsName, dasc1);
				ctx.setConnectionFactory(dsName, ds1);
				Context.setInitCtx(ctx);
				//设置请求级别配置
				ctx0.setDataSourceConfig(dsName, dasc1);
				ctx0.setConnectionFactory(dsName, ds1);
			}
			
		} catch (Throwable e1) {
			e1.printStackTrace();
			// Throwable is caught, so Errors from the manager lookup or registration are rethrown
			// as IllegalStateException too, with the original as the cause.
			throw new IllegalStateException("Data source initialization failed: " + dsName, e1);
		}
		// The factory comes from the per-call context, so only a data source registered by the
		// block above is used here.
		IConnectionFactory connectionFactory = ctx0.getConnectionFactory(dsName);
		if (connectionFactory == null) {
			throw new IllegalStateException("Data source not available: " + dsName);
		}
		Connection connection = null;
		
		// Failure to open is rethrown as IllegalStateException. On success the caller owns the
		// connection and must hand it to closeConnection.
		try {
			connection = connectionFactory.getConnection();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Cannot open connection: " + dsName, e);
		}		
		return connection;
	}

	/**
	 * An SQLException on close is printed and not rethrown, so callers continue normally after a
	 * failed close.
	 */
	private void closeConnection(Connection connection) {
		try {
			connection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the sele command. Its fields are the stats, the first row-dimension entry, the first
	 * column-dimension entry, the table, and six numbers. With statMap {amount: sum} and table
	 * sales, it reads "sele;sum(amount);<row>;<col>;sales;0,0,10,10,2,2;".
	 */
	public String getSelectCommand(PivotReportConfig rc) {
		int MOREDEGREEORDER = 2;
		// 设置表名
		String tableName = rc.getTableName();
		// 汇总语句
		String statics = "";
		// Each stat is written as aggregation(field) and joined with commas in the map's iteration
		// order; {amount: sum, qty: count} gives "sum(amount),count(qty)" or the reverse.
		Map<String, String> statMap = rc.getStatMap();
        for (String key : statMap.keySet()) {
			statics = statics + statMap.get(key) + "(" + key + "),";// eg:sum(amount)
		}
		// This drops the trailing comma. An empty statMap leaves an empty string, and substring(0,
		// -1) then throws StringIndexOutOfBoundsException.
		statics = statics.substring(0, statics.length() - 1);
		// 行维
		String rowDims = rc.getRowDims().get(0);// 维度按逗号分隔
		// 列维
		String colDims = rc.getColDims().get(0);// 维度按逗号分隔
		// 过滤条件
		String condition = "";
		// Splitting the joined text on commas counts the stat expressions, so exactly one stat
		// gives 2 and two or more give 1.
		int isShowDegreeValueCell = statics.split(",").length == 1 ? 2 : 1;
		// The trailing empty string leaves the command ending in a semicolon. The four numbers
		// 0,0,10,10 and the constant 2 are fixed in this command.
		String SeleCommand = "sele;" + statics + ";" + rowDims + ";" + colDims + ";" + tableName + ";"
				+ 0 + "," + 0 + "," + 10 + "," + 10 + "," + MOREDEGREEORDER + "," + isShowDegreeValueCell + ";"
				+ "";
		return SeleCommand;
	}
	// 报表单元格数超过上限时为true
	private static boolean tooLarge=false;
	/** 初始化数据
	 * 单元格数未超过上限时执行seleAll和appeAll命令，否则标记报表过大
	 * 
	 * @param cacheDataManager
	 * @param reportId
	 * @throws Exception
	 */
	public void initData(PivotReportCacheDataManager cacheDataManager,String reportId) throws Exception {

		// The start counter is bumped before any check. Both the early return and the normal end
		// bump the end counter, so the two stay paired unless an exception escapes from the
		// command processing.
		SRPerfRecord.calcReportStartNum++;
		PivotReportConfig config = (PivotReportConfig)cacheDataManager.getReportConfig();
		// The maximum row and column counts come from the config, not from the data, so the
		// cell-limit test below runs before any query.
		int maxRowCount = config.getMaxRowCount();	
		int maxColCount = config.getMaxColCount();
		// 最大行列数为0时不计算
		if(maxRowCount*maxColCount==0){
			SRPerfRecord.calcReportEndNum++;
			return;
		}
		// maxCellCount is read from ShowConfig as text, and Long.parseLong throws
		// NumberFormatException if it is missing or non-numeric. The cast makes the product a
		// long, so 50000 × 50000 gives 2,500,000,000 without int overflow.
		long m= Long.parseLong(ShowConfig.getConfigValue("maxCellCount"));
		// Only a product strictly below the limit computes data; a product equal to the limit
		// counts as too large.
		if (new Long((long) maxRowCount*maxColCount)<m) {
		   if(reportId==null||"".equals(reportId)){
			   
			   reportId=cacheDataManager.getReportId();
		   }
			// The flag is cleared before the processor commands run, so a report that fits resets
			// a flag that an earlier larger report left set.
			tooLarge=false;
			processSeleAllAndAppeAllCommands(cacheDataManager,reportId);
       
		} else {
			// When the report is too large, no processor command is sent, and getReportSize and
			// getData return only the tooLarge reply from now on.
			tooLarge=true;
		}
		SRPerfRecord.calcReportEndNum++;
    
		
	}
	
	// 分别执行sele和appe命令
	private void processSeleAndAppeCommands(PivotReportCacheDataManager cacheDataManager,HttpServletRequest req) throws Exception{
		PivotReportConfig rc = cacheDataManager.getReportConfig();
		Connection connection = this.openConnection(rc);
		String reportId = ParamUtils.getParameter(req, "resID", true);
		String uniqueTip = reportId + "_" + rc.getTableName()+"_"+"pivot";
		MDAProcessor mdps = MDAProcessor.InitProcessor();
		String seleCommand = this.getSelectCommand(rc);
		Map<String, Object> reportConfigParams = buildProcessorParams(rc);
		mdps.process(seleCommand, connection, uniqueTip,reportConfigParams);
	
		String[] appeCommand = getAppeCommand(rc);

		for(String com:appeCommand){
			if(!"".equals(com))
				mdps.process(com, connection, uniqueTip,reportConfigParams);
		}
		this.closeConnection(connection);
	
	}
	
	// 组装传给多维分析处理器的报表参数
	private Map<String,Object> buildProcessorParams(PivotReportConfig reportConfig) {
		// Gathers every query-related setting of the config into one map that is sent with each
		// processor command. dims lists the row dimensions followed by the column dimensions, and
		// orders maps each dimension to its order field.
		Map<String,Object> params = new HashMap<String,Object>();
		Map<String,String> orders = new HashMap<String, String>();
		List<String> colDims = reportConfig.getColDims();
		List<String> rowDims = reportConfig.getRowDims();
		Map<String,String> orderMap = reportConfig.getOrderMap();
		// A dimension with no orderMap entry is mapped to null. A column dimension with the same
		// name as a row dimension overwrites the row's entry, with the same value.
		for(int i=0;i<reportConfig.getRowDims().size();i++){
			String dim = reportConfig.getRowDims().get(i);
			orders.put(dim, orderMap.get(dim));
		}
		for(int i=0;i<reportConfig.getColDims().size();i++){
			String dim = reportConfig.getColDims().get(i);
			orders.put(dim, orderMap.get(dim));
		}
		
		// The row list is copied into dims before the column list, so for rowDims [region] and
		// colDims [year] the result is [region, year].
		List<String> dims = new ArrayList<String>();
		dims.addAll(rowDims);
		dims.addAll(colDims);
		
		Map<String,Object> paramMap = new HashMap<String, Object>();
		ArrayList<Param> paramList = reportConfig.getParams();
		List<Object> sqlParamList = new ArrayList<Object>();
		// A later Param with a repeated name overwrites the earlier one in paramMap, while
		// sqlParamList keeps every value in list order, so the two can differ in size.
		for(Param param:paramList){			
			String key = param.getName();
			Object value = param.getValue();
			paramMap.put(key, value);
			sqlParamList.add(value);
		}
        // The values stored are the config's own lists and maps, so the map reflects the config's
        // state when the command runs.
        params.put("colDimStats", reportConfig.getColDimStats());
        params.put("rowDimStats", reportConfig.getRowDimStats());
        params.put("rowDims", rowDims);
        params.put("colDims", colDims);
        params.put("dims", dims);
        params.put("dbType", reportConfig.getDbType());
        params.put("begin", reportConfig.getBegin());
        params.put("length", reportConfig.getLength());
        params.put("conditions", reportConfig.getConditions());
        params.put("groups", reportConfig.getGroups());
        params.put("selects", reportConfig.getSelects());
        params.put("fieldAliasMap", reportConfig.getFieldAliasMap());
        params.put("orders", orders);
        params.put("params", paramMap);
        params.put("sqlParams", sqlParamList);
        params.put("sql", reportConfig.getSql());
        return params;
	}


	// 执行seleAll和appeAll命令
	private void processSeleAllAndAppeAllCommands(PivotReportCacheDataManager cacheDataManager,String reportId) throws Exception{
		// Sends seleAll and then appeAll on one connection, under the same uniqueTip and parameter
		// map. The connection is closed only after both commands.
		PivotReportConfig rc = cacheDataManager.getReportConfig();
		Connection connection = this.openConnection(rc);
		if (reportId == null || "".equals(reportId)) {
			reportId = cacheDataManager.getReportId();
		}
		String uniqueTip = reportId + "_" + rc.getTableName()+"_"+"pivot";
		MDAProcessor mdps = MDAProcessor.InitProcessor();
		String seleAllCommand = this.getSelectAllCommand(rc);
		Map<String, Object> reportConfigParams = buildProcessorParams(rc);
		// seleAll goes first; appeAll is sent afterwards under the same key.
		mdps.process(seleAllCommand, connection, uniqueTip,reportConfigParams);
		
		// appeAll is a single command built from the subtotal and total switches and their
		// positions.
		String appeAllCommand = getAppeAllCommand(rc);		
		mdps.process(appeAllCommand, connection, uniqueTip,reportConfigParams);
		this.closeConnection(connection);

	
	}
	
	
	/**
	 * Expands one header member by one dimension. The page's level is zero-based and is
	 * incremented below, so level 0 with rowDims [category, region] names category as the current
	 * dimension and region as the next.
	 */
	public String processExpaCommand(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		PivotReportConfig rc = this.getPivotReportConfig(request);
		// parseInt throws NumberFormatException when level is missing or non-numeric. rowOrCol
		// comes from the clz parameter.
		int level = Integer.parseInt(request.getParameter("level"));
		level++;
		String rowOrCol = request.getParameter("clz");
		String dimValue = request.getParameter("dimValue");
		// After the increment, getDimNameAtLevel reads index level - 1, the clicked member's own
		// dimension.
		String dimNameValues = getDimNameAtLevel(rc,level,rowOrCol);
		String nextDimName = getNextDimName(rc,level,rowOrCol);
		// 已是最末层维度时不发送展开命令
		if("".equals(nextDimName))return "";
		// This point is reached only when a deeper dimension exists. The connection is opened
		// after that check, so the early return needs no cleanup.
		PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) rc.getCacheDataManager();
		Connection connection = this.openConnection(rc);
		// dimValue is inserted as sent by the page. The command's fields are the current
		// dimension, the value and the next dimension.
		String expaCommand = "expa;"+dimNameValues+";"+dimValue+";"+nextDimName;//expa;品类;'';所属地区
		
		String reportId = ParamUtils.getParameter(request, "resID", true);
		if (reportId == null || "".equals(reportId)) {
			reportId = cacheDataManager.getReportId();
		}
		String uniqueTip = reportId + "_" + rc.getTableName()+"_"+"pivot";
		MDAProcessor mdps = MDAProcessor.InitProcessor();
		Map<String, Object> reportConfigParams = buildProcessorParams(rc);
		mdps.process(expaCommand, connection, uniqueTip,reportConfigParams);
		this.closeConnection(connection);

			// The reply is {"statu":"success"} here, while processCollCommand answers with the
			// number 200 under the same key.
			JSONObject rlt = new JSONObject();
			rlt.put("statu", "success");
			return rlt.toString();
	}
	
	// 生成展开后小计行或列的appe命令
	private String getSubtotalAppeCommand(PivotReportConfig rc,
			String rowOrCol, String dimValues, String nextDimName) {
		boolean rowStat = rc.isShowRowStat();
		boolean colStat = rc.isShowColStat();
		String[] dimValueArray = dimValues.split(",");
		String dimValue = dimValueArray[dimValueArray.length-1];
		StringBuffer appeCommands =new StringBuffer();
		String statPosition ="";
		String statics="";
		// 设置统计字段和汇总方式
		Map<String, String> statMap = rc.getStatMap();
        for (String key : statMap.keySet()) {
			statics = statics+statMap.get(key) + "(" + key + "),";// eg:sum(amount)
		}	
		statics = statics.substring(0, statics.length() - 1);

		if("rowHeader".equals(rowOrCol) && rowStat){
			//行小计位置
			if("top".equals(rc.getRowStatPosition())){
				statPosition = "begin";
			}else {
				statPosition = "end";
			}
		}else if("colHeader".equals(rowOrCol) && colStat){
			//列小计位置
			if("left".equals(rc.getColStatPosition())){
				statPosition = "begin";
			}else{
				statPosition = "end";
			}
		}else{
			return "";  
		}

		appeCommands.append("appe;").append(nextDimName+";").append(statPosition+";").append(statics+";").append(dimValue+"合计");
		return appeCommands.toString();
	}

	/**
	 * Mirrors processExpaCommand without the next-dimension lookup, so the last dimension can also
	 * be collapsed. With rowDims [category, region], level 0 and value A, the command is
	 * "coll;category;A".
	 */
	public String processCollCommand(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		PivotReportConfig rc = this.getPivotReportConfig(request);
		int level = Integer.parseInt(request.getParameter("level"));
		level++;
		String rowOrCol = request.getParameter("clz");
		String dimValue = request.getParameter("dimValue");
		String dimNameValues = getDimNameAtLevel(rc,level,rowOrCol);
		
		PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) rc.getCacheDataManager();
		Connection connection = this.openConnection(rc);
		// Despite the variable's name, the text starts with coll.
		String expaCommand = "coll;"+dimNameValues+";"+dimValue;
		
		String reportId = ParamUtils.getParameter(request, "resID", true);
		if (reportId == null || "".equals(reportId)) {
			reportId = cacheDataManager.getReportId();
		}
		String uniqueTip = reportId + "_" + rc.getTableName()+"_"+"pivot";
		MDAProcessor mdps = MDAProcessor.InitProcessor();
		Map<String, Object> reportConfigParams = buildProcessorParams(rc);
		mdps.process(expaCommand, connection, uniqueTip,reportConfigParams);
		this.closeConnection(connection);
		
		// The reply carries statu 200 whether or not the processor changed anything.
		JSONObject rlt = new JSONObject();
		rlt.put("statu", 200);
		return rlt.toString();
	}

	// 取当前层次的维度名
    private String getDimNameAtLevel(PivotReportConfig rc,int level,String rowOrCol) {
        // level is one-based here, so level 0 or a level above the dimension count throws
        // IndexOutOfBoundsException. Any rowOrCol other than rowHeader, ignoring case, reads the
        // column dimensions.
        StringBuffer dimNameBuffer = new StringBuffer();
        if (rowOrCol.equalsIgnoreCase("rowHeader")) {
			List<String> rowDims = rc.getRowDims();         
			dimNameBuffer.append(rowDims.get(level-1));
        }else{
			List<String> colDims = rc.getColDims();
			dimNameBuffer.append(colDims.get(level-1));
        }
        return dimNameBuffer.toString();
    }
    // 取下一层次的维度名，没有时返回空串
    private String getNextDimName(PivotReportConfig rc,int level,String rowOrCol) {
        // level also serves as the zero-based index of the next dimension. With three row
        // dimensions, level 3 or more returns "", which processExpaCommand treats as the deepest
        // layer.
        if (rowOrCol.equalsIgnoreCase("rowHeader")) {
			List<String> rowDims = rc.getRowDims();         
			if(level>=rowDims.size())return "";
			return rowDims.get(level);
        }else{
			List<String> colDims = rc.getColDims();
			if(level>=colDims.size())return "";
			return colDims.get(level);
        }       
    }

	/**
	 * Produces two appe commands: one for the first row dimension and one for the first column
	 * dimension. Each places a total at end, labelled with the dimension name followed by 总计.
	 */
	public String[] getAppeCommand(PivotReportConfig rc) {
		StringBuffer commands=new StringBuffer() ;
		//设置统计字段和汇总方式
		String statics = "";
		Map<String, String> statMap = rc.getStatMap();
        for (String key : statMap.keySet()) {
			statics = statics + statMap.get(key) + "(" + key + "),";// eg:sum(amount)
		}	
		// As in getSelectCommand, an empty statMap throws here.
		statics = statics.substring(0, statics.length() - 1);
		
		
		// The two commands are joined with & and split again below. This yields a two-element
		// array when no dimension or stat text contains &.
		commands.append("appe;").append(rc.getRowDims().get(0)+";").append("end;").append(statics+";").append(rc.getRowDims().get(0)+"总计").append("&");
		commands.append("appe;").append(rc.getColDims().get(0)+";").append("end;").append(statics+";").append(rc.getColDims().get(0)+"总计");
		// For rowDims [region] and colDims [year] with sum(amount), the result is
		// ["appe;region;end;sum(amount);region总计", "appe;year;end;sum(amount);year总计"].
		return commands.toString().split("&");
	}
	/**
	 * Builds the single appeAll command. The second field flags which subtotals and totals to
	 * show, the third lists the four positions, and then come the stats and a quoted empty value.
	 */
	public String getAppeAllCommand(PivotReportConfig rc) {		
		StringBuffer commands=new StringBuffer() ;
		//设置统计字段和汇总方式
		String statics = "";
		Map<String, String> statMap = rc.getStatMap();
        for (String key : statMap.keySet()) {
			statics = statics + statMap.get(key) + "(" + key + "),";// eg:sum(amount)
		}	
		statics = statics.substring(0, statics.length() - 1);
		//汇总小计信息
		boolean rowCount = rc.isShowRowStat();
		// Row subtotal, column subtotal, row total and column total switches are read in that
		// order and encoded below.
		boolean colCount = rc.isShowColStat();
		boolean rowTotal = rc.isShowRowTotal();
		boolean colTotal = rc.isShowColTotal();
		StringBuffer rowOrCol = new StringBuffer();
		// Flags are appended in the fixed order R, C, rt, ct. With row and column subtotals and
		// only the row total on, the field is "RCrt"; with all four off it is empty.
		if(rowCount)rowOrCol.append("R");
		if(colCount)rowOrCol.append("C");
		if(rowTotal)rowOrCol.append("rt");
		if(colTotal)rowOrCol.append("ct");
		// The positions are joined in the order row subtotal, column subtotal, row total, column
		// total, so a null position appears as the text null.
		String statPosition=rc.getRowStatPosition()+","+rc.getColStatPosition()+","+rc.getRowTotalPosition()+","+rc.getColTotalPosition();
		// For flags RCrt, positions bottom,right,bottom,right and stat sum(amount), the command is
		// "appeAll;RCrt;bottom,right,bottom,right;sum(amount);'';".
		commands.append("appeAll;").append(rowOrCol.toString()+";").append(statPosition+";").append(statics+";").append("'';");
		return commands.toString();
	}

	/**
	 * Like getSelectCommand, but lists every row and column dimension, each group followed by |
	 * and the order fields of those dimensions in the same order.
	 */
	public String getSelectAllCommand(PivotReportConfig rc) {
		int MOREDEGREEORDER=2;
		//设置表名
		String tableName = rc.getTableName();
		//设置统计字段和汇总方式
		String statics = "";
		Map<String, String> statMap = rc.getStatMap();
        for (String key : statMap.keySet()) {
			statics = statics + statMap.get(key) + "(" + key + "),";// eg:sum(amount)
		}	
		statics = statics.substring(0, statics.length() - 1);
		//设置排序字段值，排序字段在获取纬度数据的时候使用
		Map<String, String> orderMap = rc.getOrderMap();
		//设置行纬信息
		StringBuffer rowBuffer=new StringBuffer();
		// With rowDims [region, city] and orders {region: r_no, city: c_no}, the row part becomes
		// "region,city|r_no,c_no". A dimension without an order entry contributes the text null.
		List<String> rowDimList = rc.getRowDims();
		for(int index=0;index<rowDimList.size();index++){
			rowBuffer.append(rowDimList.get(index)).append(",");
		}
		// deleteCharAt removes the trailing comma. An empty rowDims list leaves nothing to delete,
		// and index -1 then throws StringIndexOutOfBoundsException.
		rowBuffer.deleteCharAt(rowBuffer.length()-1);		
		rowBuffer.append("|");
		for(int index=0;index<rowDimList.size();index++){
			// Order fields are written in dimension order, so position k after | belongs to
			// dimension k before it.
			rowBuffer.append(orderMap.get(rowDimList.get(index))).append(",");
		}
		rowBuffer.deleteCharAt(rowBuffer.length()-1);
		String rowDims = rowBuffer.toString();//维度名以逗号分隔，“|”后为各维度的排序字段
		
		//设置列纬信息
		StringBuffer colBuffer=new StringBuffer();
		// The column part follows the same layout, for example "year,month|y_no,m_no".
		List<String> colDimList = rc.getColDims();
		for(int index=0;index<colDimList.size();index++){
			colBuffer.append(colDimList.get(index)).append(",");
		}
		colBuffer.deleteCharAt(colBuffer.length()-1);  
		colBuffer.append("|");
		for(int index=0;index<colDimList.size();index++){
			colBuffer.append(orderMap.get(colDimList.get(index))).append(",");
		}
		colBuffer.deleteCharAt(colBuffer.length()-1);
		String colDims = colBuffer.toString();
		
		//过滤条件
		String condition="";
		
		
		// This is the same one-stat flag as in getSelectCommand, and it ends the fixed tail
		// 0,0,10,10,2 in the command below.
		int isShowDegreeValueCell = statics.split(",").length==1?2:1;
		String SeleAllCommand="seleAll;"+statics+";"+rowDims+";"+colDims+";"+tableName+";"+0+","+0+","+10+","+10+","+MOREDEGREEORDER+","+isShowDegreeValueCell+";"+"";
		return SeleAllCommand;
	}


	/**
	 * Returns the registered config when the request yields a reportDefineId. Otherwise it loads
	 * the report XML, builds and registers a new config, and stores the generated id in the
	 * request attribute reportDefineId. Either way a missing cache manager is created and
	 * attached.
	 */
	public PivotReportConfig getPivotReportConfig(HttpServletRequest request){
		// Stored so that getDataCellHref can later pass this request to linkUrlListener.
		this.currentRequest = request;
		String reportDefineId = this.getReportDefineId(request);
		String userId = (String) request.getSession().getAttribute("userId");
		String cacheFileDir = CommonUtils.getAbsolutePath(request, ParamUtils.getParameter(request, "cacheFileDir", true));
		PivotReportConfig prConfig = null;
		// A registered id returns the shared config object from ReportConfigManager, so every
		// request for that id sees the same cache manager.
		if (reportDefineId != null) {
			// 说明报表已经在ReportConfigManager中注册
			prConfig = (PivotReportConfig) ReportConfigManager.getInstance().getReportConfig(reportDefineId);
		} else{
            Document doc=this.loadReportDocument(request);
            Map<String, Object> customMap=new HashMap<String, Object>();
            customMap.put("request",request);
            // When no document can be loaded, null is returned before anything is registered;
            // clearCache checks for this null.
            if(doc==null)return null;
            prConfig=new PivotReportConfig(doc,customMap);
			// The new config is cached under the id that ReportConfigManager returns, and that id
			// is what the cache manager below is created with.
			reportDefineId = ReportConfigManager.getInstance().cacheReportConfig((PivotReportConfig) prConfig);
			request.setAttribute("reportDefineId", reportDefineId);
		}
		// The cache manager is created lazily and kept on the config, so later requests for the
		// same id share it until clearCache sets it back to null.
		if(prConfig.getCacheDataManager()==null){
			prConfig.getDocument();
			Map<String, Object> customMap=new HashMap<String, Object>();
			customMap.put("request",request);
			// The manager receives reportDefineId both as its id and as its third argument, along
			// with the absolute cache directory, the session's userId and the request inside
			// customMap.
			PivotReportCacheDataManager cacheDataManager = new PivotReportCacheDataManager(reportDefineId,cacheFileDir, reportDefineId,userId,customMap);
			prConfig.setCacheDataManager(cacheDataManager);
		}
		return prConfig;

	}

	/**
	 * Entry point for the first display. It may clear the cache, reloads the XML, and on the first
	 * call per cache manager builds the config JSON, draws the corner image and runs initData.
	 * Later calls reuse the cached JSON and only refresh reportDefineId in it.
	 */
	public String getReportConfig(HttpServletRequest request, HttpServletResponse response) throws JSONException, Exception, NumberFormatException, ImageFormatException, IOException {
		this.currentRequest = request;
		String clearCache = request.getParameter("clearCache");
		// Only the text true, after trimming, clears the cache; TRUE or any other value does not.
		if (clearCache != null && "true".equals(clearCache.trim())) {
			this.clearCache(request, response);
		}

		// reloadReportConfig may itself call clearCache when the XML's MD5 changed, which detaches
		// the cache manager. The getPivotReportConfig call below then creates a new one.
		this.reloadReportConfig(request, response);

		// 读参数
		PivotReportConfig config = this.getPivotReportConfig(request);

		// getPivotReportConfig has just attached a manager if none existed, so this cast target is
		// present unless the config itself was null.
		PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) config.getCacheDataManager();

		JSONObject jo = cacheDataManager.getReportConfigJSON();
		String reportId = ParamUtils.getParameter(request, "resID", true);
		// A null JSON means this manager has not been initialised. The css object must be put into
		// jo before cacheCorner reads it back with getJSONObject.
		if (jo == null) {
			PivotReportConfig rc = cacheDataManager.getReportConfig();
			jo = new JSONObject();
			jo.put("title", rc.getTitle());
			jo.put("foot", rc.getFoot());
			jo.put("css", this.getReportCss(request));
			jo.put("colWidth", rc.getColWidth());
			jo.put("rowHeight", rc.getRowHeight());
			jo.put("rowDims", rc.getRowDims());
			jo.put("colDims", rc.getColDims());
			jo.put("statCount", rc.getStatMap().size());// 统计字段显示的列数
			jo.put("fieldStyles", CommonUtils.getFiledStyles(rc.getFieldStyles()));// 字段样式
			List<String> l = new ArrayList<String>(rc.getStatMap().keySet());
			jo.put("statFields", l);
			jo.put("statsPosition", rc.getStatsPosition());// 统计字段显示位置，true为底部，false为右下角或者指标多于1个时的列维位置
			// cacheCorner draws the corner image and sets the config's corner URL, which
			// createCornerData later copies into every corner cell.
			this.cacheCorner(request, jo.getJSONObject("css"));
			// initData runs the processor commands for reportId, or for the manager's id when
			// resID is empty, or it sets the tooLarge flag instead.
			this.initData(cacheDataManager, reportId);

			// The JSON is stored only after initData returns, so an exception there leaves it
			// unset and the next call builds it again.
			cacheDataManager.setReportConfigJSON(jo);
		}
		jo.put("reportDefineId", cacheDataManager.getReportDefineId()); // the page sends it back in later requests

		Logger.debug(jo.toString());
		return jo.toString();
	}

	/**
	 * Unlike getReportConfig, this always rebuilds the JSON. It draws the corner through the
	 * cache-manager overload, runs initData, and then replaces the cached JSON. statsPosition is
	 * not included in this version.
	 */
	public String getReportConfigJSON(HttpServletRequest request, PivotReportCacheDataManager cacheDataManager) throws JSONException, Exception, NumberFormatException,
	ImageFormatException, IOException {
		String reportId = ParamUtils.getParameter(request, "resID", true);

		JSONObject jo = cacheDataManager.getReportConfigJSON();
		PivotReportConfig rc = cacheDataManager.getReportConfig();
		jo = new JSONObject();
		jo.put("title", rc.getTitle());
		jo.put("foot", rc.getFoot());
		jo.put("css", this.getReportCss(request));
		jo.put("colWidth", rc.getColWidth());
		jo.put("rowHeight", rc.getRowHeight());
		jo.put("rowDims", rc.getRowDims());
		jo.put("colDims", rc.getColDims());
		jo.put("statCount", rc.getStatMap().size());// 统计字段显示的列数
		jo.put("fieldStyles", CommonUtils.getFiledStyles(rc.getFieldStyles()));// 字段样式
		List<String> l = new ArrayList<String>(rc.getStatMap().keySet());
		jo.put("statFields", l);
		// This overload resolves the image directory under the application path instead of through
		// CommonUtils.getAbsolutePath.
		this.cacheCorner(request, cacheDataManager, jo.getJSONObject("css"));
		this.initData(cacheDataManager, reportId);

		cacheDataManager.setReportConfigJSON(jo);
		return jo.toString();
	}

	/**
	 * Variant without a request. css is read from styleFilePath, fieldStatStyles is added, and the
	 * corner image is written under the application path joined with cahcheDirFile, with an empty
	 * context path in its URL.
	 */
	public String getReportConfigJSON(String resID, String userId, String cahcheDirFile, String styleFilePath, PivotReportCacheDataManager cacheDataManager) throws JSONException,
	Exception, NumberFormatException, ImageFormatException, IOException {

		JSONObject jo = cacheDataManager.getReportConfigJSON();
		PivotReportConfig rc = cacheDataManager.getReportConfig();
		jo = new JSONObject();
		jo.put("title", rc.getTitle());
		jo.put("foot", rc.getFoot());
		// The style file is styleFilePath plus the config's style name plus .xml, with a slash
		// inserted when the path lacks one.
		jo.put("css", this.getReportCss(cacheDataManager.getReportConfig(), styleFilePath));
		jo.put("colWidth", rc.getColWidth());
		jo.put("rowHeight", rc.getRowHeight());
		jo.put("rowDims", rc.getRowDims());
		jo.put("colDims", rc.getColDims());
		jo.put("statCount", rc.getStatMap().size());// 统计字段显示的列数
		jo.put("fieldStyles", CommonUtils.getFiledStyles(rc.getFieldStyles()));// 字段样式
		jo.put("fieldStatStyles", this.fieldStatStylesToJSON(rc.getFieldStatStyles()));// 字段统计样式
		List<String> l = new ArrayList<String>(rc.getStatMap().keySet());
		jo.put("statFields", l);
		String imagePath = PathUtils.getAppPhyPath() + cahcheDirFile;
		// reportId and userId are the resID and userId arguments, so the image is named
		// resID_userId.jpg inside cahcheDirFile.
		this.cacheCorner(resID, userId, cahcheDirFile, "", cacheDataManager.getReportConfig(), jo.getJSONObject("css"));
		this.initData(cacheDataManager, resID);

		cacheDataManager.setReportConfigJSON(jo);
		return jo.toString();
	}

	/**
	 * Converts field → (style key → value) into nested JSON objects; {amount: {color: red}}
	 * becomes {"amount":{"color":"red"}}. A null inner map throws NullPointerException.
	 */
	private JSONObject fieldStatStylesToJSON(Map<String, Map<String, String>> fieldStatStyles) throws JSONException {
		JSONObject result = new JSONObject();
		Map<String, String> cell = null;
		for (String field : fieldStatStyles.keySet()) {
			JSONObject jsonCell = new JSONObject();
			cell = fieldStatStyles.get(field);
			// Keys are copied as given; an empty inner map yields an empty object for that field.
			for (String key : cell.keySet()) {
				jsonCell.put(key, cell.get(key));
			}
			result.put(field, jsonCell);
		}
		return result;
	}

	/**
	 * 角头保存到文件
	 * 
	 * @throws JSONException
	 * @throws NumberFormatException
	 * @throws ImageFormatException
	 * @throws IOException
	 */

	public void cacheCorner(HttpServletRequest request, JSONObject css) throws JSONException, NumberFormatException, ImageFormatException, IOException {
		// 获取角头写入图片的标题字符数组
		PivotReportConfig config = this.getPivotReportConfig(request);
		// The image is named reportId_userId.jpg in the cache directory, so each user of a report
		// gets a separate corner image. A null userId becomes the text null in the name.
		String reportId = ParamUtils.getParameter(request, "resID", true);
		String userId = (String) request.getSession().getAttribute("userId");
		// Backslashes become forward slashes, and a trailing / is ensured before file names are
		// appended.
		String cacheFileDir = CommonUtils.getAbsolutePath(request, ParamUtils.getParameter(request, "cacheFileDir", true)).replace("\\", "/");

		if (!cacheFileDir.endsWith("/")) {
			cacheFileDir = cacheFileDir + "/";
		}
		// imgurl is the absolute file path, while the URL built at the end uses the raw
		// cacheFileDir parameter under the context path.
		String imgurl = cacheFileDir + reportId + "_" + userId + "." + "jpg";

		// resolveCacheFile throws IOException when the directory lies outside the application path
		// or the name leaves it, which stops the method before anything is drawn.
		FileUtils.deleteFile(resolveCacheFile(cacheFileDir, reportId + "_" + userId + "." + "jpg"));// 为避免缓存无效文件占用磁盘空间，先删除已缓存的文件

		JSONObject cornerCss = new JSONObject();// JSON数组里面是这次需要的样式
		// Without a corner entry, an empty style object is passed to the drawer.
		if (css.has("corner")) {
			cornerCss = css.getJSONObject("corner");
		}
		if (css.has("colHeaderStyle")) {// 列维样式

		}

		int rowDimCount = config.getRowDims().size();// 行维度个数，不包括列维度标题也就是指标维度的标题
		// With two or more stats the width gains one column, so 2 row dimensions with 3 stats give
		// 3 columns.
		if (config.getStatMap().size() > 1) {// 多个指标,增加一个角头
			rowDimCount++;
		}
		// 根据行维维数、列维字段的长度，确定整个图片的宽度
		int imageWidth = rowDimCount * (Float.valueOf(config.getColWidth())).intValue();
		// Height is one row per column dimension. With 2 row dimensions, 3 stats, colWidth "80"
		// and rowHeight "25" over 2 column dimensions, the image is 3 × 80 = 240 wide and 2 × 25 =
		// 50 high; fractional sizes are truncated.
		int imageHeight = config.getColDims().size() * (Float.valueOf(config.getRowHeight())).intValue();

		String[] textArr = null;
		// 单维度单指标时，角头不能保存重复字段，类似单首列的饼表结构
		if (config.getRowDims().size() == 1 && config.getColDims().size() == 1 && config.getStatMap().size() == 1) {
			// Three labels (row, column and stat) are drawn in this shape; every other shape draws
			// only the row and column labels.
			textArr = new String[3];
			// 行维度别名
			textArr[0] = config.getFieldAliasMap().get(config.getRowDims().get(0));
			// The display value replaces the alias when it differs from the dimension name,
			// ignoring case. A missing display value also counts as different and sets the label
			// to null, which the check after this block turns back into the dimension name.
			if (!config.getRowDims().get(0).equalsIgnoreCase(config.getDispValues().get(config.getRowDims().get(0)))) {// 将角头中的字段作为行维显示时别名不显示的
																														// 做处理
				textArr[0] = config.getDispValues().get(config.getRowDims().get(0));
			}
			// 列维度别名
			textArr[1] = config.getFieldAliasMap().get(config.getColDims().get(0));
			if (!config.getColDims().get(0).equalsIgnoreCase(config.getDispValues().get(config.getColDims().get(0)))) {
				textArr[1] = config.getDispValues().get(config.getColDims().get(0));
			}
			// 统计字段别名
			textArr[2] = config.getFieldAliasMap().get(new ArrayList<String>(config.getStatMap().keySet()).get(0)) + " ";
			// String concatenation adds a space to the stat label, so a missing alias or display
			// value yields the text "null " here, and this label has no fallback.
			if (!new ArrayList<String>(config.getStatMap().keySet()).get(0).equalsIgnoreCase(config.getDispValues().get(new ArrayList<String>(config.getStatMap().keySet()).get(0)))) {
				textArr[2] = config.getDispValues().get(new ArrayList<String>(config.getStatMap().keySet()).get(0)) + " ";
			}
		} else { // |_
			// In this shape, two labels are drawn: the first row dimension and the first column
			// dimension.
			textArr = new String[2];
			// 行维度别名
			textArr[0] = config.getFieldAliasMap().get(config.getRowDims().get(0));
			if (!config.getRowDims().get(0).equalsIgnoreCase(config.getDispValues().get(config.getRowDims().get(0)))) {
				textArr[0] = config.getDispValues().get(config.getRowDims().get(0));
			}
			// 列维度别名
			textArr[1] = config.getFieldAliasMap().get(config.getColDims().get(0));
			if (!config.getColDims().get(0).equalsIgnoreCase(config.getDispValues().get(config.getColDims().get(0)))) {
				textArr[1] = config.getDispValues().get(config.getColDims().get(0));
			}
			// TODO 增加指标在行维和列维的情况时
		}
		// Null labels fall back to the raw first dimension names, so the drawer never receives a
		// null for the row or column label.
		if (textArr[0] == null) {
			textArr[0] = config.getRowDims().get(0);
		}
		if (textArr[1] == null) {
			textArr[1] = config.getColDims().get(0);
		}
		// The drawer is given the absolute imgurl, the computed size, the labels and the corner
		// style.
		DrawPivotCornerUtil.graphicsCorner(imageWidth, imageHeight, textArr, imgurl, cornerCss);
		// The browser URL is the context path, the raw cacheFileDir parameter, a slash and the
		// same file name; for context /app and dir /cache it reads /app/cache/12_u1.jpg.
		String cornerUrl = request.getContextPath() + ParamUtils.getParameter(request, "cacheFileDir", true) + "/" + reportId + "_" + userId + "." + "jpg";
		config.setCornerUrl(cornerUrl);

	}

	/**
	 * Request-free variant. The corner style is read without a has check, so css without a corner
	 * key throws JSONException. Null labels are passed to the drawer unchanged, and the URL is
	 * contextPath + cacheFileDir + file name.
	 */
	public void cacheCorner(String reportId, String userId, String cacheFileDir, String contextPath, PivotReportConfig config, JSONObject css) throws JSONException, NumberFormatException, ImageFormatException, IOException {
		// 获取角头写入图片的标题字符数组
		if (!cacheFileDir.endsWith("/")) {
			cacheFileDir = cacheFileDir + "/";
		}
		// A slash is inserted between the application path and cacheFileDir, so app path /srv/app
		// and dir cache/ give /srv/app/cache/12_u1.jpg.
		String imagePath = PathUtils.getAppPhyPath() + "/" + cacheFileDir;
		String imgurl = imagePath + reportId + "_" + userId + "." + "jpg";

		FileUtils.deleteFile(resolveCacheFile(imagePath, reportId + "_" + userId + "." + "jpg"));// 为避免缓存无效文件占用磁盘空间，先删除已缓存的文件

		// Unlike the request overload, there is no empty-style fallback here.
		JSONObject cornerCss = css.getJSONObject("corner"); // JSON数组里面是这次需要的样式

		int rowDimCount = config.getRowDims().size();// 行维度个数，不包括列维度标题也就是指标维度的标题
		if (config.getStatMap().size() > 1) {// 多个指标,增加一个角头
			rowDimCount++;
		}
		// 根据行维维数、列维字段的长度，确定整个图片的宽度
		int imageWidth = rowDimCount * (Float.valueOf(config.getColWidth())).intValue();
		int imageHeight = config.getColDims().size() * (Float.valueOf(config.getRowHeight())).intValue();

		String[] textArr = null;
		// 单维度单指标时，角头不能保存重复字段，类似单首列的饼表结构
		if (config.getRowDims().size() == 1 && config.getColDims().size() == 1 && config.getStatMap().size() == 1) {
			// The label rules below match the request overload, except that there is no
			// null-to-name fallback afterwards.
			textArr = new String[3];
			// 行维度别名
			textArr[0] = config.getFieldAliasMap().get(config.getRowDims().get(0));
			if (!config.getRowDims().get(0).equalsIgnoreCase(config.getDispValues().get(config.getRowDims().get(0)))) {// 将角头中的字段作为行维显示时别名不显示的
																														// 做处理
				textArr[0] = config.getDispValues().get(config.getRowDims().get(0));
			}
			// 列维度别名
			textArr[1] = config.getFieldAliasMap().get(config.getColDims().get(0));
			if (!config.getColDims().get(0).equalsIgnoreCase(config.getDispValues().get(config.getColDims().get(0)))) {
				textArr[1] = config.getDispValues().get(config.getColDims().get(0));
			}
			// 统计字段别名
			textArr[2] = config.getFieldAliasMap().get(new ArrayList<String>(config.getStatMap().keySet()).get(0)) + " ";
			if (!new ArrayList<String>(config.getStatMap().keySet()).get(0).equalsIgnoreCase(config.getDispValues().get(new ArrayList<String>(config.getStatMap().keySet()).get(0)))) {
				textArr[2] = config.getDispValues().get(new ArrayList<String>(config.getStatMap().keySet()).get(0)) + " ";
			}
		} else { // |_
			textArr = new String[2];
			// 行维度别名
			textArr[0] = config.getFieldAliasMap().get(config.getRowDims().get(0));
			if (!config.getRowDims().get(0).equalsIgnoreCase(config.getDispValues().get(config.getRowDims().get(0)))) {
				textArr[0] = config.getDispValues().get(config.getRowDims().get(0));
			}
			// 列维度别名
			textArr[1] = config.getFieldAliasMap().get(config.getColDims().get(0));
			if (!config.getColDims().get(0).equalsIgnoreCase(config.getDispValues().get(config.getColDims().get(0)))) {
				textArr[1] = config.getDispValues().get(config.getColDims().get(0));
			}
			// TODO增加指标在行维和列维的情况时
		}
		// The image is drawn under the application path, while the URL below is relative to
		// contextPath.
		DrawPivotCornerUtil.graphicsCorner(imageWidth, imageHeight, textArr, imgurl, cornerCss);
		// cacheFileDir already ends with /, so the URL joins it and the file name directly.
		String cornerUrl = contextPath + cacheFileDir + reportId + "_" + userId + "." + "jpg";
		config.setCornerUrl(cornerUrl);

	}

	/**
	 * Canonicalises the application path, the directory and the file. It accepts a directory equal
	 * to or below the application path, and only a file whose canonical parent is exactly that
	 * directory. For base /app, dir /app/cache and name 12_u.jpg it returns /app/cache/12_u.jpg.
	 */
	private static File resolveCacheFile(String dir, String fileName) throws IOException {
		File base = new File(PathUtils.getAppPhyPath()).getCanonicalFile();
		File folder = new File(dir).getCanonicalFile();
		File file = new File(folder, fileName).getCanonicalFile();
		String basePath = base.getPath();
		// The separator is appended so that /app2 is not treated as lying below /app by the prefix
		// test.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// The directory may be the application path itself, or a path that begins with it plus a
		// separator.
		boolean inBase = folder.equals(base) || folder.getPath().startsWith(basePath);
		// A name such as ../x.jpg resolves to a parent other than the folder and throws
		// IOException naming the joined path.
		if (!inBase || !folder.equals(file.getParentFile())) {
			throw new IOException("Invalid cache file path: " + dir + fileName);
		}
		return file;
	}

	public void cacheCorner(HttpServletRequest request, PivotReportCacheDataManager cacheDataManager, JSONObject css) throws JSONException, NumberFormatException, ImageFormatException,
	IOException {
		String reportId = ParamUtils.getParameter(request, "resID", true);
		String userId = (String) request.getSession().getAttribute("userId");
		String cacheFileDir = ParamUtils.getParameter(request, "cacheFileDir", true).replace("\\", "/");// 配置缓存路径，分割符为/或者\\
		if (!cacheFileDir.endsWith("/")) {
			cacheFileDir = cacheFileDir + "/";
		}
		String contextPath = request.getContextPath();
		PivotReportConfig config = this.getPivotReportConfig(request);
		// Collects reportId, userId, the raw cacheFileDir parameter with slashes normalised, and
		// the context path, then defers to the request-free overload. A missing cacheFileDir
		// parameter throws NullPointerException on replace.
		this.cacheCorner(reportId, userId, cacheFileDir, contextPath, config, css);

	}

	/**
	 * Chooses between caching every level and caching only the top level, using the same test as
	 * initData. Below maxCellCount all levels are cached; otherwise only level 0 is. Zero for
	 * either maximum caches nothing.
	 */
	public void cacheData(PivotReportCacheDataManager cacheDataManager) throws Exception {
		PivotReportConfig config = cacheDataManager.getReportConfig();
		int maxRowCount = config.getMaxRowCount();
		int maxColCount = config.getMaxColCount();

		// The product is an int here, so it is only used for the zero test; the limit test below
		// uses long.
		if ((maxRowCount) * maxColCount == 0) {
			return;
		}

		long m = Long.parseLong(ShowConfig.getConfigValue("maxCellCount"));
		// The comparison is strict, so a product equal to maxCellCount takes the top-level path.
		if (new Long((long) maxRowCount * maxColCount) < m) {
			this.cacheAllLevels(cacheDataManager);
		} else {
			this.cacheTopLevel(cacheDataManager);
		}
	}

	/**
	 * Caches level-0 rows and columns only. It queries the dimension members, adds a total label
	 * line to each, fetches cross, row-total, column-total and grand-total data, and writes the
	 * stat, row-dim and column-dim files for level pair (0,0).
	 */
	private void cacheTopLevel(PivotReportCacheDataManager cacheDataManager) throws Exception {
		PivotReportConfig config = cacheDataManager.getReportConfig();
		// 行数据加载到缓存文件中
		Object[][] orgiRowData = this.queryRowDimData(config, 0, 0, 0, "");
		// The appended label line becomes the last member. insertRowState is then called with the
		// current state-list size as its position and the value -2, the value toCellJSON treats as
		// a grand-total line.
		orgiRowData = ArrayUtils.concat(orgiRowData, this.buildTotalLabelRow(config.getRowDims(), 0, config));
		// The -2 entry is placed after the existing states, so its position matches the label line
		// just appended.
		cacheDataManager.insertRowState(0, cacheDataManager.getRowState().size(), 1, (byte) -2);

		// 列数据加载到缓存文件中
		Object[][] orgiColData = this.queryColDimData(config, 0, 0, 0, "");
		orgiColData = ArrayUtils.concat(orgiColData, this.buildTotalLabelRow(config.getColDims(), 0, config));
		cacheDataManager.insertColState(0, cacheDataManager.getColState().size(), 1, (byte) -2);

		Object[][] orgiData = this.queryStatData(config, 0, 0, 0, 0, "");// 仅查询交叉数据
		// Each query method calls config.initQueryConfig and then fills selects, groups and orders
		// on the shared config, so these queries must run one after another.
		Object[][] orgiRowTotalData = this.queryRowTotalData(config, 0, 0, 0, "");
		Object[][] orgiColTotalData = this.queryColTotalData(config, 0, 0, 0, "");
		// The grand total comes from an unrestricted query, whose labels are set inside
		// queryGrandTotalData.
		Object[][] orgiTotalData = this.queryGrandTotalData(cacheDataManager);

		// 行维和列维都加了多个统计字段时
		int rowStatPosition = 2;
		int colStatPosition = 2;
		// The size passed is orgiRowData.length - 1: the members plus the total label, without the
		// field-name row. Five members give 7 - 1 = 6.
		cacheDataManager.addRowIndexRecode(0, 0, orgiRowData.length - 1, rowStatPosition);
		cacheDataManager.addColIndexRecode(0, 0, orgiColData.length - 1, colStatPosition);

		// The merged block has one line per row-member and column-member pair, including both
		// total labels.
		Object[][] data = this.buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
		cacheDataManager.writeStatCacheFile(data, 0, 0);
		// 加载行维字段的行维度统计数据
		String rowDimStat = config.getRowDimStats().get(config.getRowDims().get(0));
		// The flag ends up true when some stat's aggregation differs from the first row
		// dimension's. Pairs where both are null are skipped.
		boolean flag = false;

		Map<String, String> statMap = config.getStatMap();
		Set<String> stats = statMap.keySet();
		for (String key : stats) {
			String stat = statMap.get(key);
			// Only the first mismatch matters; when every stat uses the row dimension's
			// aggregation, the plain cross data is reused for the row-dim file.
			if (rowDimStat != null || stat != null) {
				if (rowDimStat == null || !rowDimStat.equals(stat)) {
					flag = true;
					break;// 有不等的就终止循环，不管后面的
				}
			}
		}
		// With the flag set, every stat field is re-aggregated with rowDimStat, and totals stay as
		// queried above.
		if (flag) {
			orgiData = this.queryStatData(config, 0, 0, 0, 0, "", rowDimStat);
		}

		// The row-dim file holds the same layout as the stat file, differing only in the cross
		// values.
		data = this.buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
		cacheDataManager.writeRowDimCacheFile(data, 0, 0);
		// 加载列维字段的行维度统计数据
		String colDimStat = config.getColDimStats().get(config.getColDims().get(0));
		// Column-dim data reuses whatever orgiData holds now, either the plain result or the
		// row-dim result, unless the column aggregation differs from rowDimStat.
		if (rowDimStat != null || colDimStat != null) {
			if (rowDimStat == null || !rowDimStat.equals(colDimStat)) {
				orgiData = this.queryStatData(config, 0, 0, 0, 0, "", colDimStat);
			}
		}
		data = this.buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
		cacheDataManager.writeColDimCacheFile(data, 0, 0);

	}

	private Object[][] queryGrandTotalData(PivotReportCacheDataManager cacheDataManager) throws Exception {
		PivotReportConfig config = cacheDataManager.getReportConfig();
		// initQueryConfig resets the shared query settings before selects are filled. No dimension
		// is added to groups here, so nothing is grouped.
		config.initQueryConfig();
		Map<String, String> selects = config.getSelects();
		config.getGroups();
		Map<String, String> statMap = config.getStatMap();
		// 将行、列维字段设为空用以获取最的心点，以便做明细数据的查询
		for (int i = 0; i < config.getRowDims().size(); i++) {
			// Each row and column dimension is selected as "empty", and the stats keep their
			// configured aggregations via putAll below.
			selects.put(config.getRowDims().get(i), "empty");// 如果是statField则null会查询指标数据，不利于排序
		}
		for (int i = 0; i < config.getColDims().size(); i++) {
			selects.put(config.getColDims().get(i), "empty");
		}
		selects.putAll(statMap);

		config.setQueryType(CustomDataSetDataEngine.QueryType_GroupData);
		IDataEngine engine = DataEngineFactory.getDataEngineInstance(config.getDatasetType());
		// The returned array's row 0 is the field-name row; rlt[1] must exist, or the label writes
		// below throw ArrayIndexOutOfBoundsException.
		Object[][] rlt = engine.fetch(config);
		// 用来存放总计的别名
		int firstRowDimIndex = this.getColIndexByName(rlt[0], config.getRowDims().get(0));
		int firstColDimIndex = this.getColIndexByName(rlt[0], config.getColDims().get(0));
		// The alias is looked up by the header cell's field name. Dimension region with alias
		// Region yields "Region 总计"; without an alias the text is "null 总计".
		rlt[1][firstRowDimIndex] = config.getFieldAliasMap().get(rlt[0][firstRowDimIndex]) + " 总计";// RowLevel
		rlt[1][firstColDimIndex] = config.getFieldAliasMap().get(rlt[0][firstColDimIndex]) + " 总计";// colLevel
		return rlt;
	}

	/**
	 * Groups by row dimensions up to rowLevel and blanks every column dimension, giving one total
	 * per row member.
	 */
	private Object[][] queryColTotalData(PivotReportConfig config, int rowLevel, int begin, int length, String condition) throws Exception {
		config.initQueryConfig();
		Map<String, String> selects = config.getSelects();
		List<String> groups = config.getGroups();
		Map<String, String> statMap = config.getStatMap();
		for (int i = 0; i < config.getRowDims().size(); i++) {
			// Dimensions up to and including rowLevel are grouped with a null select; for rowLevel
			// 1 and rowDims [region, city, shop], region and city are grouped and shop is emptied.
			if (i <= rowLevel) {
				groups.add(config.getRowDims().get(i));
				selects.put(config.getRowDims().get(i), null);
			} else {
				selects.put(config.getRowDims().get(i), "empty");// 如果是statField则empty会查询指标数据，不利于排序
			}
		}
		for (int i = 0; i < config.getColDims().size(); i++) {
			selects.put(config.getColDims().get(i), "empty");
		}
		selects.putAll(statMap);
		// 排序
		for (int i = 0; i <= rowLevel; i++) {
			// Orders are set only for the grouped row dimensions, using the same orderMap entries
			// as the member query.
			String dim = config.getRowDims().get(i);
			config.getOrders().put(dim, config.getOrderMap().get(dim));
		}
		// The condition text is turned into the engine's condition list; callers in this class
		// pass "" or a 1=1&field=value chain.
		config.setConditions(this.getConditionList(condition));

		config.setQueryType(CustomDataSetDataEngine.QueryType_GroupData);

		IDataEngine engine = DataEngineFactory.getDataEngineInstance(config.getDatasetType());
		Object[][] rlt = engine.fetch(config);

		// 设置行维度统计字段的别名
		int firstDimIndex = this.getColIndexByName(rlt[0], config.getColDims().get(0));
		// Labelling each result row's first column-dimension cell with alias plus 总计 makes its key
		// equal to the column total label line, which is what buildMergedData matches on.
		for (int i = 1; i < rlt.length; i++) {
			rlt[i][firstDimIndex] = config.getFieldAliasMap().get(rlt[0][firstDimIndex]) + " 总计";
		}
		return rlt;
	}

	/** 生成总计标签行：首列为首个维度别名加“总计”，其余为空 */
	private Object[][] buildTotalLabelRow(List<String> dims, int level, PivotReportConfig config) {
		// The row is one cell wide per dimension; with dims [region, city] and alias Region it is
		// ["Region 总计", ""]. The level argument does not change the output.
		Object[][] rlt = new Object[1][dims.size()];
		for (int j = 0; j < rlt[0].length; j++) {
			if (j <= 0) {
				rlt[0][j] = config.getFieldAliasMap().get(dims.get(0)) + " 总计";
			} else {
				rlt[0][j] = "";
			}
		}
		return rlt;
	}

	/**
	 * Walks every row level × column level pair, querying members, cross data and totals where
	 * needed, and writes the stat, row-dim and column-dim cache files for each pair. Index records
	 * and state lists come from the level-0 results and then from deeper groupings.
	 */
	private void cacheAllLevels(PivotReportCacheDataManager cacheDataManager) throws Exception {

		PivotReportConfig config = cacheDataManager.getReportConfig();

		int rowStatPosition = 2;
		int colStatPosition = 2;

		// The configured positions are text; they are mapped to the codes that the index and state
		// methods take.
		String rowStat = config.getRowStatPosition();
		String colStat = config.getColStatPosition();
		// bottom and any unrecognised value give 2, top gives 1; for columns, right gives 2 and
		// left gives 1. A null position throws NullPointerException.
		if (rowStat.equals("bottom")) {
			rowStatPosition = 2;
		} else if (rowStat.equals("top")) {
			rowStatPosition = 1;
		}
		if (colStat.equals("right")) {
			colStatPosition = 2;
		} else if (colStat.equals("left")) {
			colStatPosition = 1;
		}

		// The outer loop is rows and the inner loop is columns, so for 2 row and 3 column
		// dimensions the files are written in the order (0,0), (0,1), (0,2), (1,0), (1,1), (1,2).
		for (int rowLevel = 0; rowLevel < config.getRowDims().size(); rowLevel++) {

			// clear according variables
			Object[][] orgiRowData = (Object[][]) null;
			Object[][] orgiData = (Object[][]) null;
			Object[][] orgiRowTotalData = (Object[][]) null;
			Object[][] orgiTotalData = (Object[][]) null;
			// Row members are re-queried for each row level. Only level 0 gets the total label
			// line and its -2 state below.
			orgiRowData = queryRowDimData(config, rowLevel, 0, 0, "");
			// Deeper row levels reuse the state entries created in the level-0 pass and split them
			// in indexRowGroups.
			if (rowLevel == 0) {
				orgiRowData = ArrayUtils.concat(orgiRowData, buildTotalLabelRow(config.getRowDims(), rowLevel, config));
				cacheDataManager.insertRowState(0, cacheDataManager.getRowState().size(), 1, (byte) -2);
			}

			for (int colLevel = 0; colLevel < config.getColDims().size(); colLevel++) {
				Object[][] orgiColData = (Object[][]) null;
				Object[][] orgiColTotalData = (Object[][]) null;
				// Column members are queried once per pair, so each row level re-fetches the same
				// column lists.
				orgiColData = queryColDimData(config, colLevel, 0, 0, "");
				// Column totals grouped by rows are fetched only for colLevel 0. Other column
				// levels pass an empty array, which the merge loops skip.
				if (colLevel == 0) {
					orgiColTotalData = queryColTotalData(config, rowLevel, 0, 0, "");
					orgiColData = ArrayUtils.concat(orgiColData, buildTotalLabelRow(config.getColDims(), colLevel, config));
					// The column -2 state is inserted once, on the first row pass, so later row
					// passes do not add a second one.
					if (rowLevel == 0) {
						cacheDataManager.insertColState(0, cacheDataManager.getColState().size(), 1, (byte) -2);
					}
				} else {
					orgiColTotalData = new Object[0][];
				}
				// Row totals depend only on colLevel and are fetched on the first row level. Other
				// pairs get empty arrays, so their blocks carry no row totals.
				if (rowLevel == 0) {
					orgiRowTotalData = queryRowTotalData(config, colLevel, 0, 0, "");
				} else {
					orgiRowTotalData = new Object[0][];
				}
				// Only pair (0,0) gets the grand total; buildMergedData writes it into the block's
				// last line.
				if (rowLevel == 0 && colLevel == 0) {
					orgiTotalData = queryGrandTotalData(cacheDataManager);
				} else {
					orgiTotalData = new Object[0][];
				}
				// At level 0, 3 row members plus the label and 2 column members plus the label
				// merge into 4 × 3 = 12 lines.
				orgiData = queryStatData(config, rowLevel, colLevel, 0, 0, "");
				Object[][] data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
				cacheDataManager.writeStatCacheFile(data, rowLevel, colLevel);

				// No row-dim file is written for the deepest row level; the column check below
				// does the same for the deepest column level.
				if (rowLevel < config.getRowDims().size() - 1) {
					String stat = config.getRowDimStats().get(config.getRowDims().get(rowLevel));
					orgiData = queryStatData(config, rowLevel, colLevel, 0, 0, "", stat);
					data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
					cacheDataManager.writeRowDimCacheFile(data, rowLevel, colLevel);
				}
				// The column-dim aggregation is read for the current column level's dimension,
				// then merged with the same members and totals.
				if (colLevel < config.getColDims().size() - 1) {
					String stat = config.getColDimStats().get(config.getColDims().get(colLevel));
					orgiData = queryStatData(config, rowLevel, colLevel, 0, 0, "", stat);
					data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
					cacheDataManager.writeColDimCacheFile(data, rowLevel, colLevel);
				}

				// Column index records are built during the first row pass only: level 0 as one
				// record over all members, and deeper levels by grouping members that share parent
				// values.
				if (rowLevel == 0) {
					if (colLevel == 0) {
						cacheDataManager.addColIndexRecode(colLevel, 0, orgiColData.length - 1, colStatPosition);
					} else {
						indexColGroups(cacheDataManager, orgiColData, colLevel, colStatPosition);
					}
				}
			}
			// Row index records follow the inner loop, one record over all members at level 0 and
			// grouped records below it.
			if (rowLevel == 0) {
				cacheDataManager.addRowIndexRecode(rowLevel, 0, orgiRowData.length - 1, rowStatPosition);
			} else {
				indexRowGroups(cacheDataManager, orgiRowData, rowLevel, rowStatPosition);
			}
		}
	}

	/** 按列维度分组记录索引，并在每组前或后插入小计状态 */
	private void indexColGroups(PivotReportCacheDataManager cacheDataManager, Object[][] orgiColData, int colLevel, int colStatPosition) {
		// Scans members from index 1, after the field-name row, comparing each member's parent
		// part with the next member's; a change closes a group. With parents A, A, B the groups
		// have sizes 2 and 1.
		int begin = 0; // 开始位置
		int count = 1; // 分组中的个数
		Object[] v1 = null;
		Object[] v2 = null;
		// The loop also stops once getNextRowNo returns a negative begin.
		for (int i = 1; i < orgiColData.length && begin >= 0; i++) {
			v1 = ArrayUtils.subArray(orgiColData[i], 0, colLevel);
			if (i < orgiColData.length - 1) {
				v2 = ArrayUtils.subArray(orgiColData[i + 1], 0, colLevel);
			} else {
				v2 = null;
			}
			// The last member is compared with null, so the final group is always closed.
			if (ArrayUtils.equals(v1, v2)) {
				count++;
			} else {
				// The group is recorded at begin with its size before the state list is edited.
				cacheDataManager.addColIndexRecode(colLevel, begin, count, colStatPosition);
				// The parent's state entry at begin is removed before the inserts, so the group's
				// entries take its place in the list.
				cacheDataManager.getColState().remove(begin);
				if (colStatPosition == 1) {
					cacheDataManager.insertColState(colLevel, begin, count);
					cacheDataManager.insertColState(0, begin, 1, (byte) -1);
					// With position 1, the -1 entry goes at begin, ahead of the group; begin then
					// moves past count + 1 entries.
					begin = getNextRowNo(begin + count + 1, cacheDataManager.getColState());
				} else if (colStatPosition == 2) {
					cacheDataManager.insertColState(colLevel, begin, count);
					// With position 2, the -1 entry goes at begin + count, right after the group.
					// For begin 0 and count 2, it lands at index 2.
					cacheDataManager.insertColState(0, begin + count, 1, (byte) -1);
					begin = getNextRowNo(begin + count + 1, cacheDataManager.getColState());
				}
				count = 1;
			}
		}
	}

	/** 按行维度分组记录索引，并在每组前或后插入小计状态 */
	private void indexRowGroups(PivotReportCacheDataManager cacheDataManager, Object[][] orgiRowData, int rowLevel, int rowStatPosition) {
		// Row counterpart of indexColGroups, editing the row state list instead; the -1 subtotal
		// entry follows the group for position 2 and precedes it for position 1.
		int begin = 0; // 开始位置
		int count = 1; // 分组中的个数
		Object[] v1 = null;
		Object[] v2 = null;
		for (int i = 1; i < orgiRowData.length && begin >= 0; i++) {
			v1 = ArrayUtils.subArray(orgiRowData[i], 0, rowLevel);
			if (i < orgiRowData.length - 1) {
				v2 = ArrayUtils.subArray(orgiRowData[i + 1], 0, rowLevel);
			} else {
				v2 = null;
			}
			if (ArrayUtils.equals(v1, v2)) {
				count++;
			} else {
				cacheDataManager.addRowIndexRecode(rowLevel, begin, count, rowStatPosition);
				// The parent's row state is removed first, so the inserted entries start at the
				// same index.
				cacheDataManager.getRowState().remove(begin);
				if (rowStatPosition == 1) {
					cacheDataManager.insertRowState(rowLevel, begin, count);
					cacheDataManager.insertRowState(0, begin, 1, (byte) -1);
					begin = getNextRowNo(begin + count + 1, cacheDataManager.getRowState());
				} else if (rowStatPosition == 2) {
					cacheDataManager.insertRowState(rowLevel, begin, count);
					// With position 2, the subtotal follows the group's count entries, and begin
					// skips past both.
					cacheDataManager.insertRowState(0, begin + count, 1, (byte) -1);
					begin = getNextRowNo(begin + count + 1, cacheDataManager.getRowState());
				}
				count = 1;
			}
		}
	}

	private void reloadReportConfig(HttpServletRequest request, HttpServletResponse response) {
		Document doc = loadReportDocument(request);
		if (doc == null) {
			return;
		}
		// The XML text is hashed after loadReportDocument has applied request parameters and the
		// common query.
		String xml = XMLUtils.doc2Strng(doc);
		String md5 = MD5Utils.md5(xml);
		PivotReportConfig frc = getPivotReportConfig(request);
		// The old MD5 is read before reload, which may replace it.
		String oldMd5 = frc.getMD5();
		Map<String, Object> customMap = new HashMap<String, Object>();
		customMap.put("request", request);
		// The config is reloaded from this document on every call, whether or not anything
		// changed.
		frc.reload(doc, customMap);
		// The cache is cleared only when both hashes exist and differ; a missing hash on either
		// side never clears it.
		if (md5 != null && oldMd5 != null && !md5.equals(oldMd5)) {
			clearCache(request, response);
		}
	}

	// 获取报表样式：先取报表定义及样式目录
	public JSONObject getReportCss(HttpServletRequest request) {
		// The config is resolved first so that its style name is available.
		PivotReportConfig config = this.getPivotReportConfig(request);

		// pivotReportStyleDir is made absolute, its backslashes become forward slashes, and it
		// gets a trailing /.
		String styleFilePath = CommonUtils.getAbsolutePath(request, ParamUtils.getParameter(request, "pivotReportStyleDir", true));
		styleFilePath = styleFilePath.replace("\\", "/");
		if (!styleFilePath.endsWith("/")) {
			styleFilePath += "/";
		}
		return this.getReportCss(config, styleFilePath);

	}

	// 读取样式文件，转为各区域的样式JSON
	public JSONObject getReportCss(PivotReportConfig config, String styleFilePath) {
		// The result of getStyleMap is not used here.
		config.getStyleMap();
		if (!styleFilePath.endsWith("/")) {
			styleFilePath += "/";
		}
		// The style file is <styleFilePath><style>.xml; for style blue under /styles/ it is
		// /styles/blue.xml.
		String styleFileName = styleFilePath + config.getStyle() + ".xml";
		Document styleDoc = XMLUtils.getDoc(styleFileName);
		Element root = styleDoc.getRootElement();
		JSONObject jo = new JSONObject();
		try {
			// Nine children are read: Title, Corner, ColHeader, RowHeader, SumHeader,
			// SubSumHeader, Data1, Data2 and Foot. A missing child makes element2JSON throw
			// NullPointerException, which the JSONException catch does not handle.
			jo.put("title", element2JSON(root.getChild("Title")));
			jo.put("corner", element2JSON(root.getChild("Corner")));
			jo.put("colHeader", element2JSON(root.getChild("ColHeader")));
			jo.put("rowHeader", element2JSON(root.getChild("RowHeader")));
			jo.put("sumHeader", element2JSON(root.getChild("SumHeader")));
			jo.put("subSumHeader", element2JSON(root.getChild("SubSumHeader")));
			jo.put("data1", element2JSON(root.getChild("Data1")));
			jo.put("data2", element2JSON(root.getChild("Data2")));
			jo.put("foot", element2JSON(root.getChild("Foot")));
		} catch (JSONException e) {
			// A JSON error is printed and logged, and the partly filled object is returned.
			e.printStackTrace();
			Logger.debug(e.getMessage());
		}
		return jo;
	}

	// element的所有属性转为JSON
	protected JSONObject element2JSON(Element element) throws JSONException {
		// Copies each attribute's name and value; <Corner color="red" size="12"/> becomes
		// {"color":"red","size":"12"}. Child elements are ignored.
		JSONObject result = new JSONObject();
		// Values stay as strings; no number parsing happens here.
		List<Attribute> attrNameList = element.getAttributes();
		for (Attribute attr : attrNameList) {
			result.put(attr.getName(), attr.getValue());
		}
		return result;
	}

	private Document loadReportDocument(HttpServletRequest request) {
		String reportId = ParamUtils.getParameter(request, "resID", true);
		String reportPath = ParamUtils.getParameter(request, "pivotReportDir", true);
		String serverPath = ParamUtils.getParameter(request, "serverPath", true);
		Document doc = null;
		
		String reportDefineId = getReportDefineId(request);
		String userId = (String) request.getSession().getAttribute("userId");
		CommonUtils.getAbsolutePath(request, ParamUtils.getParameter(request, "cacheFileDir", true));
		PivotReportConfig prConfig = null;
		// A registered config's own document takes precedence over loading from disk.
		if (reportDefineId != null) {
			prConfig = (PivotReportConfig) ReportConfigManager.getInstance().getReportConfig(reportDefineId);
		}
		// A registered document is used as it is, without adding request parameters.
		if (prConfig != null) {
			doc = prConfig.getDoc();
		} else {
			try {
				// The fast pivot document is located from resID, pivotReportDir and serverPath.
				doc = ShowReportUtils.getFastPivotDocument(reportId, reportPath, serverPath);
			} catch (Exception e) {
				// Any exception from that load falls back to the document registered under the
				// request's reportDefineId.
				doc = ShowReportUtils.getDocumentByReportDefineId(getReportDefineId(request), doc);
			}
			if (doc != null) {
				// Request parameters are merged only into a newly loaded document.
				addParamsToDoc(request, doc); // 添加传入的参数
			}
		}
		// With the default query "{}", neither key is present, so a null doc passes through
		// untouched. With a condition or query key, a null doc fails inside the method, and the
		// failure is caught and printed.
		addCommonQueryToDoc(request, doc);
		return doc;
	}

	@Override
	public void addCommonQueryToDoc(HttpServletRequest request, Document doc) {
		// Malformed query JSON is printed, and the document is left unchanged.
		try {
			JSONObject json;
			// The query parameter is read from the request with "{}" as its default.
			json = new JSONObject(ParamUtils.getParameterFromRequest(request, "query", true, "{}"));
			addCommonQueryToDoc(json, doc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addCommonQuery(JSONObject query, Document doc) {
		// The query is applied only when it is non-empty and has a sql key, while the applied
		// method reads its condition and query keys.
		if (query != null && query.length() > 0) {
			try {
				if (query.has("sql")) {
					addCommonQueryToDoc(query, doc);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 将查询条件写入报表定义：修改宏的默认值，并记录通用查询
	 * 
	 * @param json
	 * @param doc
	 */
	protected void addCommonQueryToDoc(JSONObject json, Document doc) {
		// Both the JSONException and Exception catches print and return, so any failure leaves the
		// document partly edited at most.
		try {
			// condition values replace the defaultValue of matching dataset macros and are merged
			// into an existing Base64 querys element. query.sql entries have prefixes removed, and
			// the whole query is stored Base64-encoded in commonQueryCondition.
			if (json.has("condition")) {
				JSONObject condJSON = json.getJSONObject("condition");
				// 从doc中获取数据集,对数据集进行修改(默认值查询添加)
				// /datasets/dataset/macros
				Element root = doc.getRootElement();

				// 如果该文件已经添加过查询参数json,则累计追加,且值覆盖
				if (root.getChild("querys") != null && root.getChildText("querys").length() > 1) {
					// querys holds Base64-encoded JSON and is merged only when its text is longer
					// than one character. No querys element is created when none exists.
					JSONObject querys = new JSONObject(Base64Util.Base64Decode(root.getChildText("querys")));
					JSONObject _query = changeCommonQueryDefaultValue(querys, condJSON);
					// The old element is removed and a fresh one with the merged JSON is appended
					// at the end of the root.
					root.removeChild("querys");
					Element querysElement = new Element("querys");
					querysElement.setText(Base64Util.Base64Encode(_query.toString()));
					root.addContent(querysElement);
				}
				Element dataset = null;
				// The dataset is looked up under datasets first, and then directly under the root.
				Element datasetsNode = root.getChild("datasets");
				if (datasetsNode != null) {
					dataset = datasetsNode.getChild("dataset");
				}
				// If neither location has a dataset, getChild below throws NullPointerException,
				// which the outer catch prints.
				if (dataset == null) {
					dataset = root.getChild("dataset");
				}
				// Without a macros element, no default value changes, but the query step below
				// still runs.
				Element macrosNode = dataset.getChild("macros");
				if (macrosNode != null) {
					List<Element> macrosList = macrosNode.getChildren("macro");
					for (int f = 0; f < macrosList.size(); f++) {
						Element macroNode = macrosList.get(f);
						// Macro text like @region becomes the key region; every @ is removed, not
						// only a leading one.
						String paramName = macroNode.getTextTrim().replace("@", "");
						// Only macros named in the condition change; others keep their default
						// values.
						if (condJSON.has(paramName)) {
							// 如果查询参数json中含有该参数则修改默认值
							Object o = condJSON.get(paramName);
							// 如果值为空则不进行修改
							if (o != null && !"".equals(o)) {
								macroNode.setAttribute("defaultValue", o.toString());
							}
						}
					}
				}
			}
			if (json.has("query")) {
				JSONObject jo = null;

				jo = json.getJSONObject("query");
				// query.sql must be an array of objects with a value field. removePrefix rewrites
				// each value before the object is encoded.
				JSONArray sqlJSON = jo.getJSONArray("sql");

				for (int i = 0; i < sqlJSON.length(); i++) {
					JSONObject jsonObjMcro = (JSONObject) sqlJSON.get(i);
					String value = jsonObjMcro.getString("value");
					// The rewritten value is put back into the same JSON object, so it is this
					// cleaned form that gets encoded below.
					value = removePrefix(value, doc);
					jsonObjMcro.put("value", value);
				}

				// 将查询记录在报表定义里
				Element root = doc.getRootElement();
				// removeChild drops the first existing commonQueryCondition, and a new one is
				// added at the end of the root.
				root.removeChild("commonQueryCondition");
				Element commonQuery = new Element("commonQueryCondition");
				commonQuery.setText(Base64Util.Base64Encode(jo.toString()));
				root.addContent(commonQuery);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public long getReportRowCount(HttpServletRequest request, HttpServletResponse response) {
		PivotReportConfig pivotConfig = getPivotReportConfig(request);
		PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) pivotConfig.getCacheDataManager();
		long r = 0;
		List<Byte[]> state = cacheDataManager.getRowState();
		// With both subtotals and totals shown, every state entry counts.
		if (pivotConfig.isShowRowTotal() && pivotConfig.isShowRowStat()) {
			r = state.size();
		} else {
			for (int i = 0; i < state.size(); i++) {
				// Otherwise, -1 entries count only when subtotals are shown and -2 entries only
				// when totals are. For states [0,-1,0,-1,-2] with subtotals off and totals on, the
				// result is 3.
				if ((state.get(i)[0] != -1 || pivotConfig.isShowRowStat()) && (state.get(i)[0] != -2 || pivotConfig.isShowRowTotal())) {
					r++;
				}
			}
		}
		// An empty or fully hidden state list reports 1 row, not 0.
		if (r <= 0) {
			r = 1;
		}
		return r;
	}

	public long getReportColCount(HttpServletRequest request, HttpServletResponse response) {
		PivotReportConfig pivotConfig = getPivotReportConfig(request);
		PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) pivotConfig.getCacheDataManager();
		long r = 0;
		List<Byte[]> state = cacheDataManager.getColState();
		// Column counterpart of getReportRowCount, using the column state list and the column
		// switches; its result is also at least 1.
		if (cacheDataManager.getReportConfig().isShowColTotal() && cacheDataManager.getReportConfig().isShowColStat()) {
			r = state.size();
		} else {
			for (int i = 0; i < state.size(); i++) {
				if ((state.get(i)[0] != -1 || cacheDataManager.getReportConfig().isShowColStat()) && (state.get(i)[0] != -2 || cacheDataManager.getReportConfig().isShowColTotal())) {
					r++;
				}
			}
		}
		if (r <= 0) {
			r = 1;
		}
		return r;

	}

	/**
	 * 获取交叉表折叠数据
	 * 
	 * @param request
	 * @param response
	 */
	public String getHeaderData(HttpServletRequest request, HttpServletResponse response) {
		JSONObject rlt = new JSONObject();
		try {
			rlt.put("data", "货主国家,货主地区");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rlt.toString();
	}

	// 按列维度分组、行维度置空的合计数据
	private Object[][] queryRowTotalData(PivotReportConfig config, int colLevel, int begin, int length, String condition) throws Exception {
		// Groups by column dimensions up to colLevel and blanks every row dimension, giving one
		// total per column member.
		config.initQueryConfig();
		Map<String, String> selects = config.getSelects();
		List<String> groups = config.getGroups();
		Map<String, String> statMap = config.getStatMap();
		// Every row dimension is selected as "empty", so none of them takes part in grouping.
		for (int i = 0; i < config.getRowDims().size(); i++) {
			selects.put(config.getRowDims().get(i), "empty");
		}
		// Column dimensions up to and including colLevel are grouped with a null select; deeper
		// ones are emptied.
		for (int i = 0; i < config.getColDims().size(); i++) {
			if (i <= colLevel) {
				groups.add(config.getColDims().get(i));
				selects.put(config.getColDims().get(i), null);
			} else {
				selects.put(config.getColDims().get(i), "empty");
			}
		}
		selects.putAll(statMap);
		// Orders are set only for the grouped column dimensions.
		for (int i = 0; i <= colLevel; i++) {
			String dim = config.getColDims().get(i);
			config.getOrders().put(dim, config.getOrderMap().get(dim));
		}
		config.setConditions(getConditionList(condition));
		config.setQueryType(CustomDataSetDataEngine.QueryType_GroupData);
		IDataEngine engine = DataEngineFactory.getDataEngineInstance(config.getDatasetType());
		Object[][] rlt = engine.fetch(config);
		// Labelling every result row's first row-dimension cell with alias plus 总计 makes its key
		// equal to the row total label line, which is what buildMergedData matches on.
		int firstDimIndex = getColIndexByName(rlt[0], config.getRowDims().get(0));
		for (int i = 1; i < rlt.length; i++) {
			rlt[i][firstDimIndex] = config.getFieldAliasMap().get(rlt[0][firstDimIndex]) + " 总计";
		}
		return rlt;
	}

    /**
     * 获取交叉报表json数据,直接前台调用方法
     *
     * @param request
     * @param response
     * @return 报表json字符串
     */
    public String getData( HttpServletRequest request, HttpServletResponse response ) throws Exception, JSONException {
        // Static state is shared by every request and instance; once the flag is set, every call
        // returns only {"tooLarge": true} without reading parameters.
        if ( tooLarge ) {
            JSONObject rlt = new JSONObject();
            rlt.put( "tooLarge", tooLarge );
            return rlt.toString();
        }

        // Missing parameters default to "0"; a non-numeric value makes parseInt throw
        // NumberFormatException.
        int rowbegin = Integer.parseInt( ParamUtils.getParameterFromRequest( request, "rowBegin", false, "0" ) );
        int rowLength = Integer.parseInt( ParamUtils.getParameterFromRequest( request, "rowLength", false, "0" ) );

        int colBegin = Integer.parseInt( ParamUtils.getParameterFromRequest( request, "colBegin", false, "0" ) );
        int colLength = Integer.parseInt( ParamUtils.getParameterFromRequest( request, "colLength", false, "0" ) );
        // The config and cache manager are fetched after the window is parsed. A new connection is
        // opened for this call and closed before formatting.
        final PivotReportConfig rc = getPivotReportConfig( request );
        PivotReportCacheDataManager cacheDataManager = ( PivotReportCacheDataManager ) rc.getCacheDataManager();
        // getReportSize opens a connection of its own as well, so two are open at the same time
        // during the size query.
        Connection conn = openConnection( rc );
        String reportId = ParamUtils.getParameter( request, "resID", true );

        String uniqueTip = reportId + "_" + rc.getTableName() + "_" + "pivot";
        // getReportSize re-reads the sizes and resets shownColCount and reportColCount to the full
        // column count before the branches below compare the window with them.
        getReportSize( rc, reportId );
        MDAProcessor pivotProcessor = MDAProcessor.InitProcessor();
        JSONObject jsonShow = new JSONObject();
        if ( reportRowCount > rowbegin + rowLength && reportColCount > colBegin + colLength ) {// 正常结果
            // The command lists columns before rows: start column, start row, end column, end row;
            // colBegin 10, colLength 5, rowbegin 20, rowLength 30 gives "show;10,20,15,50".
            jsonShow = pivotProcessor.process( "show" + ";" + colBegin + "," + rowbegin + "," + ( colBegin + colLength ) + "," + ( rowbegin + rowLength ), conn, uniqueTip );
            shownColCount = colLength;
        } else if ( reportRowCount > rowbegin + rowLength && reportColCount <= colBegin + colLength ) {// 末列数据
            if ( colBegin != 0 ) {
                // Shifts the window back so it ends at reportColCount and keeps colLength columns; reportColCount 40
                // with colLength 15 requests columns 25 to 40.
                jsonShow = pivotProcessor.process( "show" + ";" + ( reportColCount - colLength ) + "," + rowbegin + "," + reportColCount + "," + ( rowbegin + rowLength ), conn, uniqueTip );
                if ( reportColCount > colLength ) {
                    shownColCount = colLength;
                }
            } else {
                // From column 0, the window runs to the last column, and shownColCount keeps the
                // full count from getReportSize.
                jsonShow = pivotProcessor.process( "show" + ";" + colBegin + "," + rowbegin + "," + reportColCount + "," + ( rowbegin + rowLength ), conn, uniqueTip );
            }
        } else if ( reportRowCount <= rowbegin + rowLength && reportColCount > colBegin + colLength ) {// 尾行数据
            if ( rowbegin != 0 ) {
                // Shifts the window back so it ends at reportRowCount and keeps rowLength rows; reportRowCount 100 with
                // rowLength 30 requests rows 70 to 100.
                jsonShow = pivotProcessor.process( "show" + ";" + colBegin + "," + ( reportRowCount - rowLength ) + "," + ( colBegin + colLength ) + "," + reportRowCount, conn, uniqueTip );
            } else {
                // From row 0, the request runs to the last row and keeps the requested columns.
                jsonShow = pivotProcessor.process( "show" + ";" + colBegin + "," + rowbegin + "," + ( colBegin + colLength ) + "," + reportRowCount, conn, uniqueTip );
            }
            // Both tail-row branches set the block width to the requested colLength.
            shownColCount = colLength;
        } else {// 尾行尾列
            // Both ends are clamped to the report size here, without shifting the window back.
            jsonShow = pivotProcessor.process( "show" + ";" + colBegin + "," + rowbegin + "," + reportColCount + "," + reportRowCount, conn, uniqueTip );
            if ( reportColCount > colLength ) {
                if ( colBegin != 0 ) {
                    shownColCount = colLength;
                }
            }
        }
        // Only some branches assign shownColCount, so otherwise the column count from getReportSize is
        // used as the block width.
        closeConnection( conn );
        // shownColCount is the block width formateJSON uses to cut each data row into lines.
        JSONObject rlt = formateJSON( jsonShow, cacheDataManager, shownColCount );
        return rlt.toString();
    }

    /**
     * 重新封装引擎数据(json对象)，添加corner数据
     *
     * @param jsonShow  报表数据json
     * @param cdm       报表缓存数据管理
     * @param colLength 每行数据的列数
     * @return JSONObject 封装后的json报表数据
     */
    public JSONObject formateJSON( JSONObject jsonShow, PivotReportCacheDataManager cdm, int colLength ) throws JSONException {

        // Assembles the page payload: title, foot, corner, row headers, column headers and data.
        JSONObject rlt = new JSONObject();
        PivotReportConfig reportConfig = cdm.getReportConfig();
        //获取corner数据
        Object[][] cornerData = createCornerData(reportConfig);
        // Area codes used here: 0 corner, 1 column header, 2 row header, 3 data.
        JSONArray cornerJSON = toCellJSON(cornerData, cdm, (byte) 0, 0, 0);
        // Row headers are area 2 and column headers area 1. Each header line is one path from the
        // root to a leaf.
        JSONArray rowDataJSON = getHeaderFormateJSON(jsonShow, "rowheader", 2);
        applyCellStyles( rowDataJSON, reportConfig, (byte) 2 );
        JSONArray colDataJSON = getHeaderFormateJSON(jsonShow, "colheader", 1);
        applyCellStyles( colDataJSON, reportConfig, (byte) 1 );
        // Transposing after styling turns per-leaf column lines into one line per column level
        // across all columns.
        colDataJSON = transpose(colDataJSON);

        // Data blocks are colLength cells wide and styled as area 3; their alarm, link and format
        // lookups use the line index modulo the stat count.
        JSONArray dataJSON = getDataFormateJSON(jsonShow, "data", (byte) 3, colLength);
        applyCellStyles( dataJSON, reportConfig, (byte) 3 );

        // corner数据处理
        if (reportConfig.getStatMap().size() > 1) {
            // With several stats, each row-header line is repeated once per stat with the stat
            // label appended, and the corner gains one column so it stays aligned.
            cornerJSON = appendCornerValues( cornerJSON );//处理corner的样式
            rowDataJSON = expandRowStats(rowDataJSON, reportConfig.getStatMap(), reportConfig.getFieldAliasMap());//rowDataJSON数组
        }

        // Row links run before column links, and data links use the same expanded row headers, so
        // data line i pairs with row-header line i.
        addHeaderHrefParams( rowDataJSON, colDataJSON, dataJSON, reportConfig, "r" );
        addHeaderHrefParams( rowDataJSON, colDataJSON, dataJSON, reportConfig, "c" );
        addDataHrefParams( rowDataJSON, colDataJSON, dataJSON, reportConfig );

        // title and foot come from the config, not from the processor reply.
        rlt.put( "title", reportConfig.getTitle() );
        rlt.put( "foot", reportConfig.getFoot() );
        rlt.put( "cornerData", cornerJSON );
        rlt.put( "rowData", rowDataJSON );
        rlt.put( "colData", colDataJSON );
        rlt.put( "data", dataJSON );
        return rlt;
    }

    /**
     * 添加指标行position的map，用来和统计指标列表对应
     *
     * @param rowDataJSON  报表json报表行数据
     * @param reportConfig 报表配置类，可从缓存中拿出并处理
     */
    public Map<Integer, String> getRowStatsPositionMap(JSONArray rowDataJSON, PivotReportConfig reportConfig) throws JSONException {
        Map<Integer, String> rowStatsPositionMap = new HashMap<Integer, String>();
        // An empty stat map leaves the inner loops empty, so no key is written.
        int statsSize = reportConfig.getStatMap().size();
        List<String> rowDims = reportConfig.getRowDims();
        for (int i = 0; i < rowDataJSON.length(); i++) {
            JSONArray rowArray = rowDataJSON.getJSONArray(i);
            for (int j = 0; j < rowArray.length(); j++) {
                JSONObject temp = rowArray.getJSONObject(j);
                // The dimension name comes from the preceding cell (j - 1), so a matching label
                // must not be the first cell of a line; a later match in the same line overwrites
                // the earlier keys.
                if (temp.getString("v").contains("计数"))
                    for (int k = 0; k < statsSize; k++)
                        rowStatsPositionMap.put(i * statsSize + k, rowDims.get(j - 1) + " 计数");
                else if (temp.getString("v").contains("单计"))
                    for (int k = 0; k < statsSize; k++)
                        rowStatsPositionMap.put(i * statsSize + k, rowDims.get(j - 1) + " 单计");
                else if (temp.getString("v").contains("求和"))
                    for (int k = 0; k < statsSize; k++)
                        rowStatsPositionMap.put(i * statsSize + k, rowDims.get(j - 1) + " 求和");
                else if (temp.getString("v").contains("求最大值"))
                    for (int k = 0; k < statsSize; k++)
                        rowStatsPositionMap.put(i * statsSize + k, rowDims.get(j - 1) + " 求最大值");
                else if (temp.getString("v").contains("求最小值"))
                    for (int k = 0; k < statsSize; k++)
                        rowStatsPositionMap.put(i * statsSize + k, rowDims.get(j - 1) + " 求最小值");
                else if (temp.getString("v").contains("求平均值"))
                    for (int k = 0; k < statsSize; k++)
                        rowStatsPositionMap.put(i * statsSize + k, rowDims.get(j - 1) + " 求平均值");
            }
        }
        return rowStatsPositionMap;
    }

    /**
     * 添加指标列position的map，用来和统计指标列表对应
     *
     * @param colDataJSON  报表json报表列数据
     * @param reportConfig 报表配置类，可从缓存中拿出并处理
     */
    public Map<Integer, String> getColStatsPositionMap(JSONArray colDataJSON, PivotReportConfig reportConfig) throws JSONException {
        // Keyed by the column-header line index alone, one entry per line. The label uses the
        // column dimension of the preceding cell, and the first matching word in the listed order
        // wins.
        Map<Integer, String> colStatsPositionMap = new HashMap<Integer, String>();
        List<String> colDims = reportConfig.getColDims();
        for (int i = 0; i < colDataJSON.length(); i++) {
            JSONArray colArray = colDataJSON.getJSONArray(i);
            for (int j = 0; j < colArray.length(); j++) {
                JSONObject temp = colArray.getJSONObject(j);
                // A match in the first cell would read index -1 and throw, so matching words must
                // come after at least one cell.
                if (temp.getString("v").contains("计数"))
                    colStatsPositionMap.put(i, colDims.get(j - 1) + " 计数");
                else if (temp.getString("v").contains("单计"))
                    colStatsPositionMap.put(i, colDims.get(j - 1) + " 单计");
                else if (temp.getString("v").contains("求和"))
                    colStatsPositionMap.put(i, colDims.get(j - 1) + " 求和");
                else if (temp.getString("v").contains("求最大值"))
                    colStatsPositionMap.put(i, colDims.get(j - 1) + " 求最大值");
                else if (temp.getString("v").contains("求最小值"))
                    colStatsPositionMap.put(i, colDims.get(j - 1) + " 求最小值");
                else if (temp.getString("v").contains("求平均值"))
                    colStatsPositionMap.put(i, colDims.get(j - 1) + " 求平均值");
            }
        }
        return colStatsPositionMap;
    }



    /**
     * 获取报表行头列头数据
     *
     * @param jsonShow 报表数据
     * @param header   行头或者列头字符串
     * @param area     数据类型
     * @return JSONArray 封装后的json报表数据
     */
    public JSONArray getHeaderFormateJSON( JSONObject jsonShow, String header, int area ) throws JSONException {
        // Flattens the tree under the header key into one line per leaf. Each line holds the
        // values along the path, padded with empty cells up to the depth getTotalLevel found.
        int level = 0;// 表头层级
        JSONArray headerFormateJSON = new JSONArray();// 报表表头格式化字符串
        // The header key must hold an array; getJSONArray throws JSONException otherwise.
        JSONArray headerJSON = jsonShow.getJSONArray( header );// 获取报表表头json数据

        // 存储每一行表头信息
        JSONArray arr = new JSONArray();
        JSONObject cell = new JSONObject();

        for ( int i = 0; i < headerJSON.length(); i++ ) {
            JSONObject headerJSONValues = headerJSON.getJSONObject( i );
            // getTotalLevel runs just before each top-level entry is processed, so each entry is
            // padded to the depth computed for it.
            getTotalLevel( headerJSONValues, level );
            // The same path array and cell object are handed to every top-level entry.
            processChildHeaderJSONValues( headerJSONValues, cell, arr, headerFormateJSON, area, headerTotalLevel, level );
        }
        return headerFormateJSON;
    }

    /**
     * 求得行头列头表头的最大层数
     *
     * @param headerJSONValues 报表表头json数据
     * @param level            表头层级
     */
    public void getTotalLevel( JSONObject headerJSONValues, int level ) throws JSONException {
        // Entries without a length key are leaves and leave headerTotalLevel unchanged.
        if ( headerJSONValues.has( "length" ) ) {
            // level is passed by value, so each call counts its own depth: a top group is 1 and
            // its children's groups are 2.
            level++;
            int flag = 0;
            // Values holds the child entries, each with Value, childrenCellNum and, when non-zero,
            // children.
            JSONArray headerJSONValueArray = headerJSONValues.getJSONArray( "Values" );
            // The loop bound comes from the "length" key and the child count from
            // "childrenCellNum", not from the array sizes, so both must match the arrays or
            // getJSONObject throws.
            for ( int i = 0; i < headerJSONValues.getInt( "length" ); i++ ) {
                JSONObject childHeaderJSONValue = ( JSONObject ) headerJSONValueArray.get( i );
                flag += ( Integer ) childHeaderJSONValue.get( "childrenCellNum" );
                if ( ( Integer ) childHeaderJSONValue.get( "childrenCellNum" ) != 0 ) {
                    JSONArray childHeaderJSONValueArray = childHeaderJSONValue.getJSONArray( "children" );
                    for ( int k = 0; k < ( Integer ) childHeaderJSONValue.get( "childrenCellNum" ); k++ ) {
                        JSONObject grandChildHeaderJSONValue = childHeaderJSONValueArray.getJSONObject( k );
                        getTotalLevel( grandChildHeaderJSONValue, level );
                    }
                }
            }
            if ( flag == 0 ) {
                // The field ends up holding the depth of the last group whose children are all
                // leaves; getHeaderFormateJSON reads it right after this call as the depth to pad
                // to.
                headerTotalLevel = level;
            }
        }
    }

    /**
     * 递归得到某节点的所有子节点数据
     *
     * @param headerJSONValues  报表表头json数据
     * @param cell              当前单元格
     * @param arr               存储每一行表头信息
     * @param headerFormateJSON 格式化后的表头数据
     * @param area              数据类型
     * @param totalLevel        表头最大层级
     * @param level             表头层级
     */
    public void processChildHeaderJSONValues( JSONObject headerJSONValues, JSONObject cell, JSONArray arr, JSONArray headerFormateJSON,
                                              int area, int totalLevel, int level ) throws JSONException {
        // Entries without a length key add nothing; leaves are emitted by their parent's loop
        // below.
        if ( !headerJSONValues.has( "length" ) )
            return;
        // level becomes the one-based depth of the children in Values. With totalLevel 3, a leaf
        // at depth 2 gets one empty cell appended before its line is emitted.
        level++;
        JSONArray headerJSONValueArray = headerJSONValues.getJSONArray( "Values" );
        for ( int i = 0; i < headerJSONValues.getInt( "length" ); i++ ) {
            JSONObject childHeaderJSONValue = ( JSONObject ) headerJSONValueArray.get( i );
            // 处理节点
            while ( arr.length() >= level ) {
                // Trims the path to ancestors only before this child is appended; at level 2,
                // entries are removed from index 1 until one remains.
                arr = removeAt( arr, level - 1 );
            }
            // Reassigning cell only changes the local reference; the caller's object is never
            // modified.
            cell = new JSONObject();
            // a is the area code passed in, and v is the child's Value.
            cell.put( "a", area );
            cell.put( "v", childHeaderJSONValue.get( "Value" ) );
            arr.put( cell );
            // 若没有子节点
            if ( ( Integer ) childHeaderJSONValue.get( "childrenCellNum" ) == 0 ) {
                // 已到最大层级
                if ( totalLevel == level ) {
                    // Snapshot by string round trip, because arr keeps changing as later siblings
                    // are visited and a shared reference would change with it.
                    JSONArray ja = new JSONArray( arr.toString() );
                    headerFormateJSON.put( ja );
                    // After a full-depth line is emitted, the leaf is popped, so the next sibling
                    // is appended at the same depth.
                    if ( arr.length() >= 1 ) {
                        arr = removeAt( arr, arr.length() - 1 );// 移除arr元素
                    }
                } else {
                    // For a shallower leaf, anything beyond its own depth is cut first, and then
                    // the padding cells are added.
                    int n = level;
                    while ( arr.length() > n ) {
                        arr = removeAt( arr, n - 1 );// 新遍历行时，清除arr
                    }
                    // 不足最大层级时用空单元格补齐
                    for ( int m = 0; m < totalLevel - level; m++ ) {
                        cell = new JSONObject();
                        cell.put( "a", area );
                        cell.put( "v", "" );
                        arr.put( cell );
                    }
                    JSONArray ja = new JSONArray( arr.toString() );
                    headerFormateJSON.put( ja );

                }
            } else {
                // A non-zero childrenCellNum requires a children array of at least that length.
                JSONArray childHeaderJSONValueArray = childHeaderJSONValue.getJSONArray( "children" );
                // 有子节点时也要清除arr
                while ( arr.length() > level ) {
                    // Before descending, anything deeper than this node is cut, leaving the path
                    // as ancestors plus this node.
                    arr = removeAt( arr, level );
                }
                // Children are visited in array order, so output lines follow the tree's
                // left-to-right order.
                for ( int k = 0; k < ( Integer ) childHeaderJSONValue.get( "childrenCellNum" ); k++ ) {
                    JSONObject grandChildHeaderJSONValue = childHeaderJSONValueArray.getJSONObject( k );
                    processChildHeaderJSONValues( grandChildHeaderJSONValue, cell, arr, headerFormateJSON, area, totalLevel, level );
                }
            }
        }
    }

    /**
     * 获取报表主数据
     *
     * @param jsonShow   报表数据
     * @param header     主数据字符串
     * @param attributeA 数据类型
     * @param colLength  每行数据的列数
     * @return JSONArray 封装后的json报表数据
     */
    public JSONArray getDataFormateJSON( JSONObject jsonShow, String header, byte attributeA, int colLength ) throws JSONException {
        JSONArray dataFormateJSON = new JSONArray();// 报表主数据格式化字符串
        // A missing data key yields an empty array, which formateJSON passes on as the data.
        if ( jsonShow.has( header ) ) {
            // arr is shared across rows, so cells left over when a row's length is not a multiple
            // of colLength begin the next row's first block.
            JSONArray arr = new JSONArray();// 存储每一行数据信息
            JSONArray dataJSON = jsonShow.getJSONArray( header );// 获取报表数据json数据
            List<List<JSONArray>> dataList = new ArrayList<List<JSONArray>>();// 存储每一行数据信息
            for ( int i = 0; i < dataJSON.length(); i++ ) {
                List<JSONArray> meaList = new ArrayList<JSONArray>();// 存储每一度量的数据信息
                JSONObject dataJSONValues = dataJSON.getJSONObject( i );
                // Values is rebuilt from its text, so the blocks hold new JSON values that are
                // separate from jsonShow.
                JSONArray dataValues = new JSONArray( dataJSONValues.get( "Values" ).toString() );
                for ( int j = 0; j < dataValues.length(); j++ ) {
                    JSONObject cell = new JSONObject();
                    cell.put( "a", attributeA );
                    // Both a missing value and the text "null" are shown as an empty cell.
                    if ( dataValues.get( j ) == null || "null".equals( dataValues.get( j ).toString() ) ) {
                        cell.put( "v", "" );
                    } else {
                        cell.put( "v", dataValues.get( j ) );
                    }

                    arr.put( cell );
                    // Splits one row's values into blocks of colLength cells; colLength must not
                    // be 0 because the modulo would throw ArithmeticException.
                    if ( ( j + 1 ) % colLength == 0 ) {
                        meaList.add( arr );
                        arr = new JSONArray();
                    }
                }
                dataList.add( meaList );
            }
            // The block count is taken from the first row, so an empty data array throws here;
            // output is block-major, for example r0b0, r1b0, r0b1, r1b1 for 2 rows of 2 blocks.
            int flag = dataList.get( 0 ).size();
            // Lines are emitted block by block: the first block of every row, then the second
            // block of every row.
            for ( int i = 0; i < flag; i++ ) {
                for ( int j = 0; j < dataList.size(); j++ ) {
                    dataFormateJSON.put( dataList.get( j ).get( i ) );
                }
            }
        }
        return dataFormateJSON;
    }

    /**
     * 获取报表数据,滚动时调用的方法
     *
     * @param reportId
     * @param cacheDataManager
     * @param rowBegin
     * @param colBegin
     * @param rowLength
     * @param colLength
     * @return 报表json数据
     */
    public JSONObject getData( String reportId, PivotReportCacheDataManager cacheDataManager, int rowBegin, int colBegin, int rowLength, int colLength ) throws Exception, JSONException {
        // A null or empty id falls back to the id held by the cache manager.
        if ( reportId == null || "".equals( reportId ) ) {
            reportId = cacheDataManager.getReportId();
        }
        // Each call re-runs seleAll and appeAll before show, so the processor state is rebuilt
        // from the config on every call, including each export page.
        processSeleAllAndAppeAllCommands( cacheDataManager, reportId );
        PivotReportConfig rc = cacheDataManager.getReportConfig();
        // Runs before reportRowCount is compared below, so the comparisons see the size it computes.
        getReportSize( rc, reportId );
        // The connection is opened after the processor commands and the size query, each of which
        // opened and closed connections of their own.
        Connection conn = openConnection( rc );
        String uniqueTip = reportId + "_" + rc.getTableName() + "_" + "pivot";
        MDAProcessor pivotProcessor = MDAProcessor.InitProcessor();
        JSONObject jsonShow = new JSONObject();
        if ( reportRowCount > rowBegin + rowLength ) {// 正常结果
            // The end column is shownColCount, the column count from getReportSize.
            jsonShow = pivotProcessor.process( "show" + ";" + colBegin + "," + rowBegin + "," + shownColCount + "," + ( rowBegin + rowLength ), conn, uniqueTip );
        } else if ( reportRowCount <= rowBegin + rowLength ) {// 尾行数据
            if ( rowBegin != 0 ) {
                jsonShow = pivotProcessor.process( "show" + ";" + colBegin + "," + rowBegin + "," + shownColCount + "," + reportRowCount, conn, uniqueTip );
            } else {
                jsonShow = pivotProcessor.process( "show" + ";" + colBegin + "," + rowBegin + "," + shownColCount + "," + reportRowCount, conn, uniqueTip );
            }
        } else {// 尾行尾列
            jsonShow = pivotProcessor.process( "show" + ";" + colBegin + "," + rowBegin + "," + shownColCount + "," + reportRowCount, conn, uniqueTip );
        }
        // The connection is closed before formatting, so a formatting failure does not hold it.
        closeConnection( conn );
        // The block width passed is shownColCount, the value set by getReportSize above.
        JSONObject rlt = formateJSON( jsonShow, cacheDataManager, shownColCount );
        return rlt;
    }

    /**
     * 获取报表数据
     *
     * @param request
     * @param cacheDataManager
     * @param rowBegin
     * @param colBegin
     * @param rowLength
     * @param colLength
     * @return 报表json数据
     */
    public JSONObject getData( HttpServletRequest request, PivotReportCacheDataManager cacheDataManager, int rowBegin, int colBegin, int rowLength, int colLength ) throws Exception, JSONException {
        // Takes reportId from resID or from the cache manager, then delegates. The export loops
        // call it with colBegin 0 and colLength 0.
        String reportId = ParamUtils.getParameter( request, "resID", true );
        if ( reportId == null || "".equals( reportId ) ) {
            reportId = cacheDataManager.getReportId();
        }
        // The column window arguments are passed on unchanged.
        return getData( reportId, cacheDataManager, rowBegin, colBegin, rowLength, colLength );
    }

    public JSONObject getData( PivotReportCacheDataManager cacheDataManager, int colBegin, int rowBegin, int colLength, int rowLength ) throws Exception, JSONException {
        return null;
    }

    /**
     * 单元格参数添加
     *
     * @param rowDataJSON  行表头json数据
     * @param colDataJSON  列表头json数据
     * @param dataJSON     主体数据
     * @param reportConfig 报表配置类，可从缓存中拿出并处理
     * @param type         点击行列标识
     */
    private void addHeaderHrefParams( JSONArray rowDataJSON, JSONArray colDataJSON, JSONArray dataJSON, PivotReportConfig reportConfig, String type ) throws JSONException {
        // The casts require getRowDims and getColDims to return ArrayList instances, or
        // ClassCastException is thrown.
        ArrayList<String> rowFieldsList = ( ArrayList<String> ) reportConfig.getRowDims();
        ArrayList<String> colFieldsList = ( ArrayList<String> ) reportConfig.getColDims();

        // Raw HashMaps are used here; keys are field names and values are header cell texts.
        HashMap rowParamMap = null;
        HashMap colParamMap = null;
        // endsWith is true for "r" and for an empty string; any other value takes the column path.
        if ( "r".endsWith( type ) ) {
            // Loops over data lines but reads header lines, so rowDataJSON needs at least as many
            // lines as dataJSON.
            for ( int i = 0; i < dataJSON.length(); i++ ) {
                JSONArray row = rowDataJSON.getJSONArray( i );
                // Row parameters are rebuilt for each line from that line's header cells, and
                // every cell in the line receives the same text plus its own value under the
                // measure name.
                rowParamMap = getRowParamMap( reportConfig, rowDataJSON, rowFieldsList, i );
                for ( int j = 0; j < row.length(); j++ ) {
                    JSONObject cell = row.getJSONObject( j );
                    setHeaderCellHrefParams( cell, rowParamMap, type );
                }
            }
        } else {
            // Column-header lines are iterated after transposition, so line i is one column level.
            for ( int i = 0; i < colDataJSON.length(); i++ ) {
                JSONArray row = colDataJSON.getJSONArray( i );
                for ( int j = 0; j < row.length(); j++ ) {
                    JSONObject cell = row.getJSONObject( j );
                    // Cell j takes parameters built from column j across all column lines, so
                    // every cell in one column shares the same map.
                    colParamMap = getColParamMap( colDataJSON, colFieldsList, j );
                    setHeaderCellHrefParams( cell, colParamMap, type );
                }
            }
        }
    }

    /**
     * 在单元格中添加参数
     *
     * @param cell     当前单元格
     * @param paramMap 参数map
     * @param type     点击主体，行表头或列表头
     */
    private void setHeaderCellHrefParams( JSONObject cell, HashMap paramMap, String type ) throws JSONException {
        // Builds a name=value&name=value string from the map.
        String params = "";
        String paramName = "";
        if ( "r".equals( type ) ) {
            // A null paramMap throws NullPointerException here; the callers always pass a map
            // built by getRowParamMap or getColParamMap.
            Iterator it = paramMap.keySet().iterator();
            while ( it.hasNext() ) {
                String fieldName = it.next().toString();
                // Every map value must be non-null, since toString is called on it.
                String fieldValue = paramMap.get( fieldName ).toString();
                if ( "".equals( params ) ) {
                    params = fieldName + "=" + fieldValue;
                } else {
                    // Each pair is prepended, so the result lists pairs in reverse of the HashMap
                    // iteration order, which is unspecified.
                    params = fieldName + "=" + fieldValue + "&" + params;
                }
            }
            //加入行表头所在测量的名字和字段
            String fieldName = paramMap.get( "MEASURES" ) + "";
            // For row headers the measure name becomes one more key carrying the cell's own value,
            // so a map {MEASURES: sales} on cell East adds sales=East in front. A missing MEASURES
            // gives the key null.
            String fieldValue = cell.getString( "v" );
            if ( "".equals( params ) ) {
                params = fieldName + "=" + fieldValue;
            } else {
                params = fieldName + "=" + fieldValue + "&" + params;
            }
        } else {
            // Column headers get only the column map pairs, without a measure pair.
            Iterator it = paramMap.keySet().iterator();
            while ( it.hasNext() ) {
                String fieldName = it.next().toString();
                String fieldValue = paramMap.get( fieldName ).toString();
                if ( "".equals( params ) ) {
                    params = fieldName + "=" + fieldValue;
                } else {
                    params = fieldName + "=" + fieldValue + "&" + params;
                }
            }
        }
        // The parameters are stored as plain text, unlike data cells, whose hrefParams are
        // Base64-encoded JSON.
        cell.put( "hrefParams", params );
    }

	/**
	 * Caches the generated fast-report XML and returns a schema id for
	 * "reportDefineId=<id>&resType=12".
	 */
	public String createDrillReport(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The config and cache manager come from the request as for display, so the drill uses the
		// same cached document.
		PivotReportConfig pivotConfig = getPivotReportConfig(request);
		PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) pivotConfig
				.getCacheDataManager();
		// resID and hrefParam are read from the request through Base64Util.Base64Decode. reportId
		// then serves as the fast-report name for the saved query lookup.
		String reportId = Base64Util.Base64Decode("resID", request);
		String hrefParam = Base64Util.Base64Decode("hrefParam", request);
		// The fast-report raq directory is both where saved query files are copied to and the
		// reportPath given to buildDrillDocument.
		String filePath = NGRPathUtils.getFastReportRaqFilePath();
		// 快报模板内容
		Document fdoc = buildDrillDocument(cacheDataManager, request, reportId,
				filePath, hrefParam);
		// 缓存快报模板
		String xmlStr = XMLUtils.doc2Strng(fdoc);
		// The XML text itself is registered with ReportConfigManager, and the returned id goes
		// into a SchemaDefine.
		String reportDefineId = ReportConfigManager.getInstance()
				.cacheReportConfig(xmlStr);
		// The parameter string takes the form reportDefineId=<id>&resType=12.
		String params = "reportDefineId=" + reportDefineId + "&resType=12";
		// The caller receives only the SchemaPool id, not the report definition id.
		String schemaID = SchemaPool.putSchema(new SchemaDefine(params));
		return schemaID;
	}

	/**
	 * A separator is inserted only when filePath lacks a trailing "/", so "/data" and "r" give
	 * "/data/r.xml". Write errors are printed, not rethrown.
	 */
	private void writeDefineFile(String defineName, String filePath,
			String content) {
		IDataWriter idw = null;
		OutputStream os = null;
		try {
			idw = IOManagerUtils.getWriter();
			
			String path = "";
			if(filePath.endsWith("/")){
				path = filePath + defineName + ".xml";
			} else {
				path = filePath + "/" + defineName + ".xml";
			}
			os = idw.getOutputStream(path);
			os.write(content.getBytes("utf-8"));
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				os.close();
				idw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the fast-report document for a drill from the cached pivot config. The root is
	 * renamed to fastreport, the layout is dropped, and dims and stats are turned into
	 * selectFields.
	 */
	private Document buildDrillDocument(
			PivotReportCacheDataManager cacheDataManager,
			HttpServletRequest request, String fastId, String reportPath, String hrefParam)
			throws Exception {
		// Reads the pivot config's own document; fdoc below is a clone that receives all edits.
		PivotReportConfig pivotConfig = cacheDataManager.getReportConfig();
		Document pConfigDoc = pivotConfig.getDoc();

		// 解析参数字符串，map之中的键值分别是：维度值，度量值以及其他参数
		Map degreeValueMap = parseDrillParams(hrefParam);
		// Filtrate values are keyed by field title, with a later duplicate overriding an earlier
		// one.
		Map filterMap = getFiltrateMap(pConfigDoc);
		// The measure name is taken from the MEASURES pair of hrefParam, and it selects the single
		// stat field kept below.
		String degreeValue = parseMeasureName(hrefParam);

		Element pDocRoot = pConfigDoc.getRootElement();
		// The original document must have a dataset child with datasource and name attributes; a
		// missing child throws NullPointerException.
		String datasourceName = pDocRoot.getChild("dataset").getAttributeValue(
				"datasource");
		String datasetName = pDocRoot.getChild("dataset").getAttributeValue(
				"name");
		// All edits below go to the clone, because pDocRoot from the original document is still
		// read afterwards for params and dataset.
		Document fdoc = (Document) pConfigDoc.clone();
		Document fDatasetDoc = XMLUtils
				.getDatasetDoc(datasourceName, datasetName);
		// The standalone dataset document is cloned into datasets, and its full text is also
		// stored under realDataset.
		Element datasetElement = (Element) fDatasetDoc.getRootElement().clone();
		XMLUtils.addToDocument(fdoc, "datasets", datasetElement);
		// The dataset text is stored as a string child, separate from the element added just
		// before it.
		XMLUtils.addToDocument(fdoc, "realDataset",
				XMLUtils.doc2Strng(fDatasetDoc));

		Element fDocRoot = fdoc.getRootElement();
		// layout is removed before the root is renamed fastreport.
		fDocRoot.removeChild("layout");
		fdoc.getRootElement().setName("fastreport");
		// buttomTitle's text moves into a new foot element, and buttomTitle is removed.
		Element foot = new Element("foot");
		foot.setText(pDocRoot.getChildText("buttomTitle"));
		fDocRoot.removeChild("buttomTitle");
		fDocRoot.addContent(foot);
		// Fixed settings are added: recodeConfig with both flags set to no, statPosition 2 and
		// groupStyle 1.
		Element recodeConfig = new Element("recodeConfig");
		recodeConfig.setAttribute("recodePosition", "no");
		recodeConfig.setAttribute("isPrintRecod", "no");
		fDocRoot.addContent(recodeConfig);
		Element statPosition = new Element("statPosition");
		statPosition.setText("2");
		fDocRoot.addContent(statPosition);
		Element groupStyle = new Element("groupStyle");
		groupStyle.setText("1");
		fDocRoot.addContent(groupStyle);
		// fdoc must already have a mainDataSourceName child; it keeps the pivot's value.
		fDocRoot.getChild("mainDataSourceName").setText(
				pDocRoot.getChildText("mainDataSourceName"));
		// mainDatasetName is filled from the main data source name and replaces mainDataset.
		Element mainDatasetName = new Element("mainDatasetName");
		mainDatasetName.setText(pDocRoot.getChildText("mainDataSourceName"));
		fDocRoot.removeChild("mainDataset");
		fDocRoot.addContent(mainDatasetName);
		// Params are adjusted first, using the saved query for fastId under reportPath.
		applySavedQueryParams(pDocRoot, fdoc, fastId, reportPath);

		// A new datasets element holding a clone of the original dataset is appended to the root.
		Element datasets = new Element("datasets");
		addMainDataset(pDocRoot, datasets);

		fDocRoot.addContent(datasets);
		// The dimension and stat fields go into one selectFields element in the order colDims,
		// rowDims, stats.
		Element selectFields = new Element("selectFields");
		// Column dimensions are added before row dimensions, and the measure field comes last.
		// This order is the order of the fields in selectFields.
		addDimSelectFields(fdoc, "colDims", selectFields, degreeValueMap, filterMap, fastId);
		addDimSelectFields(fdoc, "rowDims", selectFields, degreeValueMap, filterMap, fastId);
		// The measure's filter is built through FastFieldFilterData from fdoc and the measure name
		// before the field is added.
		addStatSelectField(fdoc, "stats", selectFields, degreeValue, 
				getMeasureDataFilter(request, fdoc, degreeValue, fastId));
		fDocRoot.addContent(selectFields);
		// groupFields carries only showDetail yes; no group field is listed.
		Element groupFields = new Element("groupFields");
		groupFields.setAttribute("showDetail", "yes");
		fdoc.getRootElement().addContent(groupFields);
		// These removals must stay after the selectFields calls above, which read colDims, rowDims
		// and stats from fdoc.
		fdoc.getRootElement().removeChild("rowDims");
		fdoc.getRootElement().removeChild("colDims");
		fdoc.getRootElement().removeChild("filtrate");// 快报不需要filtrate
		fdoc.getRootElement().removeChild("stats");// 快报不需要stats

		return fdoc;
	}

	/**
	 * Only the first stat whose fieldValue equals fieldName is added. If nothing matches, no field
	 * is added.
	 */
	private void addStatSelectField(Document fdoc, String key, Element selectFields, 
			String fieldName, String dataFilter){
		// The stats element must exist in fdoc; a missing one throws NullPointerException.
		Element stats = fdoc.getRootElement().getChild(key);
		List statsList = stats.getChildren();
		for (int i = 0; i < statsList.size(); i++) {
			Element stat = (Element) statsList.get(i);
			// A stat is matched on its fieldValue attribute against the measure name.
			if(!fieldName.equals(stat.getAttributeValue("fieldValue"))){
				continue;
			}
			// The field takes name from fieldValue, title from field and dataType from
			// dataTypeNum. The rest are fixed defaults, with width 99 and order no.
			Element field = new Element("field");
			field.setAttribute("name", stat.getAttributeValue("fieldValue"));// name
			field.setAttribute("title", stat.getAttributeValue("field"));// title
			field.setAttribute("dataType", stat.getAttributeValue("dataTypeNum"));// dataType
			field.setAttribute("order", "no");// order
			field.setAttribute("width", "99");// width
			field.setAttribute("dispFormat", "");// dispformat
			field.setAttribute("dispExp", "");// dispexp
			field.setAttribute("dispDatasets", "");// dispdatasets
			field.setAttribute("dispDatasetsAlias", "");// dispdatasetsalias
			field.setAttribute("isCompute", "no");// iscompute
			field.setAttribute("statExp", "no");// statexp
			field.setAttribute("statFormat", "");// statformat
			// dataFilter is the comma-joined list from getMeasureDataFilter, or "" when that XML
			// failed to parse.
			field.setAttribute("dataFilter", dataFilter);// datafilter
			field.setAttribute("href", "");// href
			field.setAttribute("param", "");// param
			field.setAttribute("exp", "");// exp
			selectFields.addContent(field);
			break;
		}
	}
	
	/**
	 * The data element texts are joined with commas, so texts "1" and "2" give "1,2". If the XML
	 * cannot be parsed, "" is returned.
	 */
	private String getMeasureDataFilter(HttpServletRequest request, 
			Document doc, String degreeValue, String fastId) throws Exception {
		// The list of used data starts empty, and getDataFilterXmlInfo receives it.
		String dataFilter = "";
		List<String> usedDataList = new ArrayList<String>();
		String strXML = null;
		List<Object> dataList = null;
		try {
			// Any Throwable from building the filter data, including Errors, is wrapped in a plain
			// Exception and rethrown.
			FastFieldFilterData ffd = new FastFieldFilterData(request);
			dataList = ffd.genDataList(doc, degreeValue);
			strXML = ffd.getDataFilterXmlInfo(dataList, usedDataList);
		}catch(Throwable e){
			e.printStackTrace();
			throw new Exception(e);
		}
		
		// Values are joined with commas in document order, with none after the last.
		StringBuffer sb = new StringBuffer();
		try {
			// A parse failure is printed and leaves dataFilter as "".
			org.dom4j.Document doc4j = DocumentHelper.parseText(strXML);
			org.dom4j.Element datas4j = doc4j.getRootElement();
			for (int i = 0; i < datas4j.elements("data").size(); i++) {
				org.dom4j.Element data4j = (org.dom4j.Element)datas4j.elements("data").get(i);
				sb.append(data4j.getText());
				if (i != datas4j.elements("data").size()-1)
					sb.append(",");
			}
			dataFilter = sb.toString();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return dataFilter;
	}

	private void addDimSelectFields(Document pConfigDoc, String key,
			Element selectFields, Map<String, String> degreeValueMap, 
			Map<String, String> filterMap, String fastId) {
		// Adds one field per child of the colDims or rowDims element, in document order. A missing
		// element makes getChildren throw NullPointerException.
		Element dims = pConfigDoc.getRootElement().getChild(key);
		List dimsList = dims.getChildren();
		// Every dimension gets a field, filtered or not; unfiltered ones get ALLDATA below.
		for (int i = 0; i < dimsList.size(); i++) {
			Element dim = (Element) dimsList.get(i);
			Element field = new Element("field");
			String dataFilter = "";
			// Precedence for a dimension filter: the drill value keyed by the dimension title,
			// then the filtrate entry by title, then the filtrate entry by fieldValue. If none is
			// found, the filter becomes ALLDATA.
			if(degreeValueMap.get(dim.getAttributeValue("field")) == null){
				dataFilter = filterMap.get(dim.getAttributeValue("field"));
				if(dataFilter == null){
					dataFilter = filterMap.get(dim.getAttributeValue("fieldValue"));
				}
			} else {
				dataFilter = degreeValueMap.get(dim.getAttributeValue("field"));
				if(dataFilter == null){
					dataFilter = filterMap.get(dim.getAttributeValue("fieldValue"));
				}
			}
			// 去掉值末尾多余的“，”
			if(dataFilter != null && dataFilter.endsWith(",")){
				// A filtrate text of "North,South," becomes "North,South"; only one trailing comma
				// is removed.
				dataFilter = dataFilter.substring(0, dataFilter.length()-1);
			}
			
			// Name, title and data type are mapped from the dimension as for the stat field.
			field.setAttribute("name", dim.getAttributeValue("fieldValue"));// name
			field.setAttribute("title", dim.getAttributeValue("field"));// title
			field.setAttribute("dataType", dim.getAttributeValue("dataTypeNum"));// dataType
			field.setAttribute("order", "no");// order
			field.setAttribute("width", "99");// width
			field.setAttribute("dispFormat", "");// dispformat
			field.setAttribute("dispExp", "");// dispexp
			field.setAttribute("dispDatasets", "");// dispdatasets
			field.setAttribute("dispDatasetsAlias", "");// dispdatasetsalias
			field.setAttribute("isCompute", "no");// iscompute
			field.setAttribute("statExp", "no");// statexp
			field.setAttribute("statFormat", "");// statformat
			// No drill value and no filtrate entry leaves dataFilter null, which becomes ALLDATA.
			if(dataFilter == null) {
				field.setAttribute("dataFilter", "ALLDATA");// dataFilter
			} else {
				field.setAttribute("dataFilter", dataFilter);// dataFilter
			}
			field.setAttribute("href", "");// href
			field.setAttribute("param", "");// param
			field.setAttribute("exp", "");// exp
			//解决空值显示
			field.setAttribute("nullValue",dim.getAttributeValue("nullValue"));
			selectFields.addContent(field);
		}
	}
	
	/**
	 * The value of the last MEASURES entry wins. A null or empty hrefParam returns "".
	 */
	private String parseMeasureName(String hrefParam) {
		// Returns the value of the last MEASURES pair found.
		String DrgeeValue = "";
		if (hrefParam != null && !hrefParam.equals("")) {
			// Text after the last ; is dropped. "area:North;MEASURES:sales;" loses nothing, but
			// "area:North;MEASURES:sales" loses the MEASURES pair and returns "".
			if (hrefParam.lastIndexOf(";") != -1) {
				hrefParam = hrefParam.substring(0 , hrefParam.lastIndexOf(";"));
			}
			String[] arr1 = hrefParam.split(";");
			for (int i = 0; arr1 != null && i < arr1.length; i++) {
				// A MEASURES segment without a colon makes arr2[1] throw
				// ArrayIndexOutOfBoundsException.
				String[] arr2 = arr1[i].split(":");
				if (arr2[0].equals("MEASURES")) {
					DrgeeValue = arr2[1];
				}
			}
		}
		return DrgeeValue;
	}
	
	/**
	 * Splits "name:value" pairs on ';' and keeps only pairs with exactly one ':'. A later
	 * duplicate name overwrites an earlier one. For example, "area:North;MEASURES:sales;" gives
	 * {area=North, MEASURES=sales}, and the empty segment after the last ';' is dropped by split.
	 */
	private Map parseDrillParams(String hrefParam) {
		// Keys are dimension titles or MEASURES, matching how getRowParamMap names them.
		Map<String, String> map = new HashMap<String, String>();
		String[] arr1 = hrefParam.split(";");
		for (int i = 0; arr1 != null && i < arr1.length; i++) {
			String[] arr2 = arr1[i].split(":");
			if (arr2 != null && arr2.length == 2) {
				map.put(arr2[0], arr2[1]);
			}
		}
		return map;
	}

	/**
	 * Maps each filtrate field to its text, and a later duplicate field wins. A missing filtrate
	 * element is caught and yields an empty map.
	 */
	private Map<String, String> getFiltrateMap(Document configDoc) {
		// Keys are the filtrate entries' field attributes and values their texts, for example
		// {region: "North,South,"}.
		Map<String, String> rlt = new HashMap<String, String>();
		try{
		List<Element> filterList = configDoc.getRootElement()
				.getChild("filtrate").getChildren();

		// Each child of filtrate is taken, whatever its element name.
		for (int i = 0; filterList != null && i < filterList.size(); i++) {
			Element filterElement = filterList.get(i);
			rlt.put(filterElement.getAttributeValue("field"), filterElement.getText());
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return rlt;
	}

	private void addMainDataset(Element pDocRoot, Element datasets) {
		// The clone is added, so the original dataset in pDocRoot stays in its document; a missing
		// dataset throws NullPointerException.
		datasets.addContent((Element) pDocRoot.getChild("dataset").clone());
	}

	/**
	 * Values from the saved query override each param's value. The configured value is kept as
	 * defaultValue either way.
	 */
	private void applySavedQueryParams(Element pDocRoot, Document fdoc, String savedFastName, String savedPath) {
		// Saved query values are keyed by parameter name, for filters in the 参数 group only.
		Map<String, String> pm = getSavedQueryParams(savedFastName, savedPath, fdoc);
		// fdoc must have a params element; its param children are rewritten in place.
		List<Element> pp = fdoc.getRootElement().getChild("params").getChildren();
		for (int i = 0; i < pp.size(); i++) {
			Element param = (Element) pp.get(i);
			String paramName = param.getAttributeValue("name");
			String paramValue = param.getAttributeValue("value");
			// desc is blanked on every param.
			param.setAttribute("desc", "");
			param.setAttribute("defaultValue", paramValue);
			// The value is replaced only when the saved query names the parameter; defaultValue
			// always keeps the configured value.
			if (pm.containsKey(paramName)) {
				param.setAttribute("value", pm.get(paramName));
			} else {
				param.setAttribute("value", paramValue);
			}
		}
	}

	/**
	 * Maps parameter name to editorArg for filters in the "参数" group only. The Base64 text of
	 * querys is preferred, and the saved JSON file is used only when that decodes to "". A later
	 * filter with the same name overwrites an earlier one. Any failure returns whatever was
	 * collected so far, possibly an empty map.
	 */
	private Map<String, String> getSavedQueryParams(String savedFastName, String savedPath, Document fdoc) {
		// Parameters are collected into this map, which is returned even when a step below fails.
		Map<String, String> commonQryParams = new HashMap<>();
		IDataWriter idw = null;
		try {
			String str = "";
			// The querys text is read from fdoc, which is the clone carrying any querys merged in
			// by addCommonQueryToDoc.
			Element querys =  fdoc.getRootElement().getChild("querys");
			if(querys != null){
				str = Base64Util.Base64Decode(querys.getText());
			}
			// 获取快报查询字符串
			// querys配置中为空时，取保存目录下的json串
			if ("".equals(str)) {
				idw = IOManagerUtils.getWriter();
				// The saved file is named <fastName>_arg.json unless the Drill rule below applies.
				String configName = savedFastName + "_arg.json";
				// Drill names fall back to their base config, so "salesDrill" reads
				// "sales_arg.json". The copy target always appends "Drill_arg.json", so "sales" is
				// copied to "salesDrill_arg.json".
				if(savedFastName.lastIndexOf("Drill") != -1) {
					configName = savedFastName.substring(0,savedFastName.lastIndexOf("Drill")) + "_arg.json";
				}
				final String destName = (savedFastName + "Drill_arg.json");
				// Both the source and the copy target must stay inside their directories before
				// anything is copied or read. The copy into the fast-report directory happens
				// before the content is read from the saved path.
				if (isWithin(savedPath, configName)
						&& isWithin(NGRPathUtils.getFastReportRaqFilePath(), destName)
						&& idw.fileExists(savedPath + configName)) {
					copyFile(savedPath, configName, NGRPathUtils
							.getFastReportRaqFilePath(), destName);
					str = FileUtils.getCustomFileContent(savedPath + configName);
				}
			}

			// An empty string, from both sources, yields an empty map.
			if (!"".equals(str)) {
				JSONObject jsonObject = new JSONObject(str);
				// The text must be a JSON object with a groups array. Each filter in the 参数 group
				// needs name and editorArg, or getString throws and collection stops.
				JSONArray jsonGroupArray = jsonObject.getJSONArray("groups");
				for (int i = 0; i < jsonGroupArray.length(); i++) {
					JSONObject jsonGroupObject = jsonGroupArray
							.getJSONObject(i);
					// 只关注参数分组
					if ("参数".equals(jsonGroupObject.getString("name"))) {
						JSONArray jsonFiltersArray = jsonGroupObject
								.getJSONArray("filters");
						for (int j = 0; j < jsonFiltersArray.length(); j++) {
							JSONObject jsonFilterObject = jsonFiltersArray
									.getJSONObject(j);
							final String paramName = jsonFilterObject
									.getString("name");
							final String paramValue = jsonFilterObject
									.getString("editorArg");
							// A later filter with the same name overwrites an earlier one.
							commonQryParams.put(paramName, paramValue);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return commonQryParams;
	}

	/**
	 * Resolves fileName against the normalized absolute basePath and accepts it only when the
	 * result lies strictly below that directory. A null or empty base means the current directory,
	 * and a malformed path gives false. For example, base "/data/fast" with "../etc/x" resolves to
	 * "/data/etc/x" and is rejected, and an empty name resolves to the directory itself and is
	 * rejected too.
	 */
	private static boolean isWithin(String basePath, String fileName) {
		try {
			// An empty base path is treated as the current directory, so the test resolves against
			// the working directory.
			String base = (basePath == null || basePath.isEmpty()) ? "." : basePath;
			Path dir = Paths.get(base).toAbsolutePath().normalize();
			Path target = dir.resolve(fileName).normalize();
			return target.startsWith(dir) && !target.equals(dir);
		} catch (InvalidPathException e) {
			return false;
		}
	}
	
	
	private void copyFile(String sourcePath, String sourceName,
			String destPath, String destFileName) throws IOException {
		// Writer and reader come from IOManagerUtils, and all four resources are closed in finally
		// when they are non-null.
		IDataWriter writer = null;
		IDataReader reader = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			writer = IOManagerUtils.getWriter();
			reader = IOManagerUtils.getReader();
			is = reader.getInputStream(sourcePath + sourceName);
			// The source path is plain concatenation, so sourcePath needs its trailing separator,
			// while the destination is joined with File.
			os = writer.getOutputStream(new File(destPath, destFileName).getPath());
			// Copies in 1024-byte chunks until read returns -1.
			byte[] buf = new byte[1024];
			int inst = 0;
			while ((inst = is.read(buf)) != -1) {
				os.write(buf, 0, inst);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Read and write IOExceptions are printed, while an IOException from a close
			// propagates out of the method.
			if (os != null)
				os.close();
			if (is != null)
				is.close();
			if (reader != null)
				reader.close();
			if (writer != null)
				writer.close();
		}
	}

	/**
	 * Every data cell gets a drill href plus its row, column and measure values as Base64-encoded
	 * JSON in hrefParams.
	 */
	private void addDataHrefParams(JSONArray rowDataJSON,
			JSONArray colDataJSON, JSONArray dataJSON,
			PivotReportConfig reportConfig) throws JSONException {
		// The casts require ArrayList instances, as in addHeaderHrefParams.
		ArrayList rowFieldsList = (ArrayList) reportConfig.getRowDims();// 行维度
		ArrayList colFieldsList = (ArrayList) reportConfig.getColDims();// 列维度

		// Data line i takes its row parameters from row-header line i, so after expandRowStats
		// both arrays must match line for line.
		for (int i = 0; i < dataJSON.length(); i++) {
			// 每一行的数据
			HashMap rowParamMap = getRowParamMap(reportConfig, rowDataJSON,
					rowFieldsList, i);
			JSONArray row = (JSONArray) dataJSON.getJSONArray(i);
			for (int j = 0; j < row.length(); j++) {
				// 每一个单元格数据
				JSONObject cell = (JSONObject) row.getJSONObject(j);

				// 每一个table cell所有的键值对，这些键值对会与rowParams拼接在一起
				HashMap colParamMap = getColParamMap(colDataJSON, colFieldsList, j);

				// 单元格的超链地址：
				String dataHref = getDataCellHref(cell,i,j);

				// The href is computed from the cell's current h before setDataCellHrefParams
				// overwrites it, so a link configured by applyHrefs is kept and then passed
				// through the listener.
				setDataCellHrefParams(cell, rowParamMap, colParamMap, dataHref);
			}
		}
	}

	private void setDataCellHrefParams(JSONObject cell, HashMap rowParamMap,
			HashMap colParamMap, String dataHref) throws JSONException {
		// A fresh object per cell, so no parameters leak between cells.
		JSONObject paramObj = new JSONObject();

		Iterator it = rowParamMap.keySet().iterator();
		while (it.hasNext()) {
			String fieldName = it.next().toString();
			String fieldValue = rowParamMap.get(fieldName).toString();
			paramObj.put(fieldName, fieldValue);
		}
		it = colParamMap.keySet().iterator();
		while (it.hasNext()) {
			String fieldName = it.next().toString();
			String fieldValue = colParamMap.get(fieldName).toString();
			paramObj.put(fieldName, fieldValue);
		}

		// Column values overwrite row values that have the same key. The measure name then carries
		// the cell value. For example, row {region:East, MEASURES:sales}, column {quarter:Q1} and
		// v "100" give {region:East, MEASURES:sales, quarter:Q1, sales:100}.
		String fieldName = rowParamMap.get("MEASURES") + "";
		String fieldValue = cell.getString("v");
		paramObj.put(fieldName, fieldValue);

		// h is replaced by the resolved link, and the parameters travel separately as Base64 JSON.
		cell.put("h", dataHref);// href属性用作钻取链接，参数另存于hrefParams
		cell.put("hrefParams", Base64Util.Base64Encode(paramObj.toString()));
	}

	/**
	 * A missing or empty "h" becomes "drill".
	 */
	private String getDataCellHref(JSONObject cell, int rowIndex, int colIndex) throws JSONException {
		String href = null;
		if (cell.has("h")) {
			href = cell.get("h") + "";
		}
		
		//未配置超链时，使用钻取作为链接目标
		if(href == null || "".equals(href)) {
			href = "drill";
		}
		// When currentRequest is null, the href is returned without going through linkUrlListener.
		if ((href == null && "".equals(href))
				|| currentRequest == null)
			return href;

		// 获得防串扰的超链地址
		href = linkUrlListener.getLinkUrl(currentRequest, href);

		return href;
	}

	/**
	 * Column row i of colDataArr belongs to colFieldsList entry i, and cell j of each is taken.
	 * colFieldsList therefore needs at least as many entries as colDataArr has rows.
	 */
	private HashMap getColParamMap(JSONArray colDataArr, ArrayList colFieldsList,
			int j) throws JSONException {
		// Built fresh for each cell; keys are column dimension names, and values are the texts at
		// column j.
		HashMap colParamMap = new HashMap();
		for (int i = 0; i < colDataArr.length(); i++) {
			JSONArray colCellArr = colDataArr.getJSONArray(i);
			String fieldName = colFieldsList.get(i).toString();
			String fieldValue = colCellArr.getJSONObject(j).getString("v");
			colParamMap.put(fieldName, fieldValue);
		}
		return colParamMap;
	}

	/**
	 * Row cells beyond the row dimensions are keyed MEASURES. If no such cell exists, the stat
	 * name, or its alias when one is mapped, is filled in. With several stats the loop overwrites,
	 * so the one kept depends on the statMap iteration order.
	 */
	private HashMap getRowParamMap(PivotReportConfig reportConfig,
			JSONArray rowDataJSON, ArrayList rowFieldsList, int i)
			throws JSONException {
		// Keys are row dimension names, plus MEASURES for any cell past them.
		HashMap paramMap = new HashMap();
		JSONArray row = rowDataJSON.getJSONArray(i);
		for (int j = 0; j < row.length(); j++) {
			JSONObject cell = (JSONObject) row.get(j);
			String fieldName = "";
			String fieldValue = cell.get("v").toString();
			// Positions past the row dimensions, such as the stat label added by expandRowStats,
			// go under MEASURES; with two row dimensions, the third cell is the measure.
			if (j > rowFieldsList.size() - 1) {
				// 说明该处的j已经超越了行维度的长度
				fieldName = "MEASURES";
			} else {
				fieldName = rowFieldsList.get(j).toString();
			}
			paramMap.put(fieldName, fieldValue);
		}
		// A line without a measure cell, as happens with a single stat, gets one filled in from
		// the stat map.
		if (paramMap.get("MEASURES") == null) {
			// 行数据中不存在MEASURES时，按统计字段（优先取别名）补上该键值对
			Map statMap = reportConfig.getStatMap();
			Map fieldAliasMap = reportConfig.getFieldAliasMap();
			Iterator iter = statMap.keySet().iterator();
			while (iter.hasNext()) {
				String statName = iter.next().toString();
				String measures = "";
				if (fieldAliasMap.containsKey(statName)) {
					measures = fieldAliasMap.get(statName).toString();
				} else {
					measures = statName;
				}

				paramMap.put("MEASURES", measures);
			}
		}
		return paramMap;
	}

	/**
	 * Each data row becomes one row per stat, row c taking element c of every cell's value array.
	 * Example: 2 rows with 3 stats give 6 rows, so row i carries stat i % 3, the index used by the
	 * alarm, href and format steps.
	 */
	private JSONArray expandStatRows(JSONArray dataJSON, Map<String, String> statMap) throws JSONException {
		int statCount = statMap.size();
		JSONArray newDataJSON = new JSONArray();
		for(int i = 0 ; i< dataJSON.length();i++){
			JSONArray row = dataJSON.getJSONArray(i);
			for(int c = 0; c < statCount; c++){
				JSONArray newRow = new JSONArray();
				for(int j = 0; j < row.length(); j++){
					JSONObject cell = row.getJSONObject(j);
					// Each cell value must be an Object[] with at least statCount elements.
					Object[] cellValue = ((Object[])cell.get("v"));
					JSONObject newCell = new JSONObject();
					newCell.put("v", cellValue[c]);
					newCell.put("a", cell.getInt("a"));
					newRow.put(newCell);
				}
				newDataJSON.put(newRow);
			}
		}
		
		return newDataJSON;
	}

	/**
	 * Repeats every row-header row once per stat and appends the stat label (alias if present,
	 * else the key), copying the area code of the last header cell.
	 */
	private JSONArray expandRowStats(JSONArray rowDataJSON, Map<String, String> statMap, Map<String, String> fieldAliasMap) throws JSONException {
		// Stats are visited in the map's key order, so copy k of a line carries the k-th stat
		// label.
		Set<String> statNames = statMap.keySet();
		JSONArray newRowDataJSON = new JSONArray();
		for(int i = 0; i < rowDataJSON.length(); i++){
			JSONArray row = rowDataJSON.getJSONArray(i);
			// The last header cell supplies the area code for the new stat cell.
			JSONObject lastCell = row.getJSONObject(row.length()-1);
			for(String statName : statNames){
				JSONArray newRow = new JSONArray();
				for(int j = 0; j < row.length(); j++){
					// Copies hold the same cell objects as the original line, not duplicates; only
					// the appended stat cell is new in each copy.
					newRow.put(row.get(j));
				}
				JSONObject stat = new JSONObject();
				String value = fieldAliasMap.get(statName);
				if(value == null){
					value = statName;
				}
				stat.put("v", value);
				// With 2 lines and 3 stats the result has 6 lines, each one cell longer than
				// before.
				stat.put("a", lastCell.getInt("a"));
				newRow.put(stat); 
				newRowDataJSON.put(newRow);
			}
		}
		return newRowDataJSON;
	}

	private JSONArray appendCornerValues(JSONArray cornerJSON)
			throws JSONException {
		for(int i = 0; i<cornerJSON.length(); i++){
			JSONArray row = cornerJSON.getJSONArray(i);
			// The last corner cell is appended once more, as the same object, so the corner gains
			// the extra column added by expandRowStats.
			row.put(row.get(row.length()-1));
		}
		return cornerJSON;
	}

	/**
	 * 为单元格添加颜色、预警、钻取样式
	 */
	private void applyCellStyles(JSONArray ja, PivotReportConfig reportConfig, byte cellType) {
		// Runs alarm colours, links, and then display expressions and formats on the same cell
		// objects. A JSONException in any step is printed and skips the steps after it.
		try {
			ja = applyAlarmStyles(ja, reportConfig, cellType);
			ja = applyHrefs(ja, reportConfig, cellType);
			ja = applyExpressionsAndFormats(ja, reportConfig, cellType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void applyFormats(JSONArray dataJSON, PivotReportConfig reportConfig, Map<Integer, String> rowStatsPositionMap, Map<Integer, String> colStatsPositionMap) throws JSONException {
		Map<String, String> formatMap = reportConfig.getDispFormatMap();
		String cellValue =null;
		// Data type 7 is used for every cell formatted here.
		Byte dataType=7;
		String formatAndType  = null;
		for(int i=0;i<dataJSON.length();i++){
			JSONArray rowArray = dataJSON.getJSONArray(i);
				// Rows listed in rowStatsPositionMap take one format for the whole row; other rows
				// format only the columns listed in colStatsPositionMap.
				if(rowStatsPositionMap.containsKey(i)){
					for (int j=0;j<rowArray.length();j++){
						if(formatMap.containsKey(rowStatsPositionMap.get(i))){
							  formatAndType = formatMap.get(rowStatsPositionMap.get(i));
						}
						
						if(formatAndType!=null&&!("".equals(formatAndType.trim()))){
							cellValue = rowArray.getJSONObject(j).getString("v");
							String fValue = UnitUtils.getFormatValue(cellValue, formatAndType.substring(0,formatAndType.indexOf("_")), dataType );
							// "fv" is set only when formatting changes the value; otherwise "v" is
							// shown.
							if(fValue!=null&&!fValue.equals(cellValue)){
								rowArray.getJSONObject(j).put("fv", fValue);
							}
						}
						// Cleared after each cell so a format does not carry over to a cell whose
						// stat has none.
						formatAndType = null;
					}
				}else{
					for (int j=0;j<rowArray.length();j++){
						if(colStatsPositionMap.containsKey(j)){
							if(formatMap.containsKey(colStatsPositionMap.get(j))){
								  formatAndType = formatMap.get(colStatsPositionMap.get(j));
							}
							
							if(formatAndType!=null&&!("".equals(formatAndType.trim()))){
								cellValue = rowArray.getJSONObject(j).getString("v");
								String fValue = UnitUtils.getFormatValue(cellValue, formatAndType.substring(0,formatAndType.indexOf("_")), dataType );
								if(fValue!=null&&!fValue.equals(cellValue)){
									rowArray.getJSONObject(j).put("fv", fValue);
								}
							}
							formatAndType = null;
						}
					}
				}				
				
		}
	}
	/**
	 * 为单元格添加颜色
	 */
	private JSONArray applyAlarmStyles(JSONArray ja, PivotReportConfig reportConfig, byte cellType) throws JSONException {
		// Each alarmMap entry may carry a static exp with foreColor and backColor, and computed
		// expForeColor and expBackColor expressions.
		Map<Integer , JSONObject>  alarmMap =  reportConfig.getAlarmMap();
		
		// Only data cells (area 3) are coloured; header areas pass through unchanged.
		if(cellType==3){
			 for(int i=0;i<ja.length();i++){
				 JSONArray rowArray = ja.getJSONArray(i);
				 
				 // Alarms are keyed by stat index; an empty stat map makes this modulo throw.
				 int alarMapNum = i%(reportConfig.getStatMap().size());
				 for(int j=0;j<rowArray.length();j++){
					 // Lines whose stat index has no alarm entry are left as they are.
					 if(alarmMap.get(alarMapNum)!=null){
						 String value = rowArray.getJSONObject(j).getString("v");
						 // Cells with an empty value are skipped by all three colour rules.
						 if(value!=null&&!"".equals(value)){
							 if(alarmMap.get(alarMapNum).has("exp")){
								 // When exp holds for the value, both colours are set, so
								 // foreColor and backColor must then exist or getString throws.
								 if(UnitUtils.getIsAlarm(value, alarmMap.get(alarMapNum).getString("exp"))){
									 // Colors are stored with a "0x" prefix and turned into "#"
									 // form for the page.
									 String foreColor = alarmMap.get(alarMapNum).getString("foreColor").replaceAll("0x", "#");
									 String backColor = alarmMap.get(alarMapNum).getString("backColor").replaceAll("0x", "#");
									 rowArray.getJSONObject(j).put("c", foreColor);
									 rowArray.getJSONObject(j).put("bc", backColor);
								 }
							 }
							 
							 //前景色
							 if(alarmMap.get(alarMapNum).has("expForeColor")&&alarmMap.get(alarMapNum).getString("expForeColor")!=null&&!"".equals(alarmMap.get(alarMapNum).getString("expForeColor"))){
								 // Each cell evaluation gets its own Context and colour converter.
								 Context context = new Context();
								 RAQTo16Color color = new RAQTo16Color();
								 if(alarmMap.get(alarMapNum)!=null){
									 try{
										 // The cell value is substituted unquoted first; if
										 // evaluation fails for any reason it is retried as a
										 // quoted string. An exception from the retry is not
										 // caught here.
										 String expForeColor = alarmMap.get(alarMapNum).getString("expForeColor").replace("value()", value);
										 Expression ex = new Expression(context, expForeColor);
										 Object foreColor = ex.calculate(context,false);
										 if(foreColor!=null){
											 // A result that is not integer text makes parseInt
											 // throw, which in this first attempt also triggers
											 // the quoted retry.
											 rowArray.getJSONObject(j).put("c", "#"+color.get16color(Integer.parseInt(String.valueOf(foreColor))));
										 }
									 }catch(Exception e){
										 String expForeColor = alarmMap.get(alarMapNum).getString("expForeColor").replace("value()", "'"+value+"'");
										 Expression ex = new Expression(context, expForeColor);
										 Object foreColor = ex.calculate(context,false);
										 if(foreColor!=null){
											 rowArray.getJSONObject(j).put("c", "#"+color.get16color(Integer.parseInt(String.valueOf(foreColor))));
										 }
									 }
								 }
							 }
							//背景色 
							 if(alarmMap.get(alarMapNum).has("expBackColor")&&alarmMap.get(alarMapNum).getString("expBackColor")!=null&&!"".equals(alarmMap.get(alarMapNum).getString("expBackColor"))){
								 // Same two-step evaluation as the foreground rule, writing bc. It
								 // runs after the static alarm, so a computed colour replaces the
								 // one set above.
								 Context context = new Context();
								 RAQTo16Color color = new RAQTo16Color();
								 if(alarmMap.get(alarMapNum)!=null){
									 try{
										 String expBackColor = alarmMap.get(alarMapNum).getString("expBackColor").replace("value()", value);
										 Expression ex = new Expression(context, expBackColor);
										 Object backColor = ex.calculate(context,false);
										 if(backColor!=null){
											 rowArray.getJSONObject(j).put("bc", "#"+color.get16color(Integer.parseInt(String.valueOf(backColor))));
										 }
									 }catch(Exception e){
										 String expBackColor = alarmMap.get(alarMapNum).getString("expBackColor").replace("value()", "'"+value+"'");
										 Expression ex = new Expression(context, expBackColor);
										 Object backColor = ex.calculate(context,false);
										 if(backColor!=null){
											 rowArray.getJSONObject(j).put("bc", "#"+color.get16color(Integer.parseInt(String.valueOf(backColor))));
										 }
									 }
								 }
							 }
							 
						 }
					 }
				 }
			 }	
		}
		 return ja;
	}

	private JSONArray applyHrefs(JSONArray ja, PivotReportConfig reportConfig,
			byte cellType) throws JSONException {
		// Links come from three maps keyed by a type letter plus an index: d plus the stat index
		// for data, and c or r plus the column position for headers.
		Map<String, String> hrefMap = reportConfig.getHrefMap();
		Map<String, String> hrefExpMap = reportConfig.getHrefExpMap();
		Map<String, String> hrefTargetMap = reportConfig.getHrefTargetMap();
		String type="";
		// Area 3 maps to d, area 1 to c, and anything else, including area 2, to r.
		if(cellType==3){
			type = "d";
		}else if(cellType==1){
			type = "c";
		}else{
			type = "r";
		}
		// True only for the data area, whose links are keyed by stat index; header links are keyed
		// by column position.
		if("d".endsWith(type)){
			 int statLen = reportConfig.getStatMap().size();
			 for(int i=0;i<ja.length();i++){
				  int hrefIndex = i%statLen;
				  JSONArray rowArray = ja.getJSONArray(i);
				  for(int j=0;j<rowArray.length();j++){
					     String href = hrefMap.get(type+hrefIndex);
					     String hrefExp = hrefExpMap.get(type+hrefIndex);
					     String hrefTarget = hrefTargetMap.get(type+hrefIndex);
					     
					     // A configured link is expanded by UnitUtils.getHref with the data
					     // source, dataset, title and cell value. Cells without one keep any h
					     // they had.
					     if(href!=null&&!"".equals(href.trim())){
					    	 // The main data source and dataset names are passed so the expanded
					    	 // link can refer to them.
					    	 href = UnitUtils.getHref(href, hrefExp, reportConfig.getMainDataSourceName(),reportConfig.getMainDatasetName(), reportConfig.getTitle(), rowArray.getJSONObject(j).getString("v"), null);
						     rowArray.getJSONObject(j).put("h", href);
					     }
					     
					     if(hrefTarget!=null&&!"".equals(hrefTarget.trim())){
					    	   rowArray.getJSONObject(j).put("ht", hrefTarget);
					     }else{
					    	 // Without a configured target, "1" is written as the target.
					    	 rowArray.getJSONObject(j).put("ht", "1");
					     }
				  }
			 }
		}else{
			 for(int i=0;i<ja.length();i++){
				  JSONArray rowArray = ja.getJSONArray(i);
				  for(int j=0;j<rowArray.length();j++){
					     String href = hrefMap.get(type+j);
					     String hrefExp = hrefExpMap.get(type+j);
					     String hrefTarget = hrefTargetMap.get(type+j);
					     if(href!=null&&!"".equals(href.trim())){
					    	 href = UnitUtils.getHref(href, hrefExp, reportConfig.getMainDataSourceName(), reportConfig.getMainDatasetName(),reportConfig.getTitle(), rowArray.getJSONObject(j).getString("v"), null);
						     rowArray.getJSONObject(j).put("h", href);
					     }
					     
					     if(hrefTarget!=null&&!"".equals(hrefTarget.trim())){
					    	   rowArray.getJSONObject(j).put("ht", hrefTarget);
					     }else{
					    	 rowArray.getJSONObject(j).put("ht", "1");
					     }
				  }
			 }
		}
		 return ja;
	}

	private JSONArray applyExpressionsAndFormats(JSONArray ja, PivotReportConfig frc, byte cellType) throws JSONException{
		String type = "";
		if(cellType==3){
			type = "s";
		}else if(cellType==1){
			type = "c";
		}else{
			type = "r";
		}
		String cellValue =null;
		// Header expressions and formats are keyed by type plus column position, for example c0
		// for the first column-header cell.
		Map<String, String> dispExpMap = frc.getDispExpMap(); 
		Map<String, String> formatMap = frc.getDispFormatMap();
		String expAndType = null;
		String formatAndType = null;
		for(int i=0;i<ja.length();i++){
			 JSONArray rowArray = ja.getJSONArray(i);
			 for(int j=0;j<rowArray.length();j++){
				 // In the data area only formats apply, keyed by stat index; expAndType is never
				 // set here, so no display expression runs for data cells.
				 if(cellType==3){
					 // Only the format lookup happens for data cells, with the same modulo rule as
					 // the other style steps.
					 formatAndType =formatMap.get(type+i%(frc.getStatMap().size())); 
				 }else{
					expAndType = dispExpMap.get(type+j);
					formatAndType = formatMap.get(type+j);
				 }
				String fValue = null;
				// An expression is stored as "expression-_-dataType", and the part after the
				// marker is parsed as a Byte.
				if(expAndType!=null&&!"".equals(expAndType)){
					 // Expressions are stored as "expression-_-dataType".
					 fValue = UnitUtils.getExpValue(rowArray.getJSONObject(j).getString("v"), expAndType.substring(0, expAndType.indexOf("-_-")),
							Byte.valueOf(expAndType.substring(expAndType.indexOf("-_-")+3)), frc.getMainDataSourceName());
					 if(fValue!=null){
						 rowArray.getJSONObject(j).put("fv", fValue);
					 }
				}
				 
				// A format is stored as "pattern_dataType"; the pattern before the first "_" equal
				// to the literal above means no formatting. A missing "_" makes substring throw.
				if(formatAndType!=null&&!("".equals(formatAndType.trim()))&&!(formatAndType.substring(0,formatAndType.indexOf("_")).equals("无特定格式"))){
					cellValue = rowArray.getJSONObject(j).getString("v");
					fValue = UnitUtils.getFormatValue(cellValue, formatAndType.substring(0,formatAndType.indexOf("_")), Byte.valueOf(formatAndType.substring(formatAndType.indexOf("_")+1)));
					if(fValue!=null&&!fValue.equals(cellValue)){
						// When both apply, the formatted value replaces the expression result in
						// "fv".
						rowArray.getJSONObject(j).put("fv", fValue);
					}
				}
			 }
			 
		}
		return ja;
	}

	private Object[][] createCornerData(PivotReportConfig config){
		// The corner is sized column dimensions by row dimensions.
		List<String> rowDims = config.getRowDims();
		List<String> colDims = config.getColDims();

		// Sized column dimensions by row dimensions, every cell holding the corner URL.
		Object[][] rlt = new Object[colDims.size()][rowDims.size()];
		for(int i = 0; i<rlt.length; i++){
			for(int j = 0; j<rlt[i].length; j++){
				rlt[i][j] = config.getCornerUrl();
			}
		}

		return rlt;
	}

	private Object[][] distinctColDimValues(Object[][] orgiData,List<String> colDims) {
		List<Object[]> rlt = new ArrayList<Object[]>();
		// Row 0 of orgiData holds the column names; values start at row 1.
		int[] indexArr = getColIndexArrByName(orgiData[0],colDims);
		for(int i=1;i < orgiData.length;i++){
			Object[] dimValue = ArrayUtils.subArray(orgiData[i],indexArr);
			boolean flag = true;
			// Every earlier value is checked, so column values come out unique in first-seen
			// order, whatever the source row order.
			for(int j =0;j<rlt.size();j++){
				if(ArrayUtils.equals(rlt.get(j), dimValue)){
					flag = false;
					break;
				}
			}
			if(flag){
				rlt.add(dimValue);
			}
		}

		return rlt.toArray(new Object[rlt.size()][]);
	}

	private Object[][] distinctRowDimValues(Object[][] orgiData,List<String> rowDims) {
		List<Object[]> rlt = new ArrayList<Object[]>();
		int[] indexArr = getColIndexArrByName(orgiData[0],rowDims);
		for(int i=1;i < orgiData.length;i++){
			Object[] dimValue = ArrayUtils.subArray(orgiData[i],indexArr);
			// Only the previously added value is compared, so this assumes the source rows are
			// grouped by the row dimensions; a value that reappears later, non-adjacent, is added
			// a second time.
			if(rlt.size()<=0||!ArrayUtils.equals(rlt.get(rlt.size()-1), dimValue)){
				rlt.add(dimValue);
			}
		}

		return rlt.toArray(new Object[rlt.size()][]);
	}

	private Object[][] buildDataMatrix(PivotReportConfig reportConfig,
			Object[][] orgiData, Object[][] rowData, Object[][] colData) {
		int[] rowDimIndexArr = getColIndexArrByName(orgiData[0], reportConfig.getRowDims());
		int[] colDimIndexArr = getColIndexArrByName(orgiData[0], reportConfig.getColDims());
		// Stats are taken in statMap key order, which is the index order expandStatRows and
		// expandRowStats depend on.
		int[] statIndexArr = getColIndexArrByName(orgiData[0], new ArrayList<String>(reportConfig.getStatMap().keySet()));

		Object[][] data = new Object[rowData.length][colData.length];
		//初始化为空字符串
		for(int i=0;i < data.length;i++){
			for(int j=0;j < data[i].length;j++){
				Object[] dataij = new Object[statIndexArr.length];
				for(int k=0; k<dataij.length; k++){
					dataij[k] = "";
				}
				data[i][j] = dataij;
			}
		}

		// A later source row with the same row and column values overwrites an earlier one; cells
		// with no source row keep one "" per stat.
		for(int i=1;i < orgiData.length;i++){
			Object[] row = orgiData[i];
			Object[] rowValue = ArrayUtils.subArray(row, rowDimIndexArr);//输入数据的维度值
			Object[] colValue = ArrayUtils.subArray(row, colDimIndexArr);//输入数据的维度值
			int x = ArrayUtils.indexOf(rowData, rowValue);//维度表中的位置
			int y = ArrayUtils.indexOf(colData, colValue);//维度表中的位置
			if(x>=0&&y>=0){
				data[x][y] = ArrayUtils.subArray(row, statIndexArr);//数据区的统计值
			}
		}

		return data;
	}

	private JSONArray createCornerJSON(PivotReportCacheDataManager cacheDataManager) throws JSONException {
		PivotReportConfig config = cacheDataManager.getReportConfig(); 
		List<String> rowDims = config.getRowDims();
		List<String> colDims = config.getColDims();

		JSONArray rlt = new JSONArray();
		// Sized row dimensions by column dimensions, the transpose of createCornerData.
		for(int i = 0; i<rowDims.size(); i++){//行
			JSONArray row = new JSONArray();
			for(int j = 0; j<colDims.size(); j++){//列
				JSONObject cell = new JSONObject();
				cell.put("v", config.getCornerUrl());
				row.put(cell);
			}
			rlt.put(row);
		}

		return rlt;
	}

	private JSONArray toCellJSON(Object[][] data, PivotReportCacheDataManager cacheDataManager, byte area,int rowIndex,int colIndex) throws JSONException {
		// For area 0, no state list is read, so corner cells carry only a and v. rowIndex and
		// colIndex offset into the state lists, so a window starting at row 20 reads state entries
		// from 20.
		JSONArray rlt = new JSONArray();
		List<Byte[]> state =null;
		List<Byte[]> state2 =null;
		// Area 2 and area 3 read row states for their lines, area 1 reads column states as its
		// line list, and area 3 also reads column states per cell.
		if(area == 2){
			state = cacheDataManager.getRowState();
		}else if(area == 1){
			state = cacheDataManager.getColState();
		}else if(area == 3){
			state = cacheDataManager.getRowState();
			state2 = cacheDataManager.getColState();
		}
		// 跳过隐藏的行/列时不消耗数据下标
		int i = 0;
		int row = -1;
		// The data index i advances only after a row is emitted, while row tracks the position in
		// the state list; a skipped hidden row consumes a state entry but not a data row.
		while(i<data.length){
			row++;
			// The corner (area 0) has no state list and emits every data line.
			if(state != null){//非角区
				if(area == 1){//列
					// A state value of -1 marks a subtotal and -2 a grand total; they are dropped
					// when the config turns that kind of line off.
					if((state.get(row+rowIndex)[0]==-1&&!cacheDataManager.getReportConfig().isShowColStat())
							||(state.get(row+rowIndex)[0]==-2&&!cacheDataManager.getReportConfig().isShowColTotal())){
						continue;
					}
				}else{//行
					if((state.get(row+rowIndex)[0]==-1&&!cacheDataManager.getReportConfig().isShowRowStat())
							||(state.get(row+rowIndex)[0]==-2&&!cacheDataManager.getReportConfig().isShowRowTotal())){
						continue;
					}
				}
			}
			int j = 0;
			int col = -1;
			JSONArray rowArr = new JSONArray();
			while(j<data[i].length){
				col++;
				if(state2 != null){
					if((state2.get(col+colIndex)[0]==-1&&!cacheDataManager.getReportConfig().isShowColStat())
							||(state2.get(col+colIndex)[0]==-2&&!cacheDataManager.getReportConfig().isShowColTotal())){
						continue;
					}
				}
				// Cells are emitted only for visible columns, and j advances only on emission.
				JSONObject cell = new JSONObject();
				cell.put("a", area);
				Object value = data[i][j];
				cell.put("v", value);
				
				if(state != null){
					// A row state list shorter than the column count repeats its last entry for
					// the remaining columns.
					if(col<state.get(rowIndex+row).length){
						cell.put("s", state.get(rowIndex+row)[col]);
					}else{
						cell.put("s", state.get(rowIndex+row)[state.get(rowIndex+row).length-1]);
					}
					
					// A negative column state (subtotal or total) overrides the row state, so a
					// total column keeps its marker on every row.
					if(state2 != null && state2.get(colIndex+col)[0]<0){
						cell.put("s", state2.get(colIndex+col)[0]);
					}
				}

				rowArr.put(cell);
				j++;
			}
			rlt.put(rowArr);
			i++;
		}

		return rlt;
	}

	public String getUnfoldData(HttpServletRequest request, HttpServletResponse response) throws JSONException, Exception {
		// clz is read without a default; a missing value matches neither branch.
		String clz = ParamUtils.getParameter(request, "clz", false);
		// A missing level or no defaults to 0. A non-numeric value throws NumberFormatException.
		int level = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "level", false, "0"));
		int no = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "no", false, "0"));

		// The config and its cache manager come from the same lookup as display, so unfolding
		// edits the shared manager.
		PivotReportConfig config = getPivotReportConfig(request);
		PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) config.getCacheDataManager();
		// Any other clz value unfolds nothing, yet the reply still reports 200.
		if ("rowHeader".equalsIgnoreCase(clz)) {
			unfoldRowHeader(cacheDataManager, no, level);
		} else if ("colHeader".equalsIgnoreCase(clz)) {
			unfoldColHeader(cacheDataManager, no, level);
		}

		JSONObject rlt = new JSONObject();
		rlt.put("statu", 200);
		return rlt.toString();
	}

	private void unfoldColHeader(PivotReportCacheDataManager cacheDataManager, int no, int level) throws Exception {
		// Expands column member no by one level. It records the new children, fills missing cross
		// data for row levels already cached, and replaces the member's state entry with count
		// child entries plus a -1 subtotal.
		PivotReportConfig config = cacheDataManager.getReportConfig();
		// The position gives the member's own level and index, and these select the parent keys
		// below.
		Position pos = cacheDataManager.getColIndexRecodeManager().getPosition(no);
		// The condition filters on the member's column keys, for example "1=1&region=East" for a
		// top member.
		String condition = getColCondition(cacheDataManager, pos.getLevel(), pos.getIndex());
		int statPosition = 2;

		Object[][] orgiColData = null;
		// 增加新的索引记录
		int count = 0;
		// The lookup is by member no and the new level.
		IndexRecode colir = cacheDataManager.getColIndexRecode(no, level + 1);
		// A recode that already exists means the children were queried before, so they are
		// re-expanded from cached dimension data instead of queried again.
		if (colir != null) {
			// 直接展开
			count = cacheDataManager.getColIndexRecodeManager().unfold(colir.getLevel(), colir.getParentIndex(), 2);
			// The cached members are read back from the record's start over its size.
			orgiColData = cacheDataManager.getColDimData(colir.getLevel(), colir.getStart(), colir.getSize());
		} else {
			// 执行交叉数据查询
			orgiColData = queryColDimData(config, level + 1, 0, 0, condition);
			// This subtracts the header row, leaving the number of new child columns.
			count = orgiColData.length - 1;
			// New children are given position code 2 in their index record.
			int colStatPosition = 2;
			// The record is keyed by level + 1 and parent no, so a second unfold of the same
			// member finds it through getColIndexRecode.
			cacheDataManager.addColIndexRecode(level + 1, no, count, colStatPosition);

			// Only row level 0 is merged here; deeper row levels are handled by the loop below.
			int rowLevel = 0;
			Object[][] orgiRowData = queryRowDimData(config, rowLevel, 0, 0, "");
			orgiRowData = ArrayUtils.concat(orgiRowData, buildTotalLabelRow(config.getRowDims(), rowLevel, config));
			Object[][] orgiData = queryStatData(config, rowLevel, level + 1, 0, 0, condition);

			// Row totals grouped by the new column level are fetched under the same condition and
			// merged into the new columns.
			Object[][] orgiRowTotalData = queryRowTotalData(config, level + 1, 0, 0, condition);
			Object[][] orgiColTotalData = new Object[1][];
			// The column totals hold only the field-name row, so only row totals from
			// queryRowTotalData are merged.
			orgiColTotalData[0] = orgiData[0];// 注意：字段名
			Object[][] orgiTotalData = new Object[1][];
			orgiTotalData[0] = orgiData[0];// 注意：字段名
			Object[][] data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
			// The last argument is rowLevel + 1 + level, which for a top-level unfold (level 0) is
			// 1.
			cacheDataManager.mergeStatCacheFile(data, rowLevel, level + 1, rowLevel + 1 + level);

			String rowDimStat = (String) config.getRowDimStats().get(config.getRowDims().get(rowLevel));
			orgiData = queryStatData(config, rowLevel, level + 1, 0, 0, condition, rowDimStat);
			data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
			cacheDataManager.mergeRowDimCacheFile(data, rowLevel, level + 1, rowLevel + 1 + level);

			// config.getColDims().get(level + 1) throws IndexOutOfBoundsException when no deeper
			// column dimension exists.
			String colDimStat = (String) config.getColDimStats().get(config.getColDims().get(level + 1));
			orgiData = queryStatData(config, rowLevel, level + 1, 0, 0, condition, colDimStat);
			data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
			cacheDataManager.mergeColDimCacheFile(data, rowLevel, level + 1, rowLevel + 1 + level);
		}

		// This is the highest column index now known at the new level; with each row level's
		// maximum, it sizes the complete cache.
		int maxColIndex = cacheDataManager.getColIndexRecodeManager().getMaxIndex(level + 1);

		// 更新行展开缓存
		// 计算已缓存数据进度
		for (int rowLevel = 1; rowLevel < config.getRowDims().size(); rowLevel++) {
			// Levels start at 1 because row level 0 was merged above.
			int maxRowIndex = cacheDataManager.getRowIndexRecodeManager().getMaxIndex(rowLevel);
			// The cache file for this row level and the new column level reports how far it is
			// filled.
			long cacheFileMaxIndex = cacheDataManager.getCacheFileMaxIndex(rowLevel, level + 1);
			// A cache is complete when it holds one cell for every row-by-column index pair. Only
			// a shortfall triggers extra queries.
			if ((maxRowIndex + 1) * (maxColIndex + 1) > cacheFileMaxIndex + 1) {
				// 需要执行交叉查询以补充缓存数据
				long needCount = (maxRowIndex + 1) * (maxColIndex + 1) - (cacheFileMaxIndex + 1);
				// This converts missing cells into a number of records, each assumed to hold count
				// cells. For example, maxRowIndex 9 and maxColIndex 4 give 50 cells. With 30
				// already cached, 20 are needed, and a count of 5 gives 4. A count of 0 throws
				// ArithmeticException.
				long toQueryCount = needCount / count;
				// The records list every row group known at this level.
				List<IndexRecode> irList = cacheDataManager.getRowIndexRecodeManager().getIndexRecodeList(rowLevel);
				irList = sortRecodesByStartDesc(irList);

				// Records are taken from the end of the descending list, which means the lowest
				// starts come first.
				irList = selectRecodesToQuery(irList, toQueryCount);

				// Each selected record issues its own cross query, restricted to its parent row
				// and the unfolded column.
				for (IndexRecode ir : irList) {
					// 执行交叉数据查询
					int parentIndex = ir.getParentIndex();
					// rowCondition selects the parent row member of the record at the level above,
					// and it is joined to the column condition with &.
					String rowCondition = getRowCondition(cacheDataManager, rowLevel - 1, parentIndex);
					// Row members are fetched under the row condition only, so they match the rows
					// the cross query returns.
					Object[][] orgiRowData = queryRowDimData(config, rowLevel, 0, 0, rowCondition);
					// Both conditions are joined, for example "1=1&region=East&1=1&city=Paris".
					Object[][] orgiData = queryStatData(config, rowLevel, level + 1, 0, 0, condition + "&" + rowCondition);
					// These arrays hold only the header row, so buildMergedData adds no totals
					// from them. Only orgiData values are merged here.
					Object[][] orgiRowTotalData = new Object[1][];
					orgiRowTotalData[0] = orgiData[0];// 注意：字段名
					Object[][] orgiColTotalData = new Object[1][];
					orgiColTotalData[0] = orgiData[0];// 注意：字段名
					Object[][] orgiTotalData = new Object[1][];
					orgiTotalData[0] = orgiData[0];// 注意：字段名
					Object[][] data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
					cacheDataManager.mergeStatCacheFile(data, rowLevel, level + 1, rowLevel + 1 + level);
					// No row-dim file is merged for the deepest row level.
					if (rowLevel < config.getRowDims().size() - 1) {
						String rowDimStat = (String) config.getRowDimStats().get(config.getRowDims().get(rowLevel));
						orgiData = queryStatData(config, rowLevel, level + 1, 0, 0, condition + "&" + rowCondition, rowDimStat);
						data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
						cacheDataManager.mergeRowDimCacheFile(data, rowLevel, level + 1, rowLevel + 1 + level);
					}
					// The column-dim merge needs a column dimension deeper than level + 1.
					if (level + 1 < config.getColDims().size() - 1) {
						String colDimStat = (String) config.getColDimStats().get(config.getColDims().get(level + 1));
						orgiData = queryStatData(config, rowLevel, level + 1, 0, 0, condition + "&" + rowCondition, colDimStat);
						data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
						cacheDataManager.mergeColDimCacheFile(data, rowLevel, level + 1, rowLevel + 1 + level);
					}
				}

			}
		}

		// 更新状态
		cacheDataManager.getColState().remove(no);
		// 整理索引
		if (statPosition == 1) {
			cacheDataManager.insertColState(level + 1, no, count);
			cacheDataManager.insertColState(0, no, 1, (byte) -1);
		} else if (statPosition == 2) {
			cacheDataManager.insertColState(level + 1, no, count);
			// statPosition is fixed at 2 above, so this branch runs. Child entries go in at no and
			// the -1 subtotal after them at no + count; for no 4 and 3 children it lands at 7.
			cacheDataManager.insertColState(0, no + count, 1, (byte) -1);
		}
	}

	private String getRowCondition(PivotReportCacheDataManager cacheDataManager, int rowLevel, int index) {
		String cond = "1=1";
		// An index of -1 means no parent, so the condition selects every row.
		if (index == -1) {
			return cond;
		}
		String fileName = cacheDataManager.getStatFileNameByLevel(rowLevel, 0);
		// In the level-0 column stat file, each row member occupies maxColIndex(0)+1 consecutive
		// records, and the first of them carries the row keys. For example, 4 top-level columns
		// and index 2 read record 8.
		Object[][] data = cacheDataManager.getRowData(fileName, index * (cacheDataManager.getColIndexRecodeManager().getMaxIndex(0) + 1));

		PivotReportConfig config = cacheDataManager.getReportConfig();
		List<String> rowDims = config.getRowDims();

		for (int i = 0; i <= rowLevel; i++) {
			// Values are appended as-is after "=", so the text form of each key value is what ends
			// up in the condition.
			cond += ("&" + rowDims.get(i) + "=" + data[0][i]);// 注意：转型
		}

		return cond;
	}

	private void unfoldRowHeader(PivotReportCacheDataManager cacheDataManager, int no, int level) throws Exception {
		// Row counterpart of unfoldColHeader. New child rows are cross-queried against level-0
		// columns with column totals and written as cache files; deeper column levels already
		// cached are then filled by merges.
		PivotReportConfig config = cacheDataManager.getReportConfig();
		// The row member's level and index select the parent keys for the condition.
		Position pos = cacheDataManager.getRowIndexRecodeManager().getPosition(no);
		// The condition is built from the level-0 stat file and this row's keys, for example
		// "1=1&region=East".
		String condition = getRowCondition(cacheDataManager, pos.getLevel(), pos.getIndex());
		int statPosition = 2;

		Object[][] orgiRowData = null;
		// 增加新的索引记录
		int count = 0;
		// An existing record means the children are re-expanded from cached dimension data.
		IndexRecode rowir = cacheDataManager.getRowIndexRecode(no, level + 1);
		// A recode that already exists means the children were queried before, so they are
		// re-expanded from cached dimension data instead of queried again.
		if (rowir != null) {
			// 直接展开
			count = cacheDataManager.getRowIndexRecodeManager().unfold(rowir.getLevel(), rowir.getParentIndex(), 2);
			orgiRowData = cacheDataManager.getRowDimData(rowir.getLevel(), rowir.getStart(), rowir.getSize());
		} else {
			// 执行交叉数据查询
			orgiRowData = queryRowDimData(config, level + 1, 0, 0, condition);
			// This subtracts the header row, leaving the number of new child rows.
			count = orgiRowData.length - 1;
			int rowStatPosition = 2;
			// Unlike the column path, new row children are written with writeStatCacheFile rather
			// than merged.
			cacheDataManager.addRowIndexRecode(level + 1, no, orgiRowData.length - 1, rowStatPosition);

			int colLevel = 0;
			// Columns are taken at level 0, with the column total label line appended.
			Object[][] orgiColData = queryColDimData(config, colLevel, 0, 0, "");
			orgiColData = ArrayUtils.concat(orgiColData, buildTotalLabelRow(config.getColDims(), colLevel, config));
			// Cross data for the new row level runs against level-0 columns under the row
			// condition.
			Object[][] orgiData = queryStatData(config, level + 1, colLevel, 0, 0, condition);

			// Only column totals, grouped by the new row level, are supplied. Row totals and the
			// grand total are empty arrays, so the merge adds neither.
			Object[][] orgiRowTotalData = new Object[0][];// 注意：字段名
			Object[][] orgiColTotalData = queryColTotalData(config, level + 1, 0, 0, condition);
			Object[][] orgiTotalData = new Object[0][];// 注意：字段名
			Object[][] data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
			// The file is written for the pair (level + 1, 0).
			cacheDataManager.writeStatCacheFile(data, level + 1, colLevel);

			// No row-dim file is written when level + 1 is the deepest row dimension.
			if (level + 1 < config.getRowDims().size() - 1) {
				String rowDimStat = (String) config.getRowDimStats().get(config.getRowDims().get(level + 1));
				orgiData = queryStatData(config, level + 1, colLevel, 0, 0, condition, rowDimStat);
				data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
				cacheDataManager.writeRowDimCacheFile(data, level + 1, colLevel);
			}
			// A column-dim file is written only when more than one column dimension exists.
			if (colLevel < config.getColDims().size() - 1) {
				String colDimStat = (String) config.getColDimStats().get(config.getColDims().get(colLevel));
				orgiData = queryStatData(config, level + 1, colLevel, 0, 0, condition, colDimStat);
				data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
				cacheDataManager.writeColDimCacheFile(data, level + 1, colLevel);
			}
		}

		// This is the highest row index now known at the new row level.
		int maxRowIndex = cacheDataManager.getRowIndexRecodeManager().getMaxIndex(level + 1);

		// 更新列展开缓存
		// 计算已缓存数据进度
		for (int colLevel = 1; colLevel < config.getColDims().size(); colLevel++) {
			// Levels start at 1 because column level 0 was written above.
			int maxColIndex = cacheDataManager.getColIndexRecodeManager().getMaxIndex(colLevel);
			long cacheFileMaxIndex = cacheDataManager.getCacheFileMaxIndex(level + 1, colLevel);
			// Same completeness test as in unfoldColHeader: missing cells exist when (maxRowIndex
			// + 1) × (maxColIndex + 1) exceeds cacheFileMaxIndex + 1.
			if ((maxRowIndex + 1) * (maxColIndex + 1) > cacheFileMaxIndex + 1) {
				// 需要执行交叉查询以补充缓存数据
				long needCount = (maxRowIndex + 1) * (maxColIndex + 1) - (cacheFileMaxIndex + 1);
				// This converts missing cells into a number of records, each assumed to hold count
				// cells. A count of 0 throws ArithmeticException.
				long toQueryCount = needCount / count;
				List<IndexRecode> irList = cacheDataManager.getColIndexRecodeManager().getIndexRecodeList(colLevel);
				irList = sortRecodesByStartDesc(irList);

				irList = selectRecodesToQuery(irList, toQueryCount);

				for (IndexRecode ir : irList) {
					// 执行交叉数据查询
					int parentIndex = ir.getParentIndex();
					// colCondition selects the parent column member of each record at the level
					// above.
					String colCondition = getColCondition(cacheDataManager, colLevel - 1, parentIndex);
					Object[][] orgiColData = queryColDimData(config, colLevel, 0, 0, colCondition);
					// Both conditions are joined, so only the new rows under this column parent
					// are queried.
					Object[][] orgiData = queryStatData(config, level + 1, colLevel, 0, 0, condition + "&" + colCondition);
					Object[][] orgiRowTotalData = new Object[1][];
					orgiRowTotalData[0] = orgiData[0];// 注意：字段名
					Object[][] orgiColTotalData = new Object[1][];
					orgiColTotalData[0] = orgiData[0];// 注意：字段名
					Object[][] orgiTotalData = new Object[1][];
					orgiTotalData[0] = orgiData[0];// 注意：字段名
					Object[][] data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
					// The last argument is level + 2 for every column level in this loop.
					cacheDataManager.mergeStatCacheFile(data, level + 1, colLevel, level + 1 + 1);

					String rowDimStat = (String) config.getRowDimStats().get(config.getRowDims().get(level + 1));
					orgiData = queryStatData(config, level + 1, colLevel, 0, 0, condition + "&" + colCondition, rowDimStat);
					data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
					cacheDataManager.mergeRowDimCacheFile(data, level + 1, colLevel, level + 1 + 1);

					String colDimStat = (String) config.getColDimStats().get(config.getColDims().get(colLevel));
					orgiData = queryStatData(config, level + 1, colLevel, 0, 0, condition + "&" + colCondition, colDimStat);
					data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
					cacheDataManager.mergeColDimCacheFile(data, level + 1, colLevel, level + 1 + 1);
				}
			}
		}
		// The state entry of the expanded node is removed before the new entries are inserted at
		// the same position.
		cacheDataManager.getRowState().remove(no);
		// 整理索引
		if (statPosition == 1) {
			cacheDataManager.insertRowState(level + 1, no, count);
			cacheDataManager.insertRowState(0, no, 1, (byte) -1);
		} else if (statPosition == 2) {
			cacheDataManager.insertRowState(level + 1, no, count);
			// As in the column path, the -1 subtotal follows the count new children at no + count.
			cacheDataManager.insertRowState(0, no + count, 1, (byte) -1);
		}
	}

	/**
	 * 根据已查询的记录数，选择未查询的记录
	 */
	private List<IndexRecode> selectRecodesToQuery(List<IndexRecode> irList, long toQueryCount) {
		// Takes records from the end of the list while the running total of sizes stays within
		// toQueryCount. With sizes 3, 4, 5 from the end and a limit of 8, the first two are taken
		// (7), and 5 stops the scan (12).
		List<IndexRecode> colIrList = new ArrayList<IndexRecode>();
		int i = irList.size() - 1;
		int colCount = 0;
		for (; i >= 0; i--) {
			IndexRecode colir = irList.get(i);
			colCount += colir.getSize();
			// The record that would exceed the limit is not taken, and the scan stops there.
			if (colCount > toQueryCount) {
				break;
			} else {
				colIrList.add(colir);
			}
		}
		return colIrList;
	}

	/**
	 * This sorts the given list in place and returns the same list. Records with equal starts keep
	 * their relative order because the swap uses a strict comparison.
	 */
	private List<IndexRecode> sortRecodesByStartDesc(List<IndexRecode> irList) {
		IndexRecode tempIr = null;
		for (int i = 0; i < irList.size() - 1; i++) { // 冒泡排序，按 start 降序
			for (int j = 0; j < irList.size() - i - 1; j++) {
				if (irList.get(j).getStart() < irList.get(j + 1).getStart()) {
					tempIr = irList.get(j);
					irList.set(j, irList.get(j + 1));
					irList.set(j + 1, tempIr);
				}
			}
		}
		return irList;
	}

	private Object[][] buildMergedData(Object[][] orgiData, Object[][] orgiRowTotalData, Object[][] orgiColTotalData, Object[][] orgiTotalData, Object[][] orgiRowData, Object[][] orgiColData) {
		// Row 0 of every input holds field names, so the result has one row per row-member and
		// column-member pair. For example, 4 row-data rows and 3 column-data rows give 3 × 2 = 6
		// rows, each pre-filled with "" so cells with no match stay blank.
		Object[][] rlt = new Object[(orgiRowData.length - 1) * (orgiColData.length - 1)][orgiData[0].length];
		// Every cell starts as "", so lines without matching data stay blank.
		for (int i = 0; i < rlt.length; i++) {
			for (int j = 0; j < rlt[i].length; j++) {
				rlt[i][j] = "";
			}
		}
		// 填充行列头
		int p = 0;
		// Pairs are laid out row-major: all column members for the first row member, then for the
		// next. The merges below rely on this order.
		for (int i = 1, rowDimLen = orgiRowData.length; i < rowDimLen; i++) {
			// The row member's values come first, then the column member's, matching the key
			// layout of the query results.
			for (int j = 1, colDimLen = orgiColData.length; j < colDimLen; j++) {
				System.arraycopy(orgiRowData[i], 0, rlt[p], 0, orgiRowData[i].length);
				System.arraycopy(orgiColData[j], 0, rlt[p], orgiRowData[i].length, orgiColData[j].length);
				p++;
			}
		}

		// 填充统计数据
		for (int i = 1, keyLen = orgiRowData[0].length + orgiColData[0].length, valueLen = orgiData[0].length - keyLen, p1 = 0; i < orgiData.length && p1 < rlt.length; p1++) {
			// Both cursors only move forward. A source row is copied when its key equals the
			// current output line's key, and only then does the next source row come up, so source
			// rows must arrive in the output's row-major order.
			Object[] key1 = ArrayUtils.subArray(orgiData[i], 0, keyLen);
			Object[] key2 = ArrayUtils.subArray(rlt[p1], 0, keyLen);
			if (ArrayUtils.equals(key1, key2)) {
				System.arraycopy(orgiData[i], keyLen, rlt[p1], keyLen, valueLen);
				i++;
			}
		}

		// 填充行统计
		for (int i = 1, keyLen = orgiRowData[0].length + orgiColData[0].length, valueLen = orgiData[0].length - keyLen, p1 = 0; i < orgiRowTotalData.length && p1 < rlt.length; p1++) {
			// Row totals are merged with the same forward scan, matching lines whose row key is
			// the row total label.
			Object[] key1 = ArrayUtils.subArray(orgiRowTotalData[i], 0, keyLen);
			Object[] key2 = ArrayUtils.subArray(rlt[p1], 0, keyLen);
			if (ArrayUtils.equals(key1, key2)) {
				System.arraycopy(orgiRowTotalData[i], keyLen, rlt[p1], keyLen, valueLen);
				i++;
			}
		}

		// 填充列统计
		for (int i = 1, keyLen = orgiRowData[0].length + orgiColData[0].length, valueLen = orgiData[0].length - keyLen, p1 = 0; i < orgiColTotalData.length && p1 < rlt.length; p1++) {
			// Column totals match the lines whose column key is the column total label.
			Object[] key1 = ArrayUtils.subArray(orgiColTotalData[i], 0, keyLen);
			Object[] key2 = ArrayUtils.subArray(rlt[p1], 0, keyLen);
			if (ArrayUtils.equals(key1, key2)) {
				System.arraycopy(orgiColTotalData[i], keyLen, rlt[p1], keyLen, valueLen);
				i++;
			}
		}

		// 填充总计
		if (orgiTotalData.length >= 2) {
			// Only the first data row of the grand-total array is used.
			int keyLen = orgiRowData[0].length + orgiColData[0].length;
			int totalValueLen = orgiData[0].length - keyLen;
			if (rlt.length > 0) {
				// It goes into the last output line, which at level 0 is the pair of both total
				// labels.
				System.arraycopy(orgiTotalData[1], keyLen, rlt[rlt.length - 1], keyLen, totalValueLen);
			}
		}

		return rlt;
	}

	/**
	 * 根据缓存文件，生成列头查询条件
	 */
	private String getColCondition(PivotReportCacheDataManager cacheDataManager, int colLevel, int index) {
		String cond = "1=1";
		// An index of -1 means no parent, so the condition selects every column.
		if (index == -1) {
			return cond;
		}
		// The level-0 row stat file is read at the given column level.
		String fileName = cacheDataManager.getStatFileNameByLevel(0, colLevel);
		// Records of the column stat file are read at index directly, with no row stride.
		Object[][] data = cacheDataManager.getRowData(fileName, index);

		PivotReportConfig config = cacheDataManager.getReportConfig();
		List<String> rowDims = config.getRowDims();
		List<String> colDims = config.getColDims();

		for (int i = 0; i <= colLevel; i++) {
			// Column key values come after all row key fields in each record, so they are offset
			// by rowDims.size().
			cond += ("&" + colDims.get(i) + "=" + data[0][rowDims.size() + i]);// 注意：转型
		}

		return cond;
	}

	/**
	 * 折叠行头或列头
	 */
	public String getFoldData(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		// Mirrors getUnfoldData, calling the fold methods with the same defaults for level and no.
		String clz = ParamUtils.getParameter(request, "clz", false);
		int level = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "level", false, "0"));
		int no = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "no", false, "0"));
		PivotReportConfig config = getPivotReportConfig(request);
		PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) config.getCacheDataManager();
		if ("rowHeader".equalsIgnoreCase(clz)) {
			foldRowHeader(cacheDataManager, no, level);
		} else if ("colHeader".equalsIgnoreCase(clz)) {
			foldColHeader(cacheDataManager, no, level);
		}
		JSONObject rlt = new JSONObject();
		rlt.put("statu", 200);
		return rlt.toString();
	}

	private void foldColHeader(PivotReportCacheDataManager cacheDataManager, int no, int level) {
		int colStatPosition = 2; // 展开折叠的位置,在stat中所对应的值
		// fold returns the first folded position and the number of positions folded.
		int foldedSize[] = cacheDataManager.getColIndexRecodeManager().fold(no, level, colStatPosition);
		int foldedBegin = foldedSize[0];
		int foldedCount = foldedSize[1];
		// That range of column states at the given level is removed.
		cacheDataManager.removeColState(level, foldedBegin, foldedCount);
	}

	private void foldRowHeader(PivotReportCacheDataManager cacheDataManager, int no, int level) {
		int rowStatPosition = 2; // 展开折叠的位置,在stat中所对应的值
		int foldedSize[] = cacheDataManager.getRowIndexRecodeManager().fold(no, level, rowStatPosition);
		int foldedBegin = foldedSize[0];
		int foldedCount = foldedSize[1];
		// Row counterpart, removing row states for the folded range.
		cacheDataManager.removeRowState(level, foldedBegin, foldedCount);
	}

	private Object[][] distinctDimValues(Object[][] orgiData, List<String> dims) {
		Object[] temp = null;
		Object[] temp1 = new Object[dims.size()];
		JSONArray ja = new JSONArray();
		int[] indexArr = getFieldIndexes(orgiData[0], dims);
		for (int i = 1; i < orgiData.length; i++) {
			temp = new Object[dims.size()];
			for (int j = 0; j < indexArr.length; j++) {
				temp[j] = orgiData[i][indexArr[j]];
			}
			if (!valuesEqual(temp, temp1)) {
				temp1 = temp;
				ja.put(temp);
			}
		}
		Object[][] rlt = new Object[ja.length()][dims.size()];
		for (int i = 0; i < ja.length(); i++) {
			try {
				temp = (Object[]) ja.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			for (int j = 0; j < dims.size(); j++) {
				rlt[i][j] = temp[j];
			}
		}
		return rlt;
	}

	private int[] getFieldIndexes(Object[] names, List<String> fields) {
		int[] rlt = new int[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			rlt[i] = getColIndexByName(names, fields.get(i));
		}
		return rlt;
	}

	private Object[][] toDataMatrix(Object[][] orgiData, PivotReportConfig reportConfig) {
		List<String> rowDims = reportConfig.getRowDims();
		List<String> colDims = reportConfig.getColDims();
		Object[][] rowData = distinctDimValues(orgiData, rowDims);
		Object[][] colData = distinctDimValues(orgiData, colDims);
		Object[][] rlt = new Object[rowData.length][colData.length];
		int[] rowIndex = getFieldIndexes(orgiData[0], rowDims);
		int[] colIndex = getFieldIndexes(orgiData[0], colDims);
		int rltRowNum = 0;
		int rltColNum = 0;
		for (int i = 1; i < orgiData.length; i++) {
			// 移动指针,又重新计数的原则
			for (int j = 0; j < rowIndex.length; j++) {
				if (!orgiData[i][rowIndex[j]].equals(rowData[rltRowNum][j])) {
					rltRowNum++;
				}
			}
			// 移动指针,又重新计数的原则
			for (int j = 0; j < colIndex.length; j++) {
				if (!orgiData[i][colIndex[j]].equals(colData[rltColNum][j])) {
					rltColNum++;
				}
			}
			rlt[rltRowNum][rltColNum] = orgiData[i][orgiData[0].length - 1];
		}
		return rlt;
	}

	/**
	 * 按行维度分组查询,rowLevel及以上层次的行维度参与分组,其余行维度取空值
	 */
	private Object[][] queryRowDimData(PivotReportConfig config, int rowLevel, int begin, int length, String condition) throws Exception {
		List<String> rowDims = config.getRowDims();
		Map<String, String> orderMap = config.getOrderMap();
		// initQueryConfig clears the previous query's settings on the shared config before this
		// one is built.
		config.initQueryConfig();
		// Orders are set for every row dimension, grouped or not; with rowDims [region, city] and
		// rowLevel 0, region is grouped and city is selected as empty.
		for (int i = 0; i < config.getRowDims().size(); i++) {
			if (i <= rowLevel) {
				config.getGroups().add(rowDims.get(i));
				config.getSelects().put(rowDims.get(i), null);
			} else {
				config.getSelects().put(rowDims.get(i), "empty");
			}
			String dim = config.getRowDims().get(i);
			config.getOrders().put(dim, orderMap.get(dim));
		}
		// begin and length are stored on the config for the engine; callers in this class pass 0
		// for both.
		config.setBegin(begin);
		config.setLength(length);
		config.setConditions(getConditionList(condition));
		config.setQueryType(CustomDataSetDataEngine.QueryType_GroupData);
		IDataEngine engine = DataEngineFactory.getDataEngineInstance(config.getDatasetType());
		// Row 0 of the result holds the field names, and the members follow.
		Object[][] orgiData = engine.fetch(config);
		return orgiData;
	}

	/**
	 * 按列维度分组查询,colLevel及以上层次的列维度参与分组,其余列维度取空值
	 */
	private Object[][] queryColDimData(PivotReportConfig config, int colLevel, int begin, int length, String condition) throws Exception {
		List<String> colDims = config.getColDims();
		Map<String, String> orderMap = config.getOrderMap();
		// Same shape as queryRowDimData, with column dimensions in place of row dimensions.
		config.initQueryConfig();
		for (int i = 0; i < config.getColDims().size(); i++) {
			if (i <= colLevel) {
				config.getGroups().add(colDims.get(i));
				config.getSelects().put(colDims.get(i), null);
			} else {
				config.getSelects().put(colDims.get(i), "empty");
			}
			String dim = config.getColDims().get(i);
			config.getOrders().put(dim, orderMap.get(dim));
		}
		config.setBegin(begin);
		config.setLength(length);
		config.setConditions(getConditionList(condition));
		config.setQueryType(CustomDataSetDataEngine.QueryType_GroupData);
		IDataEngine engine = DataEngineFactory.getDataEngineInstance(config.getDatasetType());
		Object[][] orgiData = engine.fetch(config);
		return orgiData;
	}

	/**
	 * 按指定层次的行维度和列维度分组查询,统计字段使用配置中的统计方式
	 */
	private Object[][] queryStatData(PivotReportConfig config, int rowLevel, int colLevel, int begin,
			int length, String condition) throws Exception {
		return queryStatData(config, rowLevel, colLevel, begin, length, condition, null);
	}

	/**
	 * 按指定层次的行维度和列维度分组查询;stat不为空时,所有统计字段都使用stat作为统计方式
	 */
	private Object[][] queryStatData(PivotReportConfig config, int rowLevel, int colLevel, int begin,
			int length, String condition, String stat) throws Exception {
		List<String> rowDims = config.getRowDims();
		List<String> colDims = config.getColDims();
		Map<String, String> statMap = config.getStatMap();
		Map<String, String> orderMap = config.getOrderMap();
		// Row and column dimensions up to their levels are grouped; the rest are selected as
		// "empty".
		config.initQueryConfig();
		for (int i = 0; i < rowDims.size(); i++) {
			if (i <= rowLevel) {
				config.getGroups().add(rowDims.get(i));
				config.getSelects().put(rowDims.get(i), null);
			} else {
				config.getSelects().put(rowDims.get(i), "empty");
			}
		}
		for (int i = 0; i < colDims.size(); i++) {
			if (i <= colLevel) {
				config.getGroups().add(colDims.get(i));
				config.getSelects().put(colDims.get(i), null);
			} else {
				config.getSelects().put(colDims.get(i), "empty");
			}
		}
		// With stat set, for example avg, every stat key is selected with avg instead of its
		// configured aggregation.
		if (stat != null && !"".equals(stat)) {
			Set<String> stats = statMap.keySet();
			for (String key : stats) {
				config.getSelects().put(key, stat);
			}
		} else {
			config.getSelects().putAll(statMap);
		}
		// 根据rowLevel和colLevel设置排序条件
		for (int i = 0; i <= rowLevel && i < config.getRowDims().size(); i++) {
			// The size bound stops at the last dimension when a level exceeds the list.
			String dim = config.getRowDims().get(i);
			config.getOrders().put(dim, orderMap.get(dim));
		}
		for (int i = 0; i <= colLevel && i < config.getColDims().size(); i++) {
			String dim = config.getColDims().get(i);
			config.getOrders().put(dim, orderMap.get(dim));
		}
		config.setBegin(begin);
		config.setLength(length);
		config.setConditions(getConditionList(condition));
		config.setQueryType(CustomDataSetDataEngine.QueryType_GroupData);
		IDataEngine engine = DataEngineFactory.getDataEngineInstance(config.getDatasetType());
		// The field-name row comes first, followed by one row per grouped key combination.
		Object[][] orgiData = engine.fetch(config);
		return orgiData;
	}

	public String clearCache(HttpServletRequest request, HttpServletResponse response) {
		// The resID read here is not used further.
		ParamUtils.getParameter(request, "resID", true);

		PivotReportConfig pivotConfig = null;
		try {
			// A failure while resolving the config returns the response message for false with
			// empty text.
			pivotConfig = this.getPivotReportConfig(request);
		} catch (Exception e) {
			return CommonUtils.getRespMess(false, "");
		}

		// A null config or a missing manager returns a message for true with explanatory text.
		if (pivotConfig == null) {
			return CommonUtils.getRespMess(true, "缓存失效");
		}
		PivotReportCacheDataManager cdManager = (PivotReportCacheDataManager) pivotConfig.getCacheDataManager();
		if (cdManager == null) {
			return CommonUtils.getRespMess(true, "session失效或者报表id为空");
		}
		Map<String, Object> customMap = new HashMap<String, Object>();
		customMap.put("request", request);
		// The config is reloaded from its current document and detached from the manager before
		// the manager's files are cleared, so the next getPivotReportConfig creates a new manager.
		pivotConfig.reload(pivotConfig.getDoc(), customMap);
		pivotConfig.setCacheDataManager(null);
		// The old manager's clearCache runs after detachment, so no request picks it up again
		// through this config.
		cdManager.clearCache();
		Logger.debug("清除缓存成功");
		return CommonUtils.getRespMess(false, "");
	}

	/**
	 * 本地导出,参数:<br>
	 * format:导出类型,如word,pdf,excel,perPageCount,每页记录数;<br>
	 */
	public String localExport(HttpServletRequest request, HttpServletResponse response) throws Throwable {
		// Streams the export to the response. All columns are unfolded once, then rows are
		// unfolded and rendered page by page, and each page is converted into a report and written
		// by Exporter.
		String reportId = ParamUtils.getParameter(request, "resID", true);
		// The response stream is obtained before any other work and closed in finally.
		OutputStream out = getResponseOutPutStream(request, response, reportId);
		String format = ParamUtils.getParameterFromRequest(request, "format", false, "word");
		try {
			PivotReportConfig config = getPivotReportConfig(request);
			PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) config
					.getCacheDataManager();
			// perPageCount defaults to 100; a non-numeric value throws NumberFormatException,
			// which the catch prints and rethrows.
			int perPageCount = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "perPageCount", false, "100"));
			JSONObject configJSON = cacheDataManager.getReportConfigJSON();
			Exporter exporter = new Exporter(out, format);
			exporter.open();
			// unfoldColAll expands every column entry with a 0 state, so each page has the full
			// column set.
			unfoldColAll(cacheDataManager);

			int pointer = 0;

			boolean b = true;
			// excel先按页逐个创建sheet
			if (format.equalsIgnoreCase("excel")) {
				// For excel, a first pass creates one sheet per page, and the export pass below
				// then runs again from row 0.
				int rowCount;
				do {
					if (!b) {
						break;
					}
					// Rows in the page window are unfolded before the page's data is requested.
					unfoldRowArea(cacheDataManager, pointer, perPageCount);
					// The window starts at pointer with perPageCount rows; colBegin and colLength
					// are 0.
					JSONObject report = getData(request, cacheDataManager, pointer, 0, perPageCount, 0);
					IReport rat = JSON2Rat(report, configJSON);
					rat = setCornerImage(request, rat);
					rowCount = report.getJSONArray("rowData").length();
					// The sheet name is reportId_start~end, for example 12_100~200.
					exporter.createSheet(rat, reportId + "_" + pointer + "~" + (pointer + perPageCount));
					pointer += perPageCount;
				} while (rowCount >= perPageCount && pointer < reportRowCount);
			}

			pointer = 0;
			b = true;
			while (b) {
				unfoldRowArea(cacheDataManager, pointer, perPageCount);
				JSONObject report = getData(request, cacheDataManager, pointer, 0, perPageCount, 0);
				IReport rat = JSON2Rat(report, configJSON);
				rat = setCornerImage(request, rat);
				int rowCount = report.getJSONArray("rowData").length();
				// The two flags are true on the first page (pointer below perPageCount) and when
				// the page is shorter than a full page.
				exporter.export(rat, reportId + "_" + pointer + "~" + (pointer + perPageCount), pointer < perPageCount, rowCount < perPageCount);
				out.flush();
				pointer += perPageCount;
				// The loop ends on a short page, or when pointer reaches reportRowCount, which
				// getData refreshed through getReportSize on each page.
				if (rowCount < perPageCount || pointer >= reportRowCount) {
					break;
				}
			}
			exporter.close();

			return null;
		} catch (Throwable e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public IReport setCornerImage(String imgurl, IReport rat) {
		// The corner picture goes into the cell at row 2, column 1, where JSON2Rat places the
		// corner block.
		INormalCell cell = rat.getCell(2, (short) 1);
		// The cell type is switched before the bytes are set.
		cell.setCellType((byte) -63);
		try {
			// A read failure is printed, and the report is returned without the image bytes.
			cell.setValue(readFileBytes(imgurl));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rat;
	}

	/**
	 * 设置报表角头的图片
	 * 
	 * @param rat
	 * @return
	 */
	public IReport setCornerImage(HttpServletRequest request, IReport rat) {
		// imageSrcId, when present, replaces resID in the file name, so the corner image of that
		// id is used.
		String imageSrcId = ParamUtils.getParameter(request, "imageSrcId", true);
		String reportId = ParamUtils.getParameter(request, "resID", true);
		// Only the name changes; the directory is still the request's cacheFileDir.
		if (imageSrcId != null) {
			reportId = imageSrcId;
		}
		String userId = (String) (request.getSession().getAttribute("userId"));
		String cacheFileDir = CommonUtils.getAbsolutePath(request, ParamUtils.getParameter(request, "cacheFileDir", true)).replace("\\", "/");
		if (!cacheFileDir.endsWith("/")) {
			cacheFileDir += "/";
		}
		String imgurl = cacheFileDir + reportId + "_" + userId + "." + "jpg";
		try {
			// A name that resolves outside cacheFileDir, or a path error, returns the report
			// unchanged.
			if (!isUnderDir(cacheFileDir, imgurl)) {
				return rat;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return rat;
		}
		rat = setCornerImage(imgurl, rat);
		return rat;
	}

	// 判断文件是否位于指定目录之下
	private boolean isUnderDir(String dir, String path) throws IOException {
		// Compares canonical paths with a separator added to the base, so /cache/a.jpg counts as
		// under /cache but /cache2/a.jpg does not.
		String base = new File(dir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return target.startsWith(base);
	}

	// 读取图片文件的全部字节
	private byte[] readFileBytes(String imgurl) throws IOException {
		// Opens the file before the buffer is sized to its length.
		File file = new File(imgurl);
		FileInputStream fis = new FileInputStream(file);
		try {
			// The buffer is sized from file.length() with an int cast.
			byte[] image = new byte[(int) file.length()];
			int offset = 0;
			int numRead = 0;
			// The loop is needed because one read may return fewer bytes than requested; it stops
			// early at end of stream.
			while (offset < image.length && (numRead = fis.read(image, offset, image.length - offset)) >= 0) {
				offset += numRead;
			}
			return image;
		} finally {
			fis.close();
		}
	}

	@Override
	public IReport JSON2Rat(JSONObject report, JSONObject config) throws Exception {
		// Lays out the report grid: the title in row 1, then the corner block from row 2 with
		// column headers to its right, row headers and data below, and the foot in the last row.
		JSONArray cornerData = report.getJSONArray("cornerData");
		JSONArray rowData = report.getJSONArray("rowData");
		JSONArray colData = report.getJSONArray("colData");
		JSONArray data = report.getJSONArray("data");
		String title = report.getString("title");
		String foot = report.getString("foot");
		// Rows are corner lines + data lines + 2; with 2 corner lines and 30 data lines that is
		// 34.
		int rowNum = cornerData.length() + data.length() + 2;
		// Columns are row-header width + data width; 3 header columns and 10 data columns give 13.
		int colNum = rowData.getJSONArray(0).length() + data.getJSONArray(0).length();
		// Cell positions in this definition are 1-based, as the fill calls starting at row 1 and
		// column 1 show.
		ReportDefine2 rd = new ReportDefine2(rowNum, colNum);
		PrintSetup ps = new PrintSetup();
		rd.setPrintSetup(ps);
		rd.setUnit((byte) 0);

		// 填充标题
		fillReportTitleAndFootCell(rd, 1, 1, title, config, "title");
		// 填充角头、列头、行头、数据
		fillReportCell(rd, 2, 1, cornerData, config);
		// Column headers start just after the corner's width, on the same rows as the corner.
		fillReportCell(rd, 2, cornerData.getJSONArray(0).length() + 1, colData, config);
		// Row headers start just below the corner's height, and data to their right.
		fillReportCell(rd, cornerData.length() + 2, 1, rowData, config);
		fillReportCell(rd, cornerData.length() + 2, cornerData.getJSONArray(0).length() + 1, data, config);
		// 填充footer
		fillReportTitleAndFootCell(rd, rowNum, 1, foot, config, "foot");

		// 合并cell
		mergeReportCell(rd, 1, 1, 1, colNum, "center");
		// The corner block is one merged area; the column and row header blocks merge runs of
		// blank or equal values.
		mergeCornerCells(rd, 2, 1, cornerData.length(), cornerData.getJSONArray(0).length());
		mergeReportColCell(rd, 2, cornerData.getJSONArray(0).length() + 1, colData.length(),
				colData.getJSONArray(0).length());
		mergeReportRowCell(rd, cornerData.length() + 2, 1, rowData.length(), rowData.getJSONArray(0).length());
		// The foot row is merged across all columns and centred, as the title row is.
		mergeReportCell(rd, rowNum, 1, 1, colNum, "center");

		// Visits rows from 2 below rowCount - 2 and columns from 1 below colCount, replacing the
		// text EMPTY_STRING with "" in each value.
		for (int i = 2; i < rd.getRowCount() - 2; i++) {
			for (short j = 1; j < rd.getColCount(); j++) {

				INormalCell normalCell = rd.getCell(i, j);

				if (normalCell.getValue() != null) {
					normalCell.setValue(normalCell.getValue().toString().replace("EMPTY_STRING", ""));
				}

			}
		}

		return rd;
	}

	protected void mergeReportRowCell(ReportDefine2 rd, int rowBegin, int colBegin, int rowCount, int colCount) {
		// merge row
		for (int row = rowBegin; row < rowBegin + rowCount; row++) {
			// First merges horizontally within each row-header line while the next cell is blank
			// or equal, copying the value rightward.
			for (int col = colBegin; col < colBegin + colCount - 1; col++) {
				INormalCell currCell = (INormalCell) rd.getCell(row, (short) col);
				INormalCell nextCell = (INormalCell) rd.getCell(row, (short) (col + 1));
				Area area = currCell.getMergedArea();
				if (area == null) {
					area = new Area(row, (short) col, row, (short) col);
				}
				// A blank next cell is absorbed into the current area, so a padded header spans
				// the empty cells to its right.
				if (nextCell.getValue() == null || nextCell.getValue().toString().trim().equals("")
						|| currCell.getValue().equals(nextCell.getValue())) {
					area.setEndCol((short) (area.getEndCol() + 1));
					nextCell.setValue(currCell.getValue());
					currCell.setMergedArea(area);
					nextCell.setMergedArea(area);
				}
			}
		}

		// merge col
		for (int col = colBegin; col < colBegin + colCount; col++) {
			// Then merges downward, but only in cells not already widened horizontally.
			for (int row = rowBegin; row < rowBegin + rowCount - 1; row++) {
				INormalCell currCell = (INormalCell) rd.getCell(row, (short) col);
				INormalCell nextCell = (INormalCell) rd.getCell(row + 1, (short) col);
				Area area = currCell.getMergedArea();
				if (area == null) {
					area = new Area(row, (short) col, row, (short) col);
				}
				if (nextCell.getValue() == null || nextCell.getValue().toString().trim().equals("")
						|| currCell.getValue().equals(nextCell.getValue())) {
					// The test beginCol >= endCol holds only for areas one column wide.
					if (area.getBeginCol() >= area.getEndCol()) {
						area.setEndRow(area.getEndRow() + 1);
						nextCell.setValue(currCell.getValue());
						currCell.setMergedArea(area);
						nextCell.setMergedArea(area);
					}
				}
			}
		}
	}

	private void mergeCornerCells(ReportDefine2 rd, int rowBegin, int colBegin, int rowCount, int colCount) {
		// Every corner cell gets the same Area; 2 × 3 from (2,1) covers rows 2–3 and columns 1–3.
		Area area = new Area(rowBegin, (short) colBegin, rowBegin + rowCount - 1, (short) (colBegin + colCount - 1));
		for (int row = rowBegin; row < rowBegin + rowCount; row++) {
			for (int col = colBegin; col < colBegin + colCount; col++) {
				INormalCell cell = (INormalCell) rd.getCell(row, (short) col);
				cell.setMergedArea(area);
			}
		}
	}

	/** 合并列的单元格
	 * 
	 * */
	protected void mergeReportColCell (ReportDefine2 rd, int rowBegin, int colBegin, int rowCount, int colCount) {
		// Merges downward first wherever the next cell is blank or equal, then rightward only
		// between equal non-empty values.
		for (int col = colBegin; col < colBegin + colCount; col ++) {
			for (int row = rowBegin; row < rowBegin + rowCount - 1; row ++) {
				INormalCell currCell = rd.getCell(row, (short)col);
				INormalCell nextCell = rd.getCell(row + 1, (short)col);
				Area area = currCell.getMergedArea();
				if (area == null) {
					area = new Area(row, (short)col, row, (short)col);
				}
				// Blank cells below a value join its area, extending it by one row each time.
				if (nextCell.getValue() == null || nextCell.getValue().toString().trim().equals("") || currCell.getValue().equals(nextCell.getValue())) {
					area.setEndRow(area.getEndRow() + 1);
					currCell.setMergedArea(area);
					nextCell.setMergedArea(area);
				}
			}
		}
		// 横向合并相同值的单元格
		for (int row = rowBegin; row < rowBegin + rowCount; row ++) {
			for (int col = colBegin; col < colBegin + colCount - 1; col ++) {
				INormalCell currCell = rd.getCell(row, (short)col);
				INormalCell nextCell = rd.getCell(row, (short)(col + 1));
				Area area = currCell.getMergedArea();
				if (area == null) {
					area = new Area(row, (short)col, row, (short)col);
				}
				// Horizontal merging needs both values non-null, non-empty and equal.
				if (nextCell.getValue() != null && currCell.getValue() != null && !"".equals(currCell.getValue())
						&& !"".equals(nextCell.getValue()) && currCell.getValue().equals(nextCell.getValue())) {
					// An area is widened only when its end column is the current column, so an
					// area already grown elsewhere is not stretched.
					if (area.getEndCol() == col) {
						area.setEndCol((short)(area.getEndCol() + 1));
					}
					nextCell.setValue(currCell.getValue());
					currCell.setMergedArea(area);
					nextCell.setMergedArea(area);
				}
			}
		}
	}
	
	/**转置二维JSONArray
	 * */
	private JSONArray transpose (JSONArray colData) throws JSONException {
		// An empty array is returned as it is.
		if (colData.length() <= 0) {
			return colData;
		}
		JSONArray rlt = new JSONArray();
		int rowCount = colData.getJSONArray(0).length();
		int colCount = colData.length();
		for (int i = 0; i < rowCount; i ++) {
			JSONArray row = new JSONArray();
			for (int j = 0; j < colCount; j ++) {
				// Lines × cells becomes cells × lines: 3 lines of 2 cells give 2 lines of 3. The
				// cell objects are shared, not copied, and every line needs at least the first
				// line's length.
				row.put(colData.getJSONArray(j).getJSONObject(i));
			}
			rlt.put(row);
		}
		return rlt;
	}

	/* 展开所有列 */
	public void unfoldColAll (PivotReportCacheDataManager cacheDataManager) throws Exception {
		Pointer pointer = null;
		// findNextColToUnfold is re-run over the whole state list after each unfold, because each
		// unfold inserts entries. It ends when no entry has a 0 at a level above the deepest.
		while ((pointer = findNextColToUnfold(cacheDataManager, 0, cacheDataManager.getColState().size())) != null) {
			unfoldColHeader(cacheDataManager, pointer.getX(), pointer.getY());
		}
	}
	
	/* 展开指定范围的行 */
	public void unfoldRowArea (PivotReportCacheDataManager cacheDataManager, int rowBegin, int rowLength) throws Exception, JSONException {
		Pointer pointer = null;
		// The window is fixed at rowBegin with rowLength entries, so rows pushed past it by
		// insertions are left for later pages.
		while ((pointer = findNextRowToUnfold(cacheDataManager, rowBegin, rowLength)) != null) {
			unfoldRowHeader(cacheDataManager, pointer.getX(), pointer.getY());
		}
	}
	
	/**查找下一个待展开行*/
	private Pointer findNextRowToUnfold (PivotReportCacheDataManager cacheDataManager, int begin, int count) {
		Pointer pointer = null;
		// Only levels 0 to size - 2 are checked, because the deepest level has no dimension below
		// it.
		int levelCount = cacheDataManager.getReportConfig().getRowDims().size() - 1;
		List<Byte[]> state = cacheDataManager.getRowState();
		// The first entry in the window with a 0 yields Pointer(index, level).
		for (int i = begin; i < begin + count && i < state.size(); i ++) {
			Byte[] bytes = state.get(i);
			for (int j = 0; j < levelCount; j ++) {
				if (bytes[j] == 0) {// 0，等待下层展开
					pointer = new Pointer(i, j);
					return pointer;
				}
			}
		}
		return pointer;
	}
	
	/**查找下一个待展开列*/
	private Pointer findNextColToUnfold (PivotReportCacheDataManager cacheDataManager, int begin, int count) {
		Pointer pointer = null;
		// Same scan as for rows, over the column state list.
		int levelCount = cacheDataManager.getReportConfig().getColDims().size() - 1;
		List<Byte[]> state = cacheDataManager.getColState();
		for (int i = begin; i < begin + count && i < state.size(); i ++) {
			Byte[] bytes = state.get(i);
			for (int j = 0; j < levelCount; j ++) {
				if (bytes[j] == 0) {
					pointer = new Pointer(i, j);
					return pointer;
				}
			}
		}
		return pointer;
	}
	
	/**远程导出交叉表
	 * */
	public String remoteExport (HttpServletRequest request, HttpServletResponse response) {
		String result = null;
		// remoteExportDir is read without a default and is echoed back in the reply.
		String reportId = ParamUtils.getParameter(request, "resID", true);
		String remoteExportDir = ParamUtils.getParameter(request, "remoteExportDir", false);
		OutputStream out = null;
		try {
			// The file stream is opened under remoteExportDir; any Throwable here returns null
			// with no JSON.
			out = getFileOutPutStream(request, remoteExportDir, reportId);
		} catch (Throwable e1) {
			return null;
		}
		String format = ParamUtils.getParameterFromRequest(request, "format", false, "word");
		try {
			PivotReportConfig config = getPivotReportConfig(request);
			PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager)config.getCacheDataManager();
			int perPageCount = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "perPageCount", false, "100"));
			JSONObject configJSON = cacheDataManager.getReportConfigJSON();
			Exporter exporter = new Exporter(out, format);
			exporter.open();
			this.unfoldColAll(cacheDataManager);
			int pointer = 0;
			boolean b = true;
			// The excel sheet pass and the export pass follow the same loop as localExport.
			if (format.equalsIgnoreCase("excel")) {// excel导出特殊处理
				int rowCount = 0;
				do {
					if (!b) {
						break;
					}
					this.unfoldRowArea(cacheDataManager, pointer, perPageCount);
					JSONObject report = this.getData(request, cacheDataManager, pointer, 0, perPageCount, 0);
					IReport rat = this.JSON2Rat(report, configJSON);
					rat = this.setCornerImage(request, rat);
					rowCount = report.getJSONArray("rowData").length();
					exporter.createSheet(rat, reportId + "_" + pointer + "~" + (pointer + perPageCount));
					pointer += perPageCount;
				} while (rowCount >= perPageCount && pointer < reportRowCount);
			}
			
			pointer = 0;
			b = true;
			while (b) {
				this.unfoldRowArea(cacheDataManager, pointer, perPageCount);
				JSONObject report = this.getData(request, cacheDataManager, pointer, 0, perPageCount, 0);
				IReport rat = this.JSON2Rat(report, configJSON);
				rat = this.setCornerImage(request, rat);
				int rowCount = report.getJSONArray("rowData").length();
				exporter.export(rat, reportId + "_" + pointer + "~" + (pointer + perPageCount), 
						pointer < perPageCount, rowCount < perPageCount);
				pointer += perPageCount;
				if (rowCount < perPageCount || pointer >= reportRowCount) {
					break;
				}
			}
			exporter.close();
			// success is set only after exporter.close returns.
			result = "success";
		} catch (Exception e) {
			// Any Exception marks the result fail, and the stream is still closed in finally.
			result = "fail";
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The reply is {"result": ..., "remoteExportDir": ...}.
		JSONObject jo = new JSONObject();
		try {
			jo.put("result", result);
			jo.put("remoteExportDir", remoteExportDir);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}
	
	public String appletPrint (HttpServletRequest request, HttpServletResponse response) {
		// Rebuilds the full report for printing and caches it in CacheManager under reportId.
		String reportId = ParamUtils.getParameter(request, "resID", true);
		JSONObject result = new JSONObject();
		PivotReportConfig pivotConfig = getPivotReportConfig(request);
		PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager)pivotConfig.getCacheDataManager();

		CacheManager cm = CacheManager.getInstance();
		IReport rat = null;
		// Any remote cache entry for reportId is deleted first, so the rebuild below runs on every
		// call.
		ReportEntry entry = cm.getRemoteReportEntry(reportId);
		if (entry != null) {
			cm.deleteReportEntry(reportId);
			entry = null;
		}
		if (entry == null) {// 没有找到缓存的该报表定义
			try {
				JSONObject config = cacheDataManager.getReportConfigJSON();
				// Every column and every row is unfolded before the size is read.
				this.unfoldColAll(cacheDataManager);
				this.unfoldRowAll(cacheDataManager);	
				this.getReportSize(pivotConfig, reportId);
				// reportRowCount and shownColCount come from the getReportSize call just above, so
				// the window covers the whole report.
				JSONObject report = getData(request, cacheDataManager, 0, 0, reportRowCount, shownColCount);
				rat = JSON2Rat(report, config);
				rat = this.setCornerImage(request, rat);
				// A failure before this line leaves entry null, and the reply becomes fail.
				entry = cm.cacheReportDefine(reportId, rat);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// With no entry, the reply is {"result":"fail"} and no cache id.
		if (entry == null) {
			try {
				result.put("result", "fail");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result.toString();
		}
		// The cache id returned to the client comes from a report cache made with a fresh Context.
		ReportCache cache = entry.getReportCache(new Context(), 0L);
		try {
			result.put("cacheId", cache.getId());
			result.put("result", "success");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result.toString();
	}
	
	/**展开所有的行*/
	public void unfoldRowAll (PivotReportCacheDataManager cacheDataManager) throws Exception {
		Pointer pointer = null;
		// Row counterpart of unfoldColAll, re-scanning the whole row state list after each unfold.
		while ((pointer = findNextRowToUnfold(cacheDataManager, 0, cacheDataManager.getRowState().size())) != null) {
			unfoldRowHeader(cacheDataManager, pointer.getX(), pointer.getY());
		}
	}
	
	/**生成统计图
	 * */
	public String calcGraph (HttpServletRequest request, HttpServletResponse response) throws NumberFormatException, Exception {
		// Builds a chart from graphInfo in the report XML. It resolves category and series columns
		// through the alias map, collects stat values from the cache manager, scales the size to
		// fit 790 × 390, and produces either flash JSON or a PNG copied to a temporary file.
		String reportId = ParamUtils.getParameter(request, "resID", true);
		JSONObject jo = new JSONObject();
		IDataReader idr = IOManagerUtils.getReader();
		IDataWriter idw = new CustomerDataWriter();
		InputStream is = null;
		PivotReportConfig config = getPivotReportConfig(request);
		PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager)config.getCacheDataManager();
		Document xmlDoc = config.getDoc();
		// graphInfo is read from the config's document, not from the request.
		Element graphInfoElement = xmlDoc.getRootElement().getChild("graphInfo");
		// Without graphInfo, the reply has state 404 and a message, and nothing is drawn.
		if (graphInfoElement == null) {
			jo.put("state", 404);
			jo.put("message", "该报表没有设置统计图，可以在设计页面设置统计图。");
			return jo.toString();
		}
		String graphType = "";
		// graphType may carry a prefix before |, and only the part after the first | is used, so
		// "2|bar" gives bar.
		String[] graphTypeInfo = graphInfoElement.getChildText("graphType").split("\\|");
		if (graphTypeInfo.length > 1) {
			graphType = graphTypeInfo[1];
		} else {
			graphType = graphTypeInfo[0];
		}
		String reportModelName = graphInfoElement.getChildText("reportModelName");
		String categoryColumn = graphInfoElement.getChildText("categoryColumn");
		// A category column name with an entry in the alias map is replaced by that entry.
		String categoryColumnName = (String) cacheDataManager.getReportConfig().getAliasFieldMap().get(categoryColumn);
		if (categoryColumnName != null && !"".equals(categoryColumnName)) {
			categoryColumn = categoryColumnName;
		}
		String categoryValue = graphInfoElement.getChildText("categoryInfo");
		String seryColumn = graphInfoElement.getChildText("seryColumn");
		String seryColumnName = (String) cacheDataManager.getReportConfig().getAliasFieldMap().get(seryColumn);
		if (seryColumnName != null && !"".equals(seryColumnName)) {
			seryColumn = seryColumnName;
		}
		String seryValue = graphInfoElement.getChildText("seryInfo");
		String stat = graphInfoElement.getChildText("statColumn");
		// The value computed here is replaced in both branches below.
		String statValue = getStatValues(cacheDataManager, categoryColumn, categoryValue, seryColumn, seryValue, stat);
		String categorySelectAll = graphInfoElement.getChildText("categorySelectAll");
		// With categorySelectAll true, the categories become every distinct value found, and stat
		// values are kept only for the series named in seryInfo, category by category.
		if ("true".equals(categorySelectAll)) {// 选择了所有条目
			List <Object> temp = getAllStatData(cacheDataManager, categoryColumn, seryColumn, stat);
			String[][] tempData = (String [][])temp.get(2);
			List tempList = (List)temp.get(0);
			categoryValue = "";
			for (int i = 0; i < tempList.size(); i ++) {
				categoryValue += (tempList.get(i) + ",");
			}
			tempList = (List)temp.get(1);
			// Series membership is tested against the seryInfo text split on commas.
			List tempSery = Arrays.asList(seryValue.split(","));
			statValue = "";
			for (int i = 0; i < tempData.length; i ++) {
				for (int j = 0; j < tempData[i].length; j ++) {
					// Only columns whose series is listed are appended, so the flat list has
					// categories × listed series values.
					if (tempSery.contains(tempList.get(j))) {
						statValue += (tempData[i][j] + ",");
					}
				}
			}
			// Both lists drop their trailing comma before being sent to the chart code.
			if (statValue.endsWith(",")) {
				statValue = statValue.substring(0, statValue.lastIndexOf(","));
			}
			if (categoryValue.endsWith(",")) {
				categoryValue = categoryValue.substring(0, categoryValue.lastIndexOf(","));
			}
		} else {
			statValue = getStatValues(cacheDataManager, categoryColumn, categoryValue, seryColumn, seryValue, stat);
		}
		final String categoryValues = categoryValue;
		final String serString = seryValue;
		final String serValueString = statValue;
		
		String width = graphInfoElement.getChildText("width");
		String height = graphInfoElement.getChildText("height");
		String tempWidth = ParamUtils.getParameter(request, "width", false);
		String tempHeight = ParamUtils.getParameter(request, "height", false);
		// Request width and height override the configured ones unless they are empty or the text
		// null.
		if (tempWidth != null && !"".equals(tempWidth) && !"null".equals(tempWidth)) {
			width = tempWidth;
		}
		if (tempHeight != null && !"".equals(tempHeight) && !"null".equals(tempHeight)) {
			height = tempHeight;
		}
		// These bounds, minus 10 each, are the box the chart is scaled into.
		int maxGraphWidth = 800;
		int maxGraphHeight = 400;
		// Double.valueOf throws when width or height is missing or non-numeric.
		int widthValue = (Double.valueOf(width)).intValue();
		int heightValue = (Double.valueOf(height)).intValue();
		
		// Width 1000 and height 500 give scales 0.79 and 0.78; the smaller one wins, so the chart
		// is 780 × 390.
		double widthScale = (maxGraphWidth - 10) / Double.valueOf(width);
		double heightScale = (maxGraphHeight - 10) / Double.valueOf(height);
		double scale = (float)(Math.min(widthScale, heightScale));
		widthValue = (Double.valueOf(widthValue * scale)).intValue();
		heightValue = (Double.valueOf(heightValue * scale)).intValue();
		
		String title = graphInfoElement.getChildText("title");
		String xTitle = graphInfoElement.getChildText("xTitle");
		String yTitle = graphInfoElement.getChildText("yTitle");
		String alarm = graphInfoElement.getChildText("alarm");
		
		// The PNG path is relative to the web root: the cacheFileDir parameter plus
		// reportId_graph.png.
		String imagePath = ParamUtils.getParameter(request, "cacheFileDir", true) + "/" + reportId + "_graph.png";
		// resolveCacheFile is called only to check that the graph file stays in the cache
		// directory; an IOException ends the method before drawing.
		resolveCacheFile(CommonUtils.getAbsolutePath(request, ParamUtils.getParameter(request, "cacheFileDir", true)), reportId + "_graph.png");
		JSONObject flashObject = new JSONObject();
		boolean isFlashGraph = false;
		// Any graph type containing FLASH, ignoring case, takes the flash path, which returns no
		// image path.
		if (graphType.toUpperCase().contains("FLASH")) {
			imagePath = "";
			String xmlPath = ParamUtils.getParameter(request, "cacheFileDir", true) + "/" + reportId + "_graph.xml";
			// The scaled size is written back into the graphInfo element of the config's document.
			graphInfoElement.getChild("width").setText(String.valueOf(widthValue));
			graphInfoElement.getChild("height").setText(String.valueOf(heightValue));
			String flashContent = GraphUtils.processFlashGraph(xmlPath, graphInfoElement, categoryValues, serString, serValueString, request);
			if (flashContent != null && !"".equals(flashContent)) {
				flashObject = new JSONObject(flashContent);
			}
			isFlashGraph = true;
		} else {
			// paramValues from graphInfo is passed to the drawing code unchanged.
			String paramValues = graphInfoElement.getChildText("paramValues");
			imagePath = ParamUtils.getParameter(request, "cacheFileDir", true) + "/" + reportId + "_graph.png";
			// The file is created before drawing, using the absolute form of the relative path.
			FileUtils.createFile(CommonUtils.getAbsolutePath(request, imagePath));
			// 生成图片到以imagePath为文件的位置
			GraphUtils.processGraph(imagePath, graphType, reportModelName, categoryValues, serString, serValueString, widthValue,
					heightValue, title, xTitle, yTitle, alarm, paramValues);
			
			// 读取生成的图片
			OutputStream out = null;
			try {
				is = idr.getInputStream(imagePath);
				// 创建临时图片文件
				imagePath = ParamUtils.getParameter(request, "cacheFileDir", true) + "/" + reportId + "_tempGraph.png";
				FileUtils.createFile(CommonUtils.getAbsolutePath(request, imagePath));
				// The writer receives the absolute path, while the reader above received the
				// relative one.
				out = idw.getOutputStream(CommonUtils.getAbsolutePath(request, imagePath));
				// 把图片内容复制到临时文件
				if (is != null) {
					byte[] temp = new byte[1024];
					int len;
					while ((len = is.read(temp)) >= 0) {
						out.write(temp, 0, len);
					}
				}
			} finally {
				if (is != null)
					is.close();
				if (out != null)
					out.close();
				idr.close();
				idw.close();
			}
		}
		// The reply carries state 200, the path, the flash JSON (empty for images), the scaled
		// size and the flash flag.
		jo.put("state", 200);
		jo.put("path", imagePath);
		jo.put("flash", flashObject);
		jo.put("width", widthValue);
		jo.put("height", heightValue);
		jo.put("isFlashGraph", isFlashGraph);
		return jo.toString();
	}
	
	/**计算指标值
	 * */
	private String getStatValues (PivotReportCacheDataManager cacheDataManager, 
			String categoryColumn, String categoryValue, String seryColumn, String seryValue, String stat) {
		// Fills a category × series grid with "0", overwrites cells found in the statistics rows
		// (category, series, value), and flattens it row by row.
		String[] categoryValues = categoryValue.split(",");
		String[] seryValues = seryValue.split(",");
		// Categories a,b and series x,y with one row (b, y, 5) give "0,0,0,5".
		String[][] data = new String[categoryValues.length][seryValues.length];
		for (int i = 0; i < data.length; i ++) {
			for (int j = 0; j < data[i].length; j ++) {
				data[i][j] = "0";
			}
		}
		// Each result row is read as category, series and value at positions 0, 1 and 2.
		Object[][] rs = cacheDataManager.getStatisticsData(categoryColumn, categoryValues, seryColumn, seryValues, stat);
		for (int i = 0; i < rs.length; i ++) {
			// Rows whose category or series is not in the requested lists are ignored.
			int rowIndex = getIndex(categoryValues, rs[i][0]);
			int colIndex = getIndex(seryValues, rs[i][1]);
			if (rowIndex >= 0 && colIndex >= 0) {
				data[rowIndex][colIndex] = rs[i][2].toString();
			}
		}
		// Values are joined category by category, with series inside each category.
		String rlt = "";
		for (int i = 0; i < categoryValues.length; i ++) {
			for (int j = 0; j < seryValues.length; j ++) {
				rlt += (data[i][j] + ",");
			}
		}
		if (rlt.endsWith(",")) {
			rlt = rlt.substring(0, rlt.lastIndexOf(","));
		}
		return rlt;
	}
	
	private List<Object> getAllStatData (PivotReportCacheDataManager cacheDataManager, 
			String categoryColumn, String seryColumn, String stat) {
		// Empty filters ask for every category and series. Returns [categories, series, grid],
		// with both lists in first-seen order and "0" where no row exists.
		Object[][] rs = cacheDataManager.getStatisticsData(categoryColumn, new String[0], seryColumn, new String[0], stat);
		List rowTemp = new ArrayList();
		// Row 0 of the result is skipped as the field-name row.
		for (int i = 1; i < rs.length; i ++) {
			int rowIndex = getIndex(rowTemp, String.valueOf(rs[i][0]));
			if (rowIndex < 0) {
				rowTemp.add(String.valueOf(rs[i][0]));
			}
		}
		List colTemp = new ArrayList();
		for (int i = 1; i < rs.length; i ++) {
			int colIndex = getIndex(colTemp, String.valueOf(rs[i][1]));
			if (colIndex < 0) {
				colTemp.add(String.valueOf(rs[i][1]));
			}
		}
		List<Object> result = new ArrayList<Object>();
		// The grid is categories × series, in the order the two lists were built.
		String[][] data = new String[rowTemp.size()][colTemp.size()];
		for (int i = 0; i < data.length; i ++) {
			for (int j = 0; j < data[i].length; j ++) {
				data[i][j] = "0";
			}
		}
		for (int i = 1; i < rs.length; i ++) {
			int rowIndex = getIndex(rowTemp, String.valueOf(rs[i][0]));
			int colIndex = getIndex(colTemp, String.valueOf(rs[i][1]));
			if (rowIndex >= 0 && colIndex >= 0) {
				data[rowIndex][colIndex] = rs[i][2].toString();
			}
		}
		// The list order is fixed: categories at 0, series at 1 and the grid at 2, which is how
		// calcGraph reads it.
		result.add(rowTemp);
		result.add(colTemp);
		result.add(data);
		return result;
	}
	
	private boolean valuesEqual (Object[] first, Object[] second) {
		if (first.length != second.length) {
			return false;
		}
		for (int i = 0; i < second.length; i ++) {
			if (!first[i].equals(second[i])) {
				return false;
			}
		}
		return true;
	}

}
