package com.ixrotor.show.service.pivot;

import com.runqian.base4.util.PwdUtils;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.runqian.report4.usermodel.IConnectionFactory;
import com.runqian.report4.view.html.LinkUrlListener;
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
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.jdom.Document;
import org.json.JSONException;
import org.json.JSONObject;

//透视报表显示服务类
public class ShowPivotReportService extends ShowReportService {
	private int _$1 = 0;
	// 当前请求
	private HttpServletRequest _$7;

	/**
	 * @param request
	 * ShowPivotReportService的构造函数
	 */
	public ShowPivotReportService(HttpServletRequest request) {
		this._$7 = request;
	}

	public ShowPivotReportService() {

	}

	private LinkUrlListener _$6 = new LinkForSecListener();
	// 行维数
	private static int _$5 = 0;
	// 列维数
	private static int _$4 = 0;
	// 上一次的列维数
	private static int _$3 = 0;
	public String getReportSize(HttpServletRequest request, HttpServletResponse response)
			throws JSONException {
		PivotReportConfig rc = this.getPivotReportConfig(request);
		String reportId = ParamUtils.getParameter(request, "resID", true);
        if(reportId==null || "".equals(reportId)){
           PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) rc.getCacheDataManager();
           reportId= cacheDataManager.getReportId();
        }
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
		
		if(_$2){
			JSONObject rlt = new JSONObject();
			rlt.put("tooLarge", _$2);
			return rlt.toString();
		}else{
			Connection connection = this._$3(rc);
			String uniqueTip =reportId + "_" + rc.getTableName()+"_"+"pivot";
			MDAProcessor mdps = MDAProcessor.InitProcessor();
			JSONObject jo = mdps.process("size", connection, uniqueTip);
			String rowCount = jo.getString("RowDimNum");
			String colCount = jo.getString("ColDimNum");
			JSONObject size = new JSONObject();
			size.put("reportRowCount", rowCount);
			size.put("reportColCount", colCount);	
			_$5=Integer.parseInt(rowCount);
			_$4=Integer.parseInt(colCount);
			_$3=_$4;			
			return size.toString();
		}
	}

	/**
	 * @param rc
	 * @return 
	 * 打开数据库连接
	 */
	private Connection _$3(PivotReportConfig rc) {
		Context ctx0 = new Context();
		HttpServletRequest request=null;
		String dsName = rc.getMainDataSourceName();
		if(dsName==null||"".equals(dsName)){
			dsName = "demo";
		}
		
		Context ctx = Context.getInitCtx();
		IDBManager idb;
		try {
			idb = (IDBManager)ShowReportUtils.initManagerInstance()[0];
			DataSource ds1 = idb.getDataSource(dsName);
			idb.release();
			if(ds1!=null){
				ds1.setPassword(PwdUtils.encrypt(ds1.getPassword()));
				DataSourceConfig dasc1 = new DataSourceConfig();
				dasc1.setDBType(ds1.getDBType());
				dasc1.setClientCharset(ds1.getClientCharset());
				dasc1.setDBCharset(ds1.getDBCharset());
				dasc1.setNeedTranContent(ds1.getNeedTranContent());
				dasc1.setNeedTranSentence(ds1.getNeedTranSentence());
				ctx.setDataSourceConfig(dsName, dasc1);
				ctx.setConnectionFactory(dsName, ds1);
				Context.setInitCtx(ctx);
				//设置请求级别配置
				ctx0.setDataSourceConfig(dsName, dasc1);
				ctx0.setConnectionFactory(dsName, ds1);
			}
			
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
		IConnectionFactory connectionFactory = ctx0.getConnectionFactory(rc.getMainDataSourceName());
		Connection connection = null;
		
		try {
			connection = connectionFactory.getConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return connection;
	}

	public String getSelectCommand(PivotReportConfig rc) {
		int MOREDEGREEORDER = 2;
		// 设置表名
		String tableName = rc.getTableName();
		// 汇总语句
		String statics = "";
		Map<String, String> statMap = rc.getStatMap();
        for (String key : statMap.keySet()) {
			statics = statics + statMap.get(key) + "(" + key + "),";// eg:sum(amount)
		}
		statics = statics.substring(0, statics.length() - 1);
		// 行维
		String rowDims = rc.getRowDims().get(0);// 维度按逗号分隔
		// 列维
		String colDims = rc.getColDims().get(0);// 维度按逗号分隔
		// 过滤条件
		String condition = "";
		int isShowDegreeValueCell = statics.split(",").length == 1 ? 2 : 1;
		String SeleCommand = "sele;" + statics + ";" + rowDims + ";" + colDims + ";" + tableName + ";"
				+ 0 + "," + 0 + "," + 10 + "," + 10 + "," + MOREDEGREEORDER + "," + isShowDegreeValueCell + ";"
				+ "";
		return SeleCommand;
	}
	// 报表单元格数超过上限时为true
	private static boolean _$2=false;
	/** 初始化数据
	 * 单元格数未超过上限时执行seleAll和appeAll命令，否则标记报表过大
	 * 
	 * @param cacheDataManager
	 * @param reportId
	 * @throws Exception
	 */
	public void initData(PivotReportCacheDataManager cacheDataManager,String reportId) throws Exception {

		SRPerfRecord.calcReportStartNum++;
		PivotReportConfig config = (PivotReportConfig)cacheDataManager.getReportConfig();
		int maxRowCount = config.getMaxRowCount();	
		int maxColCount = config.getMaxColCount();
		// 最大行列数为0时不计算
		if(maxRowCount*maxColCount==0){
			SRPerfRecord.calcReportEndNum++;
			return;
		}
		long m= Long.parseLong(ShowConfig.getConfigValue("maxCellCount"));
		if (new Long(maxRowCount*maxColCount)<m) {
		   if(reportId==null||"".equals(reportId)){
			   
			   reportId=cacheDataManager.getReportId();
		   }
			_$1(cacheDataManager,reportId);
       
		} else {
			_$2=true;
		}
		SRPerfRecord.calcReportEndNum++;
    
		
	}
	
	// 分别执行sele和appe命令
	private void _$1(PivotReportCacheDataManager cacheDataManager,HttpServletRequest req) throws Exception{
		PivotReportConfig rc = cacheDataManager.getReportConfig();
		Connection connection = this._$3(rc);
		String reportId = ParamUtils.getParameter(req, "resID", true);
		String uniqueTip = reportId + "_" + rc.getTableName()+"_"+"pivot";
		MDAProcessor mdps = MDAProcessor.InitProcessor();
		String seleCommand = this.getSelectCommand(rc);
		Map<String, Object> reportConfigParams = _$2(rc);
		mdps.process(seleCommand, connection, uniqueTip,reportConfigParams);
	
		String[] appeCommand = getAppeCommand(rc);

		for(String com:appeCommand){
			if(!"".equals(com))
				mdps.process(com, connection, uniqueTip,reportConfigParams);
		}
	
	}
	
	// 组装传给多维分析处理器的报表参数
	private Map<String,Object> _$2(PivotReportConfig reportConfig) {
		Map<String,Object> params = new HashMap<String,Object>();
		Map<String,String> orders = new HashMap<String, String>();
		List<String> colDims = reportConfig.getColDims();
		List<String> rowDims = reportConfig.getRowDims();
		Map<String,String> orderMap = reportConfig.getOrderMap();
		for(int i=0;i<reportConfig.getRowDims().size();i++){
			String dim = reportConfig.getRowDims().get(i);
			orders.put(dim, orderMap.get(dim));
		}
		for(int i=0;i<reportConfig.getColDims().size();i++){
			String dim = reportConfig.getColDims().get(i);
			orders.put(dim, orderMap.get(dim));
		}
		
		List<String> dims = new ArrayList<String>();
		dims.addAll(rowDims);
		dims.addAll(colDims);
		
		Map<String,Object> paramMap = new HashMap<String, Object>();
		ArrayList<Param> paramList = reportConfig.getParams();
		List<Object> sqlParamList = new ArrayList<Object>();
		for(Param param:paramList){			
			String key = param.getName();
			Object value = param.getValue();
			paramMap.put(key, value);
			sqlParamList.add(value);
		}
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
	private void _$1(PivotReportCacheDataManager cacheDataManager,String reportId) throws Exception{
		PivotReportConfig rc = cacheDataManager.getReportConfig();
		Connection connection = this._$3(rc);
		if (reportId == null || "".equals(reportId)) {
			reportId = cacheDataManager.getReportId();
		}
		String uniqueTip = reportId + "_" + rc.getTableName()+"_"+"pivot";
		MDAProcessor mdps = MDAProcessor.InitProcessor();
		String seleAllCommand = this.getSelectAllCommand(rc);
		Map<String, Object> reportConfigParams = _$2(rc);
		mdps.process(seleAllCommand, connection, uniqueTip,reportConfigParams);
		
		String appeAllCommand = getAppeAllCommand(rc);		
		mdps.process(appeAllCommand, connection, uniqueTip,reportConfigParams);

	
	}
	
	
	public String processExpaCommand(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		PivotReportConfig rc = this.getPivotReportConfig(request);
		int level = Integer.parseInt(request.getParameter("level"));
		level++;
		String rowOrCol = request.getParameter("clz");
		String dimValue = request.getParameter("dimValue");
		String dimNameValues = _$2(rc,level,rowOrCol);
		String nextDimName = _$1(rc,level,rowOrCol);
		// 已是最末层维度时不发送展开命令
		if("".equals(nextDimName))return "";
		PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) rc.getCacheDataManager();
		Connection connection = this._$3(rc);
		String expaCommand = "expa;"+dimNameValues+";"+dimValue+";"+nextDimName;//expa;品类;'';所属地区
		
		String reportId = ParamUtils.getParameter(request, "resID", true);
		if (reportId == null || "".equals(reportId)) {
			reportId = cacheDataManager.getReportId();
		}
		String uniqueTip = reportId + "_" + rc.getTableName()+"_"+"pivot";
		MDAProcessor mdps = MDAProcessor.InitProcessor();
		Map<String, Object> reportConfigParams = _$2(rc);
		mdps.process(expaCommand, connection, uniqueTip,reportConfigParams);

			JSONObject rlt = new JSONObject();
			rlt.put("statu", "success");
			return rlt.toString();
	}
	
	// 生成展开后小计行或列的appe命令
	private String _$1(PivotReportConfig rc,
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

	public String processCollCommand(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		PivotReportConfig rc = this.getPivotReportConfig(request);
		int level = Integer.parseInt(request.getParameter("level"));
		level++;
		String rowOrCol = request.getParameter("clz");
		String dimValue = request.getParameter("dimValue");
		String dimNameValues = _$2(rc,level,rowOrCol);
		
		PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) rc.getCacheDataManager();
		Connection connection = this._$3(rc);
		String expaCommand = "coll;"+dimNameValues+";"+dimValue;
		
		String reportId = ParamUtils.getParameter(request, "resID", true);
		if (reportId == null || "".equals(reportId)) {
			reportId = cacheDataManager.getReportId();
		}
		String uniqueTip = reportId + "_" + rc.getTableName()+"_"+"pivot";
		MDAProcessor mdps = MDAProcessor.InitProcessor();
		Map<String, Object> reportConfigParams = _$2(rc);
		mdps.process(expaCommand, connection, uniqueTip,reportConfigParams);
		
		JSONObject rlt = new JSONObject();
		rlt.put("statu", 200);
		return rlt.toString();
	}

	// 取当前层次的维度名
    private String _$2(PivotReportConfig rc,int level,String rowOrCol) {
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
    private String _$1(PivotReportConfig rc,int level,String rowOrCol) {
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

	public String[] getAppeCommand(PivotReportConfig rc) {
		StringBuffer commands=new StringBuffer() ;
		//设置统计字段和汇总方式
		String statics = "";
		Map<String, String> statMap = rc.getStatMap();
        for (String key : statMap.keySet()) {
			statics = statics + statMap.get(key) + "(" + key + "),";// eg:sum(amount)
		}	
		statics = statics.substring(0, statics.length() - 1);
		
		
		commands.append("appe;").append(rc.getRowDims().get(0)+";").append("end;").append(statics+";").append(rc.getRowDims().get(0)+"总计").append("&");
		commands.append("appe;").append(rc.getColDims().get(0)+";").append("end;").append(statics+";").append(rc.getColDims().get(0)+"总计");
		return commands.toString().split("&");
	}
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
		boolean colCount = rc.isShowColStat();
		boolean rowTotal = rc.isShowRowTotal();
		boolean colTotal = rc.isShowColTotal();
		StringBuffer rowOrCol = new StringBuffer();
		if(rowCount)rowOrCol.append("R");
		if(colCount)rowOrCol.append("C");
		if(rowTotal)rowOrCol.append("rt");
		if(colTotal)rowOrCol.append("ct");
		String statPosition=rc.getRowStatPosition()+","+rc.getColStatPosition()+","+rc.getRowTotalPosition()+","+rc.getColTotalPosition();
		commands.append("appeAll;").append(rowOrCol.toString()+";").append(statPosition+";").append(statics+";").append("'';");
		return commands.toString();
	}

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
		List<String> rowDimList = rc.getRowDims();
		for(int index=0;index<rowDimList.size();index++){
			rowBuffer.append(rowDimList.get(index)).append(",");
		}
		rowBuffer.deleteCharAt(rowBuffer.length()-1);		
		rowBuffer.append("|");
		for(int index=0;index<rowDimList.size();index++){
			rowBuffer.append(orderMap.get(rowDimList.get(index))).append(",");
		}
		rowBuffer.deleteCharAt(rowBuffer.length()-1);
		String rowDims = rowBuffer.toString();//维度名以逗号分隔，“|”后为各维度的排序字段
		
		//设置列纬信息
		StringBuffer colBuffer=new StringBuffer();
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
		
		
		int isShowDegreeValueCell = statics.split(",").length==1?2:1;
		String SeleAllCommand="seleAll;"+statics+";"+rowDims+";"+colDims+";"+tableName+";"+0+","+0+","+10+","+10+","+MOREDEGREEORDER+","+isShowDegreeValueCell+";"+"";
		return SeleAllCommand;
	}


	public PivotReportConfig getPivotReportConfig(HttpServletRequest request){
		this._$7 = request;
		String reportDefineId = this.getReportDefineId(request);
		String userId = (String) request.getSession().getAttribute("userId");
		String cacheFileDir = CommonUtils.getAbsolutePath(request, ParamUtils.getParameter(request, "cacheFileDir", true));
		PivotReportConfig prConfig = null;
		if (reportDefineId != null) {
			// 说明报表已经在ReportConfigManager中注册
			prConfig = (PivotReportConfig) ReportConfigManager.getInstance().getReportConfig(reportDefineId);
		} else{
            Document doc=this._$2(request);
            Map<String, Object> customMap=new HashMap<String, Object>();
            customMap.put("request",request);
            if(doc==null)return null;
            prConfig=new PivotReportConfig(doc,customMap);
			reportDefineId = ReportConfigManager.getInstance().cacheReportConfig((PivotReportConfig) prConfig);
		}
		if(prConfig.getCacheDataManager()==null){
			prConfig.getDocument();
			Map<String, Object> customMap=new HashMap<String, Object>();
			customMap.put("request",request);
			PivotReportCacheDataManager cacheDataManager = new PivotReportCacheDataManager(reportDefineId,cacheFileDir, reportDefineId,userId,customMap);
			prConfig.setCacheDataManager(cacheDataManager);
		}
		return prConfig;

	}
	
}
