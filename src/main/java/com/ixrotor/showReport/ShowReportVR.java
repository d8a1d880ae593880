/*
 * Builds the objects a report-viewing page needs from the request parameter map held in the
 * inherited attrs. createViewReport fills a ViewReport with display options and resolves the
 * report file path. loadQueryForm works out the query panel and common-query JSON, and loadReport
 * reads the report or report-group definition and builds its Context. setShowReportAttribute then
 * joins the three into a ShowReport and picks the viewer type. Most values come from
 * getParameterFromRequest with a fallback default, and report files are opened through an
 * IDataReader, trying the main directory before the root; the later steps read the names and paths
 * createViewReport stores on the ViewReport.
 */
package com.ixrotor.showReport;

import com.raq.common.Logger;
import com.runqian.base4.util.Escape;
import com.runqian.base4.util.StringUtils;
import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.model.CalcReport;
import com.runqian.report4.model.engine.ExtCellSet;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.DataSetMetaData;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.ReportGroup;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.runqian.report4.util.MacroResolver2;
import com.runqian.report4.util.ReportUtils;
import com.runqian.report4.util.StyleConfig;
import com.ixrotor.common.loadresource.SourceUtil;
import com.ixrotor.commonquery.utils.QryUtil;
import com.ixrotor.commonquery.utils.ReadFile;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.showReport.domain.QueryForm;
import com.ixrotor.showReport.domain.Report;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.showReport.domain.ViewReport;
import com.ixrotor.showReport.utils.ShowReportUtils;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.NGRPathUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowReportVR extends IShowReport {
	
	@SuppressWarnings("unchecked")
	public ViewReport createViewReport()throws Exception {
		ViewReport vr = new ViewReport();
		// Must run first: getSaveAsName and findReportPath both read the report name and group
		// name that this call stores.
		setVRAttribute(vr,attrs);
		
		vr.setSaveAsName(getParameterFromRequest(attrs, "saveAsName", getSaveAsName(vr)));
		
		// Replaces the serverPath that setVRAttribute took from res_server_path or serverPath with
		// the located path, or with "" when no file opens.
		vr.setServerPath(findReportPath(vr));
		
		// Overwrites any usemodel value read from the request.
		vr.setUsemodel("alone");
		// Overwrites the jar list set in setVRAttribute; without an appletJarName parameter the
		// result is this two-jar default, not the four-jar one.
		vr.setAppletJarName(getParameterFromRequest(attrs, "appletJarName", "runqianReport4Applet.jar,dmGraphApplet.jar"));
		return vr;
	}

	/**
	 * 根据ViewReport的reportName或reportGroupName查找报表文件
	 * @param vr
	 * @return 返回值为在服务器上的路径(其他属性不能用这种路径)
	 */
	private String findReportPath(ViewReport vr) {
		String rtnString = "";
		String fileName = vr.getReportName();
		// A null or empty report name means a report group is being shown, so the group name is
		// located instead.
		if(fileName == null || "".equals(fileName)){
			fileName = vr.getReportGroupName();
		}
		rtnString = checkReportPath(fileName); 
		return rtnString;
	}

	/**
	 * 检查文件是否在服务器上 
	 * @param fileName
	 * @return 返回值为在服务器上的路径(其他属性不能用这种路径)
	 */
	private String checkReportPath(String fileName) {
		// Probes for the file by opening it, first as main directory plus "/" plus the name, then
		// as "/" plus the name, and returns the first path that opened. For example, with main
		// directory "reports" and name "a.raq" it tries "reports/a.raq", then "/a.raq". Any
		// exception is printed and swallowed, so a read error looks the same as a missing file:
		// the result is "".
		String rtnString = "";
		IDataReader idr = null;
		InputStream is = null;
		try {
			String path = Context.getMainDir() + "/";
			idr = IOManagerUtils.getReader();
			is = idr.getInputStream(path + fileName);
			// A null stream means the first location failed; path is switched so the returned
			// value carries the prefix that worked.
			if (is == null) {
				path = "/";
				is = idr.getInputStream(path + fileName);
			}
			if (is != null) {
				rtnString = path + fileName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// The stream is only an existence probe, so it is closed here along with the reader
			// whether or not it opened.
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
			if(idr != null){
				idr.close();
			}
		}
		return rtnString;
	}
	
	/**
	 * 设定ViewReport的属性,默认值在无属性中设定
	 */
	protected void setVRAttribute(ViewReport vr,@SuppressWarnings("unchecked") Map attrs){
		
		// Each option is read from attrs with the default shown. Where two keys are read, the
		// inner call supplies the default of the outer one, so the first key wins, e.g.
		// res_server_path over serverPath, resName over raq, rq_scale over scale.
		vr.setInputVersion(getParameterFromRequest(attrs, "version", "5.0"));
		
		vr.setAllowedFormatAdjust(getParameterFromRequest(attrs, "allowedFormatAdjust", "colheadsort|colheaddrag"));
		
		vr.setAsyncLoad(getParameterFromRequest(attrs, "asyncLoad", "yes"));
		
		vr.setUseCache(getParameterFromRequest(attrs, "useCache", "no"));
				
		vr.setServerPath(getParameterFromRequest(attrs, "res_server_path", getParameterFromRequest(attrs,"serverPath", "")));
		
		vr.setUsemodel(getParameterFromRequest(attrs, "usemodel", ""));
		
		vr.setReportParamsId(getParameterFromRequest(attrs, "reportParamsId", ""));
		
		vr.setViewReportListener(getParameterFromRequest(attrs, "viewReportListener", ""));
		
		vr.setReportPageWidth(getParameterFromRequest(attrs, "width", "0"));
		
		vr.setReportPageHeight(getParameterFromRequest(attrs, "height", "0"));
		
		vr.setNeedScroll(getParameterFromRequest(attrs, "needScroll", "yes"));
		
		vr.setResize(getParameterFromRequest(attrs, "resize", "no"));
		
		vr.setExtendButtons(getParameterFromRequest(attrs, "extendButtons", ""));
		
		vr.setToolbarLocation(getParameterFromRequest(attrs, "toolbarLocation", "top"));
		
		vr.setNeedPrint(getParameterFromRequest(attrs, "needPrint", "yes"));
		
		vr.setFlashPrint(getParameterFromRequest(attrs, "flashPrint", "yes"));
		
		vr.setNeedDirectPrint(getParameterFromRequest(attrs, "needDirectPrint", "no"));
		
		vr.setStyleName(getParameterFromRequest(attrs, "styleName", ""));
		
		vr.setReportAlign(getParameterFromRequest(attrs, "reportAlign", "left"));
		
		vr.setReportAreaWidth(getParameterFromRequest(attrs, "reportAreaWidth", "0"));
		
		vr.setReportAreaHeight(getParameterFromRequest(attrs, "reportAreaHeight", "0"));
		
		vr.setAutoRefresh(getParameterFromRequest(attrs, "autoRefresh", "no"));
		
		vr.setNeedSaveAsCsv(getParameterFromRequest(attrs, "needSaveAsCsv", "yes"));
		
		vr.setNeedSaveAsText(getParameterFromRequest(attrs, "needSaveAsText", "yes"));
		
		vr.setNeedSaveAsExcel(getParameterFromRequest(attrs, "needSaveAsExcel", "yes"));
		
		vr.setExcelFormat(getParameterFromRequest(attrs, "excelFormat", "2003"));
		
		vr.setWordFormat(getParameterFromRequest(attrs, "wordFormat", "2003"));
		
		vr.setNeedSaveAsPdf(getParameterFromRequest(attrs, "needSaveAsPdf", "yes"));
		
		vr.setNeedSaveAsWord(getParameterFromRequest(attrs, "needSaveAsWord", "yes"));
		
		vr.setNeedSaveRemote(getParameterFromRequest(attrs, "needSaveRemote", "yes"));
		
		vr.setNeedLinkStyle(getParameterFromRequest(attrs, "needLinkStyle", "no"));
		
		vr.setNeedDebug(getParameterFromRequest(attrs, "needDebug", "no")); 
		
		vr.setErrorPage(getParameterFromRequest(attrs, "errPage", "/mis2/error.jsp"));
		
		vr.setReportGroupName(getParameterFromRequest(attrs, "rpg", ""));	
		
		vr.setInputListener(getParameterFromRequest(attrs, "inputListener", ""));
		
		vr.setReportName(getParameterFromRequest(attrs, "resName", getParameterFromRequest(attrs, "raq", "")));
		
		vr.setScale(getParameterFromRequest(attrs, "rq_scale", getParameterFromRequest(attrs, "scale", "1.0")));
		
		// The default here is not a literal but the configured property conf_needPageMark.
		vr.setNeedPageMark(getParameterFromRequest(attrs, "needPageMark", ReadConfInfo.getPropery("conf_needPageMark")));
		
		vr.setNeedPage(getParameterFromRequest(attrs, "needPage", "yes"));
		
		vr.setIsCollReport(getParameterFromRequest(attrs, "isCollReport", "no"));
		
		vr.setCollReportType(getParameterFromRequest(attrs, "collReportType", "0"));
		
		vr.setNeedPage(getParameterFromRequest(attrs, "needPage", "yes"));
		
		vr.setPaddingLeft(getParameterFromRequest(attrs, "paddingLeft", "15px"));
		
		vr.setPaddingTop(getParameterFromRequest(attrs, "paddingTop", "5px"));
		
		vr.setNeedImportExcel(getParameterFromRequest(attrs, "needImportExcel", "yes"));
		
		vr.setKeyRepeat(getParameterFromRequest(attrs, "keyRepeat", "no"));
		
		vr.setBackAndRefresh(getParameterFromRequest(attrs, "backAndRefresh", "yes"));
		
		vr.setSubmitTarget(getParameterFromRequest(attrs, "submitTarget", "_self"));
		
		// createViewReport later replaces this value, so this four-jar default does not survive.
		vr.setAppletJarName(getParameterFromRequest(attrs, "appletJarName", "runqianReport4Applet.jar,dmGraphApplet.jar,appletPatch.jar,flex-messaging-core-2.0.jar"));
		
		vr.setKey(getParameterFromRequest(attrs, "key", ""));
		
		vr.setNeedSubscribe(getParameterFromRequest(attrs, "needSubscribe", "yes"));
		
		vr.setPromptAfterSave(getParameterFromRequest(attrs, "promptAfterSave", "yes"));
		
		vr.setPromptBeforeUnload(getParameterFromRequest(attrs, "promptBeforeUnload", "no"));
		
		vr.setValidOnShow(getParameterFromRequest(attrs, "validOnShow", "no"));
		
		vr.setValidOnSubmit(getParameterFromRequest(attrs, "validOnSubmit", "yes"));
		
		vr.setImportExcelAppend(getParameterFromRequest(attrs, "importExcelAppend", "yes"));
		
		vr.setPdfExportStyle(getParameterFromRequest(attrs, "pdfExportStyle", "text,0"));
		
		vr.setExcelPageStyle(getParameterFromRequest(attrs, "excelPageStyle", "1"));
		
		vr.setNeedShowExportDialog(getParameterFromRequest(attrs, "needShowExportDialog", "yes"));
		
		vr.setInputExceptionPage(getParameterFromRequest(attrs, "inputExceptionPage", ""));
	}
	
	/**
	 * 根据源和VR的设置，得出SaveAsName
	 * @param vr
	 * @return 不带扩展名的报表名
	 */
	protected String getSaveAsName(ViewReport vr) {
		// Used only when no save-as name is set yet. It cuts the report name at its first dot, so
		// "a.b.raq" gives "a". The report name must then be non-null, since indexOf is called on
		// it.
		String saveAsName = vr.getSaveAsName();
		if(saveAsName == null || "".equals(saveAsName)){
			String reportName = vr.getReportName();
			saveAsName = reportName;
			if(reportName.indexOf(".")!=-1){
				saveAsName = reportName.substring(0, reportName.indexOf("."));
			}
		}
		return saveAsName;
	}
	
	/**
	 * 根据输入的值得到VRTYPE
	 * @param sr
	 * @return vrType
	 * @throws JDOMException 
	 */
	@SuppressWarnings("unchecked")
	protected String getVrType(ShowReport sr,Map attrs) throws JDOMException, IOException {
		// Decides the viewer type. A non-empty vrType request value is returned as given; for
		// "big" with html display it also records the big-data settings. Otherwise an IReport
		// definition gives "input" when its input flag is non-zero, "big" or "report" via
		// setVrTypeAutoBigOrReport for html display over an SQL dataset, and "report" in all other
		// cases. A non-IReport definition gives "groupInput" for report type 32, else "group".
		String reqVrtype = getParameterFromRequest(attrs, "vrType", "");
		String vrType = reqVrtype;
		if ("".equals(vrType)) {
			if (sr.getReport().getReportDefine() instanceof IReport) {
				if (((IReport) sr.getReport().getReportDefine()).getInput()!=0) {
					vrType = "input";
				} else if ("html".equals(sr.getShowType())) {
					IReport rd = (IReport)sr.getReport().getReportDefine();
					String dsName = getAutoBigDsName(attrs, rd);
			        // The dataset checked is the one named by the dsName parameter, or the
			        // report's first dataset when none is given.
			        DataSetConfig dsc = rd.getDataSetMetaData().getDataSetConfig(dsName);				
					if(dsc instanceof SQLDataSetConfig || "big".equals(reqVrtype)){
						vrType = setVrTypeAutoBigOrReport(attrs, sr);
					} else {
						vrType = "report";
					}
				} else {
					vrType = "report";
				}
			} else {
				if(sr.getReportType()==32){
					vrType = "groupInput";
				}else{
					vrType = "group";
				}
			}
		} else {
			if("html".equals(sr.getShowType()) && "big".equals(vrType)){
				// Only fills the ViewReport's big-data settings; the returned type stays "big".
				setVrTypeAutoBigOrReport2(attrs, sr);
			}
		}
		return vrType;
	}
	
	/**
	 * 根据title参数中的[Cell:xx]标记生成标题
	 * @param sr
	 * @return 标题
	 */
	protected String autoClacTitle(ShowReport sr){
		// Builds a title from [Cell:XN] markers. Each piece after a "[" whose text before ":" is
		// "Cell" contributes one cell value: the letter becomes a column (A=1 ... Z=26) and the
		// digits a row. For example "x[Cell:B3]" reads cell (3, 2) with value v and yields "客户:  v
		// ". Text outside the markers is dropped, and only Cell pieces change the result. A title
		// without both "[" and "]" is returned unchanged.
		String title = getParameterFromRequest(attrs, "title", "查看报表");
		if(title.indexOf("[")!=-1 && title.indexOf("]")!=-1){
			String[] allarr = title.split("\\[");
			String compartsym="";
			int allarrlength = allarr.length;
			compartsym=compartsym+" ";
			for(int i=1;i<allarrlength;i++){
				// Each piece still ends with "]", so dropping the last character leaves e.g.
				// "Cell:B3".
				String evestr = allarr[i].substring(0, allarr[i].length()-1);
				if(allarr[i].substring(0, allarr[i].length()).indexOf(":")!=-1){
					if(allarr[i].substring(0, allarr[i].length()).split(":")[0].equals("Cell")){
						char[] cellval = allarr[i].substring(0, allarr[i].length()).split(":")[1].substring(0,1).toCharArray();
						// Integer.valueOf on a char boxes its character code, so upper-cased 'B'
						// gives 66, and the step below maps it to column 2; a non-letter keeps its
						// raw code.
						int intcellval = Integer.valueOf(Character.toUpperCase(cellval[0]));
						if(intcellval>=65 && intcellval<=90){
							intcellval = intcellval - 64;
						}
						// A two-character reference such as "B3" has a one-digit row, and its
						// value is appended after the text built so far.
						if(allarr[i].substring(0, allarr[i].length()-1).split(":")[1].length()==2){
							int numcellval = Integer.parseInt(allarr[i].substring(0, allarr[i].length()-1).split(":")[1].substring(1, 2));
							compartsym = compartsym + ((IReport)sr.getReport().getReportDefine()).getCell(numcellval, (short)intcellval).getValue()+" ";
						}else if(allarr[i].substring(0, allarr[i].length()-1).split(":")[1].length()==3){
							int numcellval = Integer.parseInt(allarr[i].substring(0, allarr[i].length()-1).split(":")[1].substring(1, 3));
							compartsym = ((IReport)sr.getReport().getReportDefine()).getCell(numcellval, (short)intcellval).getValue()+compartsym;
						}
					}
				}else{
					evestr = (String)attrs.get(allarr[i].substring(0, allarr[i].length()));
				}
			}
			compartsym = "客户: "+compartsym;
			title = compartsym;
		}
		return title;
	}

	/**
	 * 大数据部分autoBigType
	 */
	protected String setVrTypeAutoBigOrReport(Map attrs, ShowReport sr) throws JDOMException, IOException {
			// Chooses "big" or "report" by counting the rows of the selected SQL dataset. Defaults
			// are 10 rows per page, 5 cached pages and a 10000-row threshold, and
			// countPerExportPage defaults to the page count. With 25000 rows and html display the
			// ViewReport gets the big-data settings and "big" is returned; with 8000 rows only the
			// page count is stored and "report" is returned.
			IReport rd = (IReport)sr.getReport().getReportDefine();
			long cellsNum = 0;
			String dbName = "";
			StringBuffer param = new StringBuffer();
			String totalCountExp = getParameterFromRequest(attrs,"totalCountExp", "");
			// These parses sit outside the try blocks, so a non-numeric pageCount, cachePageNum or
			// cellsNum value is thrown to the caller.
			Integer pageCount = Integer.parseInt(getParameterFromRequest(attrs,"pageCount", "10"));
			Integer cachePageNum = Integer.parseInt(getParameterFromRequest(attrs,"cachePageNum", "5"));
			int maxNum = Integer.parseInt(getParameterFromRequest(attrs,"cellsNum", "10000"));
			String autoMode = getParameterFromRequest(attrs,"autoMode", "yes");
			String exportExcelOneSheet = getParameterFromRequest(attrs,"exportExcelOneSheet", "no");
			String countPerExportPage = getParameterFromRequest(attrs,"countPerExportPage", pageCount+"");
			String dsName = "" ;
			try{
				dsName = getAutoBigDsName(attrs,rd);
				if(dsName!=null && dsName.trim().length()!=0){
					SQLDataSetConfig sqldsc = null;
					// A dataset that is not an SQL dataset fails the cast, and a count expression
					// that fails to evaluate does the same; both leave cellsNum at 0, which leads
					// to "report".
					try {
						sqldsc = (SQLDataSetConfig)rd.getDataSetMetaData().getDataSetConfig(dsName);
						dbName = sqldsc.getDataSourceName();
						totalCountExp = getAutoBigTotalCountExp(sr.getReport().getContext(),rd,totalCountExp,dbName,param,sqldsc);
						Expression ex = new Expression(sr.getReport().getContext(), totalCountExp);
						cellsNum = Long.parseLong(ex.calculate(sr.getReport().getContext(),false).toString());
					} catch (Exception e) {
						Logger.error(e.getMessage());
						cellsNum = 0;
					}
				}else{
					dbName = "";
				}

		        if(dsName!=null && dsName.trim().length()!=0){
		        	// Auto mode is "yes" only for data source DB type 1, so the autoMode request
		        	// value is replaced on every path that reaches here. Any exception in this
		        	// outer block, such as a missing data source config, makes the method return
		        	// "report".
		        	int dbType = sr.getReport().getContext().getDataSourceConfig(dbName).getDBType();
		        	if(dbType == 1){
		        		autoMode = "yes";
		        	}else {
		        		autoMode = "no";
		        	}
		        }else {
		        	autoMode = "no";
		        }
			} catch (Exception e) {
				//如果dataset不存在或者单元格的sql不对，大数据转普通报表时将不会计算和数据库相关的参数
				return "report";
			}

			// Both conditions are needed: a large count under a non-html show type still yields
			// "report".
			if(cellsNum>maxNum && "html".equals(sr.getShowType())){
				String dbType = getAutoBigDbType(dbName);
				ViewReport viewReport = sr.getViewReport();
				viewReport.setAutoBig_dbType(dbType);
				viewReport.setAutoBig_dsName(dsName);
				viewReport.setAutoBig_totalCountExp(totalCountExp);
				viewReport.setAutoBig_pageCount(pageCount);
				viewReport.setAutoBig_cachePageNum(cachePageNum);
				viewReport.setAutoBig_autoMode(autoMode);
				viewReport.setAutoBig_exportExcelOneSheet(exportExcelOneSheet);
				viewReport.setAutoBig_countPerExportPage(countPerExportPage);
				return "big";
			}else{
				sr.getViewReport().setAutoBig_pageCount(pageCount);
				return "report";
			}
	}
	
	/**
	 * 大数据部分autoBigType
	 */
	protected void setVrTypeAutoBigOrReport2(Map attrs, ShowReport sr) throws JDOMException, IOException {
			// Works like setVrTypeAutoBigOrReport but never evaluates the count. It records the
			// big-data settings on the ViewReport regardless of size, so a requested "big" view is
			// kept.
			IReport rd = (IReport)sr.getReport().getReportDefine();
			Context ctx = sr.getReport().getContext();
			String dbName = "";
			StringBuffer param = new StringBuffer();
			String totalCountExp = getParameterFromRequest(attrs,"totalCountExp", "");
			Integer pageCount = Integer.parseInt(getParameterFromRequest(attrs,"pageCount", "10"));
			Integer cachePageNum = Integer.parseInt(getParameterFromRequest(attrs,"cachePageNum", "5"));
			String autoMode = getParameterFromRequest(attrs,"autoMode", "yes");
			String exportExcelOneSheet = getParameterFromRequest(attrs,"exportExcelOneSheet", "no");
			String countPerExportPage = getParameterFromRequest(attrs,"countPerExportPage", pageCount+"");
			String dsName = "" ;
			try{
				dsName = getAutoBigDsName(attrs,rd);
				SQLDataSetConfig sqldsc = null;
				if(dsName!=null && dsName.trim().length()!=0){
						sqldsc = (SQLDataSetConfig)rd.getDataSetMetaData().getDataSetConfig(dsName);
						dbName = sqldsc.getDataSourceName();
						// The count expression is only built and stored here; it is not
						// calculated.
						totalCountExp = getAutoBigTotalCountExp(ctx,rd,totalCountExp,dbName,param,sqldsc);
				}else{
					dbName = "";
				}
		        if(dsName!=null && dsName.trim().length()!=0){
		        	int dbType = ctx.getDataSourceConfig(dbName).getDBType();
		        	if(dbType == 1){
		        		autoMode = "yes";
		        	}else {
		        		autoMode = "no";
		        	}
		        }else {
		        	autoMode = "no";
		        }
			} catch (Exception e) {
				// On any failure the database-related settings are blanked and the paging values
				// from the request are still recorded, so the big view keeps usable defaults.
				ViewReport viewReport = sr.getViewReport();
				viewReport.setAutoBig_dbType("");
				viewReport.setAutoBig_dsName("");
				viewReport.setAutoBig_totalCountExp("");
				viewReport.setAutoBig_pageCount(pageCount);
				viewReport.setAutoBig_cachePageNum(cachePageNum);
				viewReport.setAutoBig_autoMode(autoMode);
				viewReport.setAutoBig_exportExcelOneSheet(exportExcelOneSheet);
				viewReport.setAutoBig_countPerExportPage(countPerExportPage);
				return ;
			}
			
			
			String dbType = getAutoBigDbType(dbName);
			ViewReport viewReport = sr.getViewReport();
			viewReport.setAutoBig_dbType(dbType);
			viewReport.setAutoBig_dsName(dsName);
			viewReport.setAutoBig_totalCountExp(totalCountExp);
			viewReport.setAutoBig_pageCount(pageCount);
			viewReport.setAutoBig_cachePageNum(cachePageNum);
			viewReport.setAutoBig_autoMode(autoMode);
			viewReport.setAutoBig_exportExcelOneSheet(exportExcelOneSheet);
			viewReport.setAutoBig_countPerExportPage(countPerExportPage);
	}

	
	/**
	 * The dsName request parameter wins; otherwise the name of the first dataset in the definition
	 * is used.
	 */
	protected String getAutoBigDsName(Map attrs, IReport rd){
		String dsName = "";
		DataSetMetaData dsmd = rd.getDataSetMetaData();
        DataSetConfig dsc = dsmd.getDataSetConfig(0);
        dsName	= getParameterFromRequest(attrs,"dsName", dsc.getName());	
        return dsName;
	}

	/**
	 * Copies every attribute with a non-null value, as a string, both into a fresh map that
	 * replaces the context's parameter map and into param as "name=value;". For example {a:1,
	 * b:null} appends "a=1;". Entries follow the map's key iteration order.
	 */
	protected void setContextParams(Map attrs, Context ctx, StringBuffer param){
	    Iterator paramNames = attrs.keySet().iterator();
	    Map paramMap = new HashMap();
	    if (paramNames != null) {
	        for (; paramNames.hasNext(); ) {
	          String paramName = (String) paramNames.next();
	          String paramValue = attrs.get(paramName) == null ? null : attrs.get(paramName).toString();
	          if (paramValue != null) {
	              param.append(paramName).append("=").append(paramValue).append(";");
	              paramMap.put(paramName, paramValue);
	          }
	        }
	      }
	    ctx.setParamMap(paramMap);
	}
	
	/**
	 * A supplied expression is returned untouched. Otherwise the dataset SQL, with macros
	 * resolved, is wrapped in a query2 count call with each dataset parameter expression appended.
	 * For example, data source "demo", SQL "select * from t where id=?" and one parameter "arg1"
	 * give "query2('demo', 'select count(*) from ( select * from t where id=? ) rq_tbl', arg1)",
	 * assuming Escape.add changes nothing in that SQL.
	 */
	protected String getAutoBigTotalCountExp(Context ctx,IReport rd,String totalCountExp,String dbName,StringBuffer param,SQLDataSetConfig sqldsc) throws Exception{
		if(totalCountExp == null ||  totalCountExp.trim().length()==0){
			StringUtils.replace(param.toString(),"/","_");
			// Runs before the macros are replaced, so the report is prepared against this context
			// before MacroResolver2 reads it.
			CalcReport.prepareCalculate(rd, ctx);
			totalCountExp = "query2('"+dbName+"', 'select count(*) from ( "+Escape.add(MacroResolver2.replaceMacros(sqldsc.getSQL(),ctx))+" ) rq_tbl'";
			int paramCount = sqldsc.getParamCount();
			if(paramCount>0){
				for(int i=0;i<paramCount;i++){
					String paramExp = sqldsc.getParamExp(i);
					totalCountExp += ", "+paramExp;
				}
				totalCountExp += ")";
			}else {
				// With no parameters the call is closed after the quoted SQL, giving "... rq_tbl'
				// )".
				totalCountExp += " )";
			}
		}
		return totalCountExp;
	}
	
	/**
	 * The configured dataSource value is a ";"-separated list of "name,type" entries, and the
	 * first entry whose name matches supplies the type. For example "db1,oracle;db2,mysql" with
	 * "db2" gives "mysql", and an unmatched name gives "unknow". A missing dataSource entry makes
	 * split throw, as does a matching entry with no comma.
	 */
	protected String getAutoBigDbType(String dbName) throws JDOMException, IOException{
		String dbType = "unknow";
		Map<String,String> map = SourceUtil.loadReportConfig();
		String dsMsg = map.get("dataSource");
		String[] dsArray = dsMsg.split(";");
		for (int j = 0; j < dsArray.length; j++) {
			String[] dsInfo = dsArray[j].split(",");
			if (dbName.equals(dsInfo[0])) {
				dbType = dsInfo[1];
				break;
			}
		}
		return dbType;
	}

	/**
	 * 获取公共查询的内容
	 */
	
	public String getCommonQuery(ViewReport vr,String jsonPath) throws Throwable{
		String jsonStr = "";
		
		vr.getParams();

		//如果有路径返回json内容
		if(!"".equals(jsonPath)){
			String appPath = PathUtils.getAppPhyPath();
			// A path that escapes the application directory, such as "/../x.json", leaves jsonStr
			// as "".
			if(isUnderAppPath(appPath, jsonPath)){
				jsonStr = ReadFile.getFileContent(appPath+jsonPath);
			}
		}
		//如果没有路径判断有无自动生成的json
		else{
			jsonPath = getV5AutoCommonQry(vr,jsonPath);
			if(!"".equals(jsonPath)){
				jsonStr = ReadFile.getFileContent(PathUtils.getAppPhyPath()+jsonPath);
			}
		}
		jsonStr = QryUtil.procDefaultValueAndLock(jsonStr, jsonStr);
		return jsonStr ;
	}
	
	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the check. With
	 * base "/app", "/cfg/q.json" resolves to "/app/cfg/q.json" and passes, while "/../etc/x"
	 * resolves to "/etc/x" and fails. Adding the separator to the prefix stops "/app2/..." from
	 * matching "/app". A null app path is treated as "", which canonicalizes to the working
	 * directory.
	 */
	static boolean isUnderAppPath(String appPath, String relPath) throws IOException {
		String basePath = new File(appPath == null ? "" : appPath).getCanonicalPath();
		String targetPath = new File((appPath == null ? "" : appPath) + relPath).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
	
	/**
	 * Tries the path as given, then under the application's physical path, then with that physical
	 * path stripped, and reads the first one that opens. Lines are decoded as UTF-8 and joined
	 * without line separators. A null or blank path, or no readable location, gives ""; errors are
	 * logged and whatever was read so far is returned.
	 */
	private String readServerFile(String serverPath){
		if(serverPath == null || serverPath.trim().length() <=0){
			return "";
		}
		String rlt = "";
		IDataReader idr = null;
		InputStream is = null;
		BufferedReader br = null;
		try {
			idr = IOManagerUtils.getReader();
			is = idr.getInputStream(serverPath);
			if (is == null) {
				is = idr.getInputStream(PathUtils.getAppPhyPath()+"/"+serverPath);
			}
			if (is == null) {
				is = idr.getInputStream(serverPath.replace(PathUtils.getAppPhyPath(), ""));
			}
			if(is == null){
				return rlt;
			}
			br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			String line = null;
			while((line = br.readLine())!=null){
				rlt += line;
			}
		} catch (Exception e) {
			Logger.error(e.getMessage());
			e.printStackTrace();
		}finally{
			if(br != null){
				try {
					// Closing the reader also closes the stream it wraps, so the stream is not
					// closed separately.
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(idr != null){
				idr.close();
			}
		}
		return rlt;
	}
	
	/**
	 * Derives the report's base name and returns the relative path of its "_arg.json" file if that
	 * file exists, otherwise the jsonPath passed in. For example a server path
	 * "/reports/sales.raq" gives "sales", and the file looked for is the freedom/complex argument
	 * directory plus "sales_arg.json".
	 */
	protected String getV5AutoCommonQry(ViewReport vr,String jsonPath){
	
		String NGRname = vr.getReportName();
		String serverPath = vr.getServerPath();
		if(NGRname == null || "".equals(NGRname)){
			NGRname = vr.getReportGroupName();
		}
		// A server path with a "/" and a "." overrides the report or group name. If the last "."
		// came before the last "/", substring would throw.
		if(serverPath!=null && serverPath.indexOf("/")!=-1 && serverPath.indexOf(".")!=-1){
			NGRname =  serverPath.substring((serverPath.lastIndexOf("/")+1), serverPath.lastIndexOf("."));
		}
		String tempPath = null;
		
		{
			//自由变量和复杂查询参数文件
			tempPath = NGRPathUtils.getFreedomOrComplexRaqArgFilePath()+NGRname + "_arg.json";
			File f = new File(PathUtils.getAppPhyPath() + tempPath);
			if (f.exists()) {
				jsonPath = tempPath;
			}
	
			return jsonPath;
		}
	}
	
	/**
	 * 得到上下文
	 */
	protected Context getContext(ViewReport vr, QueryForm queryForm, Object reportDefine) throws Exception{
		// The report id comes from sys_fid, falling back to resID. The new Context gets the main
		// report's parameters and macros, and then the argument report's parameters when one is
		// named; that definition is loaded with document type 4.
		String reportId = getParameterFromRequest(attrs,"sys_fid",getParameterFromRequest(attrs, "resID", ""));
		Context context = new Context();
		setReportParamToContext(vr, context, true);
		setReportMacroToContext(reportDefine,context);
		if(queryForm.getArgReport()!=null && !"".equals(queryForm.getArgReport())){
			Object argRd = ShowReportUtils.getReportDefine(reportId, 4, queryForm.getArgReport(),ShowReportUtils.getReportPath("4", attrs));
			setReportParamToContext(argRd, context, true);
		}
        // Stores the server path so expressions in the report can read it as the vr_raqFilePath
        // parameter.
        context.setParamValue("vr_raqFilePath", vr.getServerPath());
        StringBuffer sb = new StringBuffer();
        // Replaces the ViewReport's params with an empty buffer.
        vr.setParams(sb);
		return context;
	}
	
	/**
	 * 得到Report
	 */
	@SuppressWarnings("unchecked")
	public Report loadReport(QueryForm queryForm, ViewReport viewReport) throws Exception {
		// The document type comes from sys_docType, then resType, then -1. After the definition
		// and context are built, a plain IReport that is not an ExtCellSet and has a non-empty
		// commonQuery custom property overrides the query form's common query and quick-query
		// flag. That only takes effect if loadQueryForm has already filled the form.
		Report report = new Report();
		int reportType = Integer.parseInt(getParameterFromRequest(attrs,"sys_docType",getParameterFromRequest(attrs, "resType", "-1")));
		report.setReportDefine(readReportDefine(viewReport,reportType));
		report.setContext(getContext(viewReport,queryForm,report.getReportDefine()));
		Object reportObject = report.getReportDefine();
		if (reportObject instanceof IReport && !(reportObject instanceof ExtCellSet)) {
			IReport ireport = (IReport)reportObject;
			if(ireport != null && ireport.getCustomProperties() != null){
				String commonQuery = (String) ireport.getCustomProperties().get("commonQuery");
				if (commonQuery != null && !"".equals(commonQuery.toString())) {
					queryForm.setCommQry(commonQuery);
					queryForm.setShowQuickQuery(isShowQuickQuery(commonQuery));
					String hasCommQry = getParameterFromRequest(attrs,"hasCommQry", "yes");
			        // hasCommQry is only ever set to true here, so a "no" keeps whatever
			        // loadQueryForm decided.
			        if ("yes".equals(hasCommQry)) {
			        	queryForm.setHasCommQry(true);
			        }						
				}
			}
		}
		return report;
	}
	
	/**
	 * 读取报表定义对象
	 * @param vr
	 * @return
	 */
	private Object readReportDefine(ViewReport vr,int reportType) throws Exception{
		// An empty report name selects the group branch: the name is read as a ReportGroup.
		// Otherwise it is read as a single report via ReportUtils. Names have "///" then "//"
		// collapsed to "/", so "a////b" becomes "a//b" and then "a/b". Paths try the name with the
		// application physical path stripped, then main directory plus name, then "/" plus name.
		// Exceptions, including a null report name, are printed and yield null.
		Object rtnObj = null;
		InputStream is = null;
		IDataReader idr = null;
		try{
			String path = Context.getMainDir() + "/";
			idr = IOManagerUtils.getReader();
			if("".equals(vr.getReportName())){
				vr.setReportGroupName(vr.getReportGroupName().replace("///", "/"));
				vr.setReportGroupName(vr.getReportGroupName().replace("//", "/"));
				if(vr.getReportGroupName()!=null && vr.getReportGroupName().contains(PathUtils.getAppPhyPath())){
					is = idr.getInputStream(vr.getReportGroupName().replace(PathUtils.getAppPhyPath(), ""));
				}
				if(is == null){
					is = idr.getInputStream(path + vr.getReportGroupName());
				}
				if(is == null){
					path = "/";
					is = idr.getInputStream(path + vr.getReportGroupName());
				}
				if(is != null){
					rtnObj = ReportGroup.read(is);
				}
				
			}else{
				vr.setReportName(vr.getReportName().replace("///", "/"));
				vr.setReportName(vr.getReportName().replace("//", "/"));
				if(vr.getReportName() !=null && vr.getReportName().contains(PathUtils.getAppPhyPath())){
					is = idr.getInputStream(vr.getReportName().replace(PathUtils.getAppPhyPath(), ""));
				}
				if(is == null){
					is = idr.getInputStream(path + vr.getReportName());
				}
			}
			// Last fallback: reopens at the root using the report name.
			if (is == null) {
				path = "/";
				is = idr.getInputStream(path + vr.getReportName());
			}
			// The rtnObj check keeps a group that was already read from being parsed again as a
			// single report.
			if (is != null && rtnObj == null) {
				rtnObj = ReportUtils.read(is);
			}
		} catch(Exception e){
			e.printStackTrace();
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(idr != null){
				idr.close();
			}
		}
		
		return rtnObj;
	}
	
	/**
	 * 得到queryForm
	 */
	@SuppressWarnings("unchecked")
	public QueryForm loadQueryForm(ViewReport viewReport) throws Exception{
		// A parameter form is shown only when showParam is "true" and there is an argument report
		// or a form file path. A failure loading the common query is logged and leaves it null. A
		// failure in isHasCommQry counts as no common query. The argument report must be set first
		// because the parameter-form decision reads it.
		QueryForm queryForm = new QueryForm();
		setArgReport(viewReport,queryForm);
		String commonQueryLocation = getParameterFromRequest(attrs,"commonQueryLocation", "top");
		String formFilePath = getParameterFromRequest(attrs,"formFilePath", "");
		String showParam = getParameterFromRequest(attrs,"showParam", "true");
		String commonQueryPath = getParameterFromRequest(attrs,"commonQueryPath", "");
		String commonQueryJson = getParameterFromRequest(attrs,"commonQueryJson", "");
		boolean hasCommJson = false;
		if(!"".equals(commonQueryJson)){
			hasCommJson = true;
		}
		boolean hasParamForm = false;
		if("true".equals(showParam) &&  ((queryForm.getArgReport() != null && !"".equals(queryForm.getArgReport())) || (formFilePath!=null && !"".equals(formFilePath)) )){
			hasParamForm = true;
		}else{
			hasParamForm = false;
		}
		
		
		String commonQueryStr = null;
		try {
			commonQueryStr = getCommonQuery(viewReport,commonQueryPath);
		} catch (Throwable e) {
			Logger.error(e.getMessage());
		}
		queryForm.setCommQry(commonQueryStr);
		// The whole attribute map, minus the servlet request, is passed to the page as JSON.
		queryForm.setCommonQueryParams(toJsonString(attrs));

		try {
			queryForm.setHasCommQry(isHasCommQry(commonQueryStr));
		} catch (Throwable e) {
			queryForm.setHasCommQry(false);
		}

		queryForm.setShowQuickQuery(isShowQuickQuery(commonQueryStr));
		queryForm.setCommonQueryLocation(commonQueryLocation);
		queryForm.setFormFilePath(getFormPath());
		queryForm.setHasParamForm(hasParamForm);
		queryForm.setCommonQueryJson(commonQueryJson);
		queryForm.setCommonQueryPath(commonQueryPath);
		queryForm.setHasCommJson(hasCommJson);
		queryForm.setAutoDisplay(getParameterFromRequest(attrs,"autoDisplay", "2"));
		queryForm.setShowParam("true".equals(showParam));
		queryForm.setShowBtn(isShowBtn(queryForm));
		return  queryForm;
	}

	/**
	 * The servlet request is taken out of attrs while the JSON is built, so JSONObject does not
	 * try to serialise it, and is put back afterwards. If the JSON step throws, the request is not
	 * restored.
	 */
	private String toJsonString(Map attrs) throws JSONException {
		HttpServletRequest req = (HttpServletRequest) attrs.get("request");
		attrs.remove("request");
		String rtnString = "";
		JSONObject json =new JSONObject(attrs);
		// Report type 12 additionally tells the page not to use the default common-query buttons.
		if(this.getReportType() == 12){
			json.put("COMMON_QUERY_BUTTON_USE_DEFAULT","false");
		}
		rtnString = json.toString();
		attrs.put("request", req);
		return rtnString;
	}
	
	/**
	 * 处理argReport
	 */
	public void setArgReport(ViewReport viewReport,QueryForm queryForm) {
		// An arg parameter wins. Otherwise the name is derived from the group name before ".rpg"
		// or the report name before ".raq", plus "_arg.raq", so "sales.raq" gives "sales_arg.raq".
		// The derived name is kept only if that file exists under the application real path and
		// main directory.
		queryForm.setArgReport(getParameterFromRequest(attrs,"arg", ""));
		String arg = queryForm.getArgReport();
		if(arg == null || "".equals(arg)){
			String[] temp;
			if("".equals(viewReport.getReportName())){
				temp = viewReport.getReportGroupName().split("\\.rpg");
				arg = temp[0]+"_arg.raq";
			}else{
				temp = viewReport.getReportName().split("\\.raq");
				arg = temp[0]+"_arg.raq";
			}
			if(new File(PathUtils.getAppRealPath() +Context.getMainDir()+File.separator+arg).exists()){
				queryForm.setArgReport(arg);
			}	
		}
	}
	
	/**
	 * 得到showReport
	 */
	@SuppressWarnings("unchecked")
	public ShowReport setShowReportAttribute(ViewReport vr,QueryForm queryForm,Report report) throws Exception {
		// Assembles the ShowReport, and the order of steps matters. The bean name is set before
		// the ViewReport and the style registration use it, and the viewer type is decided before
		// setShowAttribute picks the page callback from it. The report parameters are recomputed
		// from the context at the end.
		ShowReport sr = new ShowReport();
		
		sr.setViewReport(vr);
		sr.setQueryForm(queryForm);
		sr.setReport(report);
		sr.setReportId(getParameterFromRequest(attrs,"sys_fid",getParameterFromRequest(attrs, "resID", "")));
		sr.setBtnDisTime(getParameterFromRequest(attrs,"btnDisTime", "30"));
		sr.setConf_showReportClass(getParameterFromRequest(attrs,"showReportListener", ""));

		sr.setSrCssFiles(getParameterFromRequest(attrs,"srCssFiles", ""));


		sr.setJsFiles(getParameterFromRequest(attrs,"jsFiles", null));
		
		sr.setCssFiles(getParameterFromRequest(attrs,"cssFiles", null));

		sr.setEncodeAllParam(getParameterFromRequest(attrs,"encodeAllParam", "no"));

		// An absent encodeParamName splits "" into a one-element list holding "".
		sr.setEncodeParamName(Arrays.asList(getParameterFromRequest(attrs,"encodeParamName", "").split(",")));

		sr.setExtendJSP(getParameterFromRequest(attrs,"extendJSP", "no"));

		sr.setHasQrPanel(getParameterFromRequest(attrs,"hasQrPanle", "no"));


		if("yes".equals(getParameterFromRequest(attrs,"defaultPackupQryPanel", "no"))){
			sr.setDefaultPackupQryPanel(true);
		} else {
			sr.setDefaultPackupQryPanel(false);
		}

		sr.setSrJsFiles(getParameterFromRequest(attrs,"srJsFiles", ""));

		sr.setReportName(getParameterFromRequest(attrs,"resName", getParameterFromRequest(attrs, "raq", "")));
		
		sr.setSrExtendButtons(getParameterFromRequest(attrs,"extendButtons", ""));
		
		sr.setShowType(getParameterFromRequest(attrs,"showType", "viewReport"));
		
		sr.setReportParams((String) attrs.get("reportParams"));
		
		sr.getParamMap().put("reportParams", (String) attrs.get("reportParams"));
		
		sr.setReportType(Integer.parseInt(getParameterFromRequest(attrs,"sys_docType",getParameterFromRequest(attrs, "resType", "-1"))));

		sr.setBeanName(getBeanName(sr));
		
		sr.getViewReport().setBeanName(sr.getBeanName());
		
		// getVrType is evaluated as the default argument, so its side effects on the ViewReport
		// happen even when vrType is given.
		sr.setVrType(getParameterFromRequest(attrs,"vrType", getVrType(sr,attrs)));
		
		sr.setTitle(autoClacTitle(sr));
		
		// This default, "0", is independent of the "2" used for the query form's autoDisplay.
		sr.setAutoDisplay(getParameterFromRequest(attrs,"autoDisplay", "0"));
		
		setShowAttribute(sr);
		
		setShowReportFrame(sr);
		/**
		 * 取出参数的所有reportParams数据
		 */
		if(sr.getReport() != null){
			// Replaces the reportParams value read from attrs above; the ShowReport's param map
			// keeps the request value.
			String reportParams = setReportParamToContext(sr.getReport().getReportDefine(), sr.getReport().getContext(),false);
			sr.setReportParams(reportParams);
		}
		
		sr.setAttrMap(attrs);
		
		return sr;
	}
	
	
	/**
	 * 设定showReport的frameSrc
	 * @param request
	 * @param sr
	 */
	public void setShowReportFrame(HttpServletRequest request, ShowReport sr){
		// Puts the session id in the URL as a ";jsessionid" path parameter so the frame joins the
		// same session. For example session "S1", bean "b1" and style "x" give
		// "showJsp/showReport_reportFrame.jsp;jsessionid=S1?vr_bean=b1&style=x".
		String frameSrc = "showJsp/showReport_reportFrame.jsp;jsessionid="+request.getSession().getId()+"?vr_bean="+sr.getBeanName();
		String style = getParameterFromRequest(attrs,"style", "");
		if (style != null && !"".equals(style)) {
			frameSrc += "&style=" + style;
		}
		sr.setFrameSrc(frameSrc);
	}
	
	protected void setShowAttribute(ShowReport sr){
		// Registers the ViewReport's CSS file under the bean name and points the report's style at
		// it. Any throwable is ignored, including when the definition is not an IReport.
		try {
			if(!"".equals(sr.getViewReport().getCssFile()) && sr.getViewReport().getCssFile()!=null){
				StyleConfig.get().setStyleFile(sr.getBeanName(), sr.getViewReport().getCssFile());
				((IReport)sr.getReport().getReportDefine()).setReportStyleName(sr.getBeanName());
			}
		} catch (Throwable t) {
		}
		String autoShowPageCallBack = "autoSetReportWH";
		// Group views use the group sizing callback; the showPageCallBack request parameter still
		// overrides either default.
		if("group".equals(sr.getVrType()) || "groupInput".equals(sr.getVrType())){
			autoShowPageCallBack = "autoSetGroupWH";
		}
		sr.getViewReport().setShowPageCallBack(getParameterFromRequest(attrs,"showPageCallBack", autoShowPageCallBack));
	}
	
	protected String getBeanName(ShowReport sr)throws Exception {
		// With no Report loaded there is no bean and "" is returned.
		if(sr.getReport() == null){
			return "";
		}
		String beanName = ShowReportUtils.getBeanName();
		return beanName;
	}
	
	/*
	 * 将serverPath中的反斜杠替换为斜杠
	 */
	protected String getServerPathForSetSR(ViewReport vr) throws SQLException {
		// Turns Windows separators into forward slashes, so "C:\r\a.raq" becomes "C:/r/a.raq";
		// null or empty is returned as is.
		String serverPath = vr.getServerPath();
		if(serverPath != null && !"".equals(serverPath)){
			serverPath = serverPath.replace("\\", "/");
		}
		return serverPath;
	}

	/**
	 * Appends "&name=value" for each String-valued attribute except reportId, userId and filePath;
	 * values of other types are skipped and no encoding is applied. For example {a:"1",
	 * userId:"u", n:5} gives "&a=1".
	 */
	protected String getSRParamStr() {
		String paramStr = "";
		Iterator enu = attrs.keySet().iterator();
		while (enu.hasNext()) {
			String name = (String) enu.next();
			
			if(name.equals("reportId") || name.equals("userId") || name.equals("filePath")){
				continue;
			}
			String value = null;
			Object vObject = attrs.get(name);
			if(vObject != null && (vObject instanceof String)){
				value = (String)vObject;
				paramStr = paramStr + "&" + name + "=" + value;
			}
		}
		return paramStr;
	}

}
