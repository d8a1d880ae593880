/*
 * Loads a single report, splits it into pages according to the export format, and feeds each page
 * to the format exporter. loadReport picks the source by reportType: a cached report or test raq
 * file, a report bean built from the request, or a definition read from serverPath. The last two
 * are recached and computed with their static parameters and macros, and their cache id and name
 * are stored in params. doExport then collects the pages, lets listeners rework the array, and
 * exports pageCount pages in order, stopping at the first failure.
 */
package com.ixrotor.export.domain;

import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.ExportConfig;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.MacroMetaData;
import com.runqian.report4.usermodel.PageBuilder;
import com.runqian.report4.usermodel.ParamMetaData;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.export.ExportListener;
import com.ixrotor.export.ExportUtils;
import com.ixrotor.export.ExporterClass;
import com.ixrotor.export.ExporterObject;
import com.ixrotor.export.excute.utils.ExportTestPageUtils;
import com.ixrotor.showReport.IShowReport;
import com.ixrotor.showReport.domain.Report;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.showReport.utils.ParamUtil;
import com.ixrotor.showReport.utils.ShowReportUtils;
import com.ixrotor.view.ContextHelper;
import com.ixrotor.view.ReportEngine;

import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

public class ComplexObject extends ExporterObject {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ixrotor.export.ExporterObject#initReportObject(java.util.Map)
	 */
	@Override
	public Object initReportObject(Map params) throws Exception {
		return loadReport(params);
	}
	@Override
	public boolean doExport(Object report, ExporterClass exporter ,List<ExportListener> listeners , Map params) {
		IReport[] irs = collectPages(report, null, params,listeners);
		// A null array means page splitting failed or a listener returned null; failure is
		// reported without calling the exporter.
		if (irs == null) {
			return false;
		}
		int pageCount = 0;
		// maxPageNum is read only for an empty array. An unparsable value leaves pageCount at 0,
		// so no page is exported.
		if (irs.length>0){
			pageCount = irs.length;
		}else if (params.containsKey("maxPageNum")) {
			try{
				pageCount = Integer.parseInt(params.get("maxPageNum").toString());
			}catch (Exception e) {
			}
		}
		try {
			exportPages(params, listeners, exporter, irs, pageCount);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * 导出多个页
	 * @param params
	 * @param listeners
	 * @param exporter
	 * @param irs
	 * @param pageCount
	 * @throws Exception
	 */
	private static void exportPages(Map<String, Object> params,
			List<ExportListener> listeners, ExporterClass exporter, IReport[] irs , int pageCount )
			throws Exception {
			// One page always goes on one sheet; otherwise isOneSheet keeps whatever the caller
			// set.
			if (pageCount == 1) 
				params.put("isOneSheet", true);
		String reportName = ParamUtil.autoDecode(params.get("reportName")+"");
		//需要自行进行导出逻辑处理。
		if("yes".equals(params.get("needExportRat"))){
			// The rat debug dump receives the whole page array under the decoded report name.
			ExportTestPageUtils.exportRat(irs,reportName);
		}
		// Runs pageCount times, taking each page from irs by position.
		for (int i = 0; i < pageCount; i++) {// 分页情况下，
			IReport ir = getPage(irs,params, i);
			for (ExportListener el : listeners) {
				ir = el.modifyPageObject(ir, params);
			}
			params.put("index", i);
			if (!exporter.doExport(ir, params)) {
				throw new Exception("导出第" + (i + 1) + "页失败");
			}
		}
	}
	/**
	 * 获得需要的页
	 * @param irs
	 * @param params
	 * @param i
	 * @return
	 */
	private static IReport getPage(IReport[] irs,Map<String, Object> params, int i) {
		// A plain index lookup; params is not consulted.
		return irs[i];
	}
	/**
	 * 收集所有页
	 * @param report
	 * @param irs
	 * @param params
	 * @param listeners 
	 */
	private static IReport[] collectPages(Object report, IReport[] irs,
			Map<String, Object> params, List<ExportListener> listeners) {
		boolean pageBroken = determinePageBreak(params);
		// flash_print skips splitting: the unsplit report becomes the only page, even though
		// determinePageBreak returns true for it.
		if("flash_print".equalsIgnoreCase(params.get("format").toString())){
			irs = new IReport[1];
			irs[0] = (IReport)report;
		}else{
			irs = splitPages(report, pageBroken);
		}
		
		for (ExportListener el : listeners) {
			irs = el.modifyPages(report, irs, params);
		}
		
		// Every page ends with fullyPaged false; an ExportConfig is created for any page that has
		// none.
		if (irs != null) for(IReport ir:irs){
			ExportConfig ec = ir.getExportConfig();
			if(ec != null)
				ir.getExportConfig().setFullyPaged(false);
			else {
				 ec = new ExportConfig();
				 ec.setFullyPaged(false);
				 ir.setExportConfig(ec);				
			}
		}
		
		return irs;
	}
	/**
	 * 是否分页
	 * @param params
	 * @return
	 */
	private static boolean determinePageBreak(Map<String, Object> params) {
		// Starts false, and only the formats below can turn it on. format must be present, since
		// toString is called on it.
		boolean pageBroken = false;
		if("excel".equalsIgnoreCase(params.get("format").toString())){//导出EXCEL，sheet页为分页时分页
			if(params.containsKey("excelPageStyle") && "1".equals(params.get("excelPageStyle"))){
				pageBroken = true;
			}
		}
		
		if("pdf".equalsIgnoreCase(params.get("format").toString())){//导出pdf，参数格式[横纵向,分页]
			if(params.containsKey("pdfExportStyle")){
				// The second comma-separated field decides: "0,1" breaks pages, while "1" or "0,0"
				// do not.
				String[] tmp = params.get("pdfExportStyle").toString().split(",");
				if(tmp.length >= 2 && "1".equals(tmp[1])){
					pageBroken = true;
				}else{
					pageBroken = false;
				}
			}else{
				pageBroken = false;
			}	
		}
		// Flash print and Word always break pages, whatever the checks above set.
		if("flash_print".equalsIgnoreCase(params.get("format").toString())){//特殊处理，flash打印
			pageBroken = true;
		}
		if("word".equalsIgnoreCase(params.get("format").toString())){//特殊处理，导出word，默认为分页
			pageBroken = true;
		}
		return pageBroken;
	}
	
	/**
	 * 切分成页
	 * 
	 * @return
	 */
	private static IReport[] splitPages(Object report, boolean isPageBreak) {
		// 不分页时直接封装为IReport数组
		IReport[] irs = null;
		IReport ir = (IReport) report;
		// PageBuilder computes every page. If it throws, irs stays null and doExport returns
		// false.
		if (isPageBreak) {
			PageBuilder pb;
			try {
				pb = new PageBuilder(ir);
				irs = pb.getAllPages();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else if (!isPageBreak) {
			irs = new IReport[] { ir };
		}
		return irs;
	}
	/**
	 * 加载报表对象
	 * 
	 *  @param params <br>
	 *            1）reportType <br>
	 *            2）reportName
	 */
	private static Object loadReport(Map<String, Object> params) throws Exception {
		// Without reportType the default is 1; a non-numeric value throws NumberFormatException
		// out of initReportObject.
		int reportType = 1;
		if (params.containsKey("reportType"))
			reportType = Integer.parseInt((String) params.get("reportType"));
		String reportName = Base64Util.Base64Decode((String) params.get("reportName"));
		Object report = null;
		// 是否需要导出Flash图表
		boolean needExportFc = ((params.get("needExportFlashGraph")==null)?true:params.get("needExportFlashGraph").toString().equals("yes"));
		if (reportType == ExportUtils.CACHE) { // 缓存对象
			//调试使用，直接读取raq文件
			if("test".equals(params.get("requestType"))){
				String reportPath = params.get("raq")+"";
				IReport test = ReportUtils.read(reportPath);
				report = test;
			}else{
				ReportEngine en = new ReportEngine(reportName,
						(String) params.get("cacheId"));
				report = checkFCGraph(en.getPage(null, 0, null));
			}
		} else if (reportType == ExportUtils.RES) { // 创建new Report() Bean方式
			HttpServletRequest req = (HttpServletRequest) params.get("request");
			IShowReport iShowReport = ShowReportUtils
					.newIShowReport(req);
			ShowReport sr = iShowReport.createShowReport(req);
			Report r = sr.getReport();
			CacheManager cm = CacheManager.getInstance();
			// Any entry already cached under the bean name is deleted first, so cacheReportDefine
			// stores the freshly built definition.
			ReportEntry entry = cm.getRemoteReportEntry(sr.getBeanName());
			if (entry != null) {
				cm.deleteReportEntry(sr.getBeanName());
			}
			entry = cm.cacheReportDefine(sr.getBeanName(),
					(IReport) r.getReportDefine());
			// The bean's own context receives the definition's static parameters and macros before
			// the report is computed from the cache.
			Context newCtx = prepareContext(r.getContext(), ((IReport) r
					.getReportDefine()).getStaticParamMetaData(),
					((IReport) r.getReportDefine()).getStaticMacroMetaData());
			ReportCache cache = entry.getReportCache(newCtx, 0L);
			report = cache.getReport(false);
			// raqCacheId and raqName record where this computed report sits in the cache.
			params.put("raqCacheId", cache.getId());
			params.put("raqName", sr.getBeanName());
		} else if (reportType == ExportUtils.RP || reportType == ExportUtils.AP) {
			//按serverPath读取报表定义并缓存
			Object path = params.get("serverPath");
			// A missing or empty serverPath ends loading with null before anything is cached.
			if (path == null || "".equals(path)) {
				return null;
			}
			IReport ir = (IReport)ShowReportUtils
					.getReportDefineWithPath(path.toString(),18);
			CacheManager cm = CacheManager.getInstance();
			Random r = new Random();
			// The name joins a random number from 0 to 99 with the current milliseconds. Two
			// exports share an entry only if both the number and the millisecond match.
			String beanName = "exportReport_" + r.nextInt(100) + "_"
					+ System.currentTimeMillis();
			ReportEntry entry = cm.getRemoteReportEntry(beanName);
			if (entry != null) {
				cm.deleteReportEntry(beanName);
			}
			entry = cm.cacheReportDefine(beanName, ir);
			Context newCtx = prepareContext(new Context(), ir
					.getStaticParamMetaData(), ir.getStaticMacroMetaData());
			ReportCache cache = entry.getReportCache(newCtx, 0L);
			report = cache.getReport(false);
			// With no report name, one is taken from serverPath: "/reports/sales.raq" becomes
			// "sales".
			if(reportName ==null || "".equals(reportName)){
				String temp = path.toString();
				if(temp.lastIndexOf("/")>=0)
					temp = temp.substring(temp.lastIndexOf("/")+1);
				if(temp.lastIndexOf(".")>=0)
					temp = temp.substring(0,temp.lastIndexOf("."));
				params.put("reportName", temp);
			}
			params.put("raqCacheId", cache.getId());
			params.put("raqName", beanName);
		}
		// Runs on every path that reaches here; report is null when reportType matched no branch.
		ExportUtils.initPrintInfoForFlashPrint(report,params);
		return report;
	}
	private static Context prepareContext(Context ctx, ParamMetaData pmd,
			MacroMetaData mmd) throws Exception {
		// 使用静态参数值和宏替换信息
		ContextHelper.putStaticParams(ctx, pmd, null);
		// Fills the given context in place, parameters before macros, and returns the same object.
		ContextHelper.putStaticMacros(ctx, mmd, null);
		return ctx;
	}

	/**
	 * 检查报表中的Flash图表，出错时只打印异常
	 * 
	 * @param report
	 */
	private static IReport checkFCGraph(IReport report) {
		try {
			// The result is ignored. The report is returned unchanged even when the check throws.
			ReportEngine.hasFCGraph(report);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return report;
	}
	/**
	 * Same segment-blanking join as BigObject.joinPath: "/app/" with "x/a.raq" gives
	 * "/app//x/a.raq".
	 */
	private static String joinPath(String path, String fileName) {
    	String[] pathParts = path.split("/");
    	String[] nameParts =  fileName.split("/");
    	for(int i = 0;i < nameParts.length;i++){
    		for(String str1 : pathParts){
    			if(str1.equals(nameParts[i]))
    				nameParts[i] = "";
    		}
    		path = path+"/"+nameParts[i];
    	}    	
    	return path;
    }	
}
