/*
 * Prepares the template name and data for the general report page by extending the common map from
 * AbstractShowPageGenerator. getTemplateParams adds the query-form flags, the custom css and js
 * information that ShowPageCacheManager holds for the report's resID, and a modification
 * time-stamp for every file listed by jscsscacheVersion, each found through
 * getfilelastModifiedTime. It also scans every cell of the report definition through getEditStyle1
 * to set the edit-style flags. vr_CommonQuery1.ftl is chosen when the query form has a common
 * query area, otherwise vr_CommonQuery.ftl. isReportSupport turns away reports that carry a
 * parameter form.
 */
package com.fendavik.view.cache.generator;

import com.fendavik.exception.FendavikException;
import com.fendavik.view.cache.ShowPageCacheManager;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.input.InputProperty;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.showReport.domain.QueryForm;
import com.ixrotor.showReport.domain.Report;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.showReport.utils.ShowReportUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**  
* <p>Title: ComplexShowPageGenerator.java</p>  
* <p>Description: 通用报表</p>
* <p>ReportType：通用报表</p>
* <p>QueryForm：参数条件</p>
*/
public class ComplexShowPageGenerator extends AbstractShowPageGenerator {

	/* (non-Javadoc)
	 * @see com.fendavik.view.cache.generator.AbstractShowPageGenerator#getTemplateParams(com.ixrotor.showReport.domain.ShowReport)
	 */
	@Override
	public TemplateInfo getTemplateParams(ShowReport sr) throws FendavikException {
		// Logs entry to the method at debug level under the "VRSR" category.
		GEZLoggerManager.logEnterMethod("VRSR",GEZLoggerManager.LOGLEVEL_DEBUG, "进入getTemplateParams方法", new Object[]{new Object()});
		//QueryForm属性,参数填写信息
		QueryForm queryForm = sr.getQueryForm();
		
		// This is the default template, and it is replaced at the end when the query form has a
		// common query area.
		String templateName = "vr_CommonQuery.ftl";//模板名称
		
		Map<String, Object> ftlParams = generateCommonMap(sr);//通用属性
		
		// Both attributes are cast to String, so an absent key gives null and a value of another
		// type throws ClassCastException. resID is the key for the ShowPageCacheManager lookups
		// below.
		String resID = (String) sr.getAttrMap().get("resID");
		String path = (String) sr.getAttrMap().get("res_server_path");//路径
		ftlParams.put("res_server_path", path);
		ftlParams.put("isHasCommQry", queryForm.isHasCommQry());//是否有通过参数输入快速查询区域
		ftlParams.put("isShowQuickQuery",queryForm.isShowQuickQuery());//是否有快速查询区域
		ftlParams.put("isShowBtn",queryForm.isShowBtn()); //是否显示参数窗口，不显示：isShowBtn=false
		// All four lookups go to the ShowPageCacheManager singleton with the same resID.
		ftlParams.put("isneedCustomscssFiles", ShowPageCacheManager.getInstance().isneedCustomscssFiles(resID));
		ftlParams.put("isneedCustomsjsFiles", ShowPageCacheManager.getInstance().isneedCustomsjsFiles(resID));
		
		ftlParams.put("getCustomsjsFilesList", ShowPageCacheManager.getInstance().getCustomsjsFilesList(resID));
		ftlParams.put("getCustomscssFilesList", ShowPageCacheManager.getInstance().getCustomscssFilesList(resID));
		
		
		//js、css 加载文件版本（时间戳）
		Set<Map.Entry<String, String>> keSet = jscsscacheVersion().entrySet();
		// Each key becomes a template variable whose value is the file's modification time as
		// text, e.g. "js_vr_event" holds the time-stamp of /mis2/vrsr/js/vr_event.js, or "0" if
		// that file is missing.
		Iterator<Map.Entry<String, String>> itr = keSet.iterator();
		while(itr.hasNext()){
			Map.Entry<String, String> me = itr.next();
			String paramKey = me.getKey();
			String paramValue = me.getValue();
			// The css_ and js_ prefixes keep these keys apart from the keys of the common map, and
			// every render reads the file system once per listed file.
			ftlParams.put(paramKey,String.valueOf(getfilelastModifiedTime(paramValue)));
		}
		//判断是否有报表编辑样式配置，有则引入js
		ftlParams.put("getEditStyle", getEditStyle1(sr));
		if(getEditStyle1(sr)!=null&&getEditStyle1(sr).size()!=0){
		}
		// The (byte) cast makes contains look for a Byte. A plain 6 would box to Integer and never
		// equal the Byte elements, so the flag would always be false.
		if(getEditStyle1(sr).contains((byte)6)){
			ftlParams.put("getEditStylexlrl", true);
		}else{
			ftlParams.put("getEditStylexlrl", false);
		}
		// getEditStyle1 scans every cell again on each call, and this flag is true only when some
		// cell has edit style 8.
		if(getEditStyle1(sr).contains((byte)8)){
			ftlParams.put("getEditStylexls", true);
		}else{
			ftlParams.put("getEditStylexls", false);
		}
		
		
		
		//判断 是否有参数表单
		if(queryForm.isHasCommQry()){
			// The common-query flag alone chooses the alternate template.
			templateName = "vr_CommonQuery1.ftl";
		}
		
		TemplateInfo ftl = new TemplateInfo(templateName,ftlParams);
		return ftl;
	}

	/* (non-Javadoc)
	 * @see com.fendavik.view.cache.generator.AbstractShowPageGenerator#isReportSupport(com.ixrotor.showReport.domain.ShowReport)
	 */
	@Override
	public boolean isReportSupport(ShowReport sr) throws FendavikException {
		
		// queryForm must be non-null, and only the parameter-form flag decides the result.
		QueryForm queryForm = sr.getQueryForm();
		if(queryForm.isHasParamForm()){//含有参数表单
			return false;
		}
		
		return true;
	}
	/**
	 * 收集报表单元格中使用的编辑样式
	 * 
	 * */
	public ArrayList getEditStyle1(ShowReport sr) throws FendavikException {
		GEZLoggerManager.logEnterMethod("VRSR", GEZLoggerManager.LOGLEVEL_DEBUG, "进入getEditStyle1方法", new Object[]{new Object()});

		// path is used only in the branch that loads the report from a stream, while the usual
		// branch takes the definition held by sr's Report.
		String path = (String) sr.getAttrMap().get("res_server_path");// 路径
		ArrayList<Byte> esjson = new ArrayList<Byte>();
		com.runqian.report4.usermodel.IReport ir = null;
		// 加载报表信息
		if (sr == null) {
			ir = (IReport) ShowReportUtils.getReportInputStream(path);
		} else {// 通过ShowReport对象中的IReport对象
			Report r = sr.getReport();
			ir = (IReport) r.getReportDefine();
		}
		// 获取报表总行数
		int rowCount = ir.getRowCount();
		// 获取报表总列数
		short colCount = ir.getColCount();
		// Both loops run from 1 up to the count inclusive, so a report with 3 rows and 2 columns
		// visits 6 cells in row-major order.
		for (int row = 1; row <= rowCount; row++) {
			for (short col = 1; col <= colCount; col++) {
				// The returned cell is used without a null check.
				INormalCell inc = ir.getCell(row, col);
				// 获取输入属性
				InputProperty ip = inc.getInputProperty();
				// Cells without an input property add nothing to the list.
				if (ip != null) {
					byte eS = ip.getEditStyle();
					// Only styles 2, 3, 4, 5, 6, 8 and 101 are recorded, one entry per cell, so a
					// style used in three cells appears three times. The default continue has the
					// same effect as break here, since nothing follows the switch in the loop.
					switch (eS) {
					case 2:
						esjson.add(eS);
						break;
					case 3:
						esjson.add(eS);
						break;
					case 4:
						esjson.add(eS);
						break;
					case 5:
						esjson.add(eS);
						break;
					case 6:
						esjson.add(eS);
						break;
					case 8:
						esjson.add(eS);
						break;
					case 101:
						esjson.add(eS);
						break;
					default:
						continue;
					}
				}
			}
		}
		// The list holds Byte values in scan order and is empty when no cell matches.
		return esjson;
	}
	/* (non-Javadoc)
	 * @see com.fendavik.view.cache.generator.AbstractShowPageGenerator#getfilelastModifiedTime(java.lang.String)
	 */
	@Override
	public long getfilelastModifiedTime(String fpath) throws FendavikException {
		// Example: a real path of "/app" and fpath "/mis2/vrsr/js/vr_event.js" are joined to
		// "/app//mis2/vrsr/js/vr_event.js", and the first replace turns that into
		// "/app/mis2/vrsr/js/vr_event.js". Backslashes are turned into slashes only after the
		// slash collapsing.
		String path = PathUtils.getAppRealPath();
		String filePath =path +"/" + fpath;
		filePath = filePath.replace("//", "/");
		filePath = filePath.replace("///", "/");
		filePath = filePath.replace("\\", "/");
		filePath = filePath.replace("\\\\", "/");
		File file = new File(filePath);
		// Only an existing regular file gives its time. A directory or a missing path is logged at
		// debug level and gives 0.
		if(file.exists()&&(!file.isDirectory())){
			return file.lastModified();
		}
		GEZLoggerManager.log("VRSR", GEZLoggerManager.LOGLEVEL_DEBUG, filePath + "文件未找到");
		return 0;
	}
	/**js、css 加载文件版本（时间戳）*/
	public static Map<String, String> jscsscacheVersion() {
		// Each call builds a new map, whose keys become template variable names and whose values
		// are paths relative to the application real path.
		Map<String,String> versionMap= new HashMap<String,String>();
		//css文件
		versionMap.put("css_style", "/mis2/style/s1/style.css");
		versionMap.put("css_customStyle", "/mis2/style/s1/customStyle/customStyle.css");
		versionMap.put("css_form", "/mis2/gezComponents/formstyle/css/form.css");
		//js文件
		versionMap.put("js_jquery142", "/mis2/gezComponents/popup/js/jquery-1.4.2.js");
		versionMap.put("js_copy_excel", "/mis2/vrsr/js/copy_excel.js");
		versionMap.put("js_ExcelDataReader", "/mis2/vrsr/js/ExcelDataReader.js");
		versionMap.put("js_unlineInput", "/mis2/vrsr/js/unlineInput.js");
		versionMap.put("js_CommonUtils", "/mis2/gezComponents/jsUtils/CommonUtils.js");
		versionMap.put("js_Base64", "/mis2/gezComponents/jsUtils/Base64.js");
		versionMap.put("js_ModuleEntry", "/mis2/security/js/ModuleEntry.js");
		versionMap.put("js_reportPrint", "/mis2/vrsr/print/js/reportPrint.js");
		versionMap.put("js_vr_show_noframe", "/mis2/vrsr/js/vr_show_noframe.js");
		versionMap.put("js_loadingtip", "/mis2/gezComponents/loadingTips/js/loadingtip.js");
		versionMap.put("js_FusionCharts", "/mis2/Charts/FusionCharts.js");
		versionMap.put("js_lib", "/mis2/Charts/lib.js");
		versionMap.put("js_jqueryui", "/mis2/gezComponents/jquery/jqueryui/jqueryuijs/jqueryui.js");
		versionMap.put("js_showDialog", "/mis2/gezComponents/popupDiv/showDialog.js");
		versionMap.put("js_PathUtils", "/mis2/gezComponents/jsUtils/PathUtils.js");
		versionMap.put("js_raqFlashPrint", "/mis2/gezFlashPrint/js/raqFlashPrint.js");
		
		versionMap.put("js_vr_const", "/mis2/vrsr/js/vr_const.js");
		versionMap.put("js_vr_event", "/mis2/vrsr/js/vr_event.js");
		versionMap.put("js_vr_toolbar", "/mis2/vrsr/js/vr_toolbar.js");
		versionMap.put("js_vr_reportctrl", "/mis2/vrsr/js/vr_reportctrl.js");
		versionMap.put("js_vr_reportview", "/mis2/vrsr/js/vr_reportview.js");
		versionMap.put("js_vr_linkForm", "/mis2/vrsr/js/vr_linkForm.js");
		versionMap.put("js_resizeTable", "/mis2/vrsr/js/resizeTable.js");
		versionMap.put("js_vr_effect", "/mis2/vrsr/js/vr_effect.js");
		versionMap.put("js_IconFactory", "/mis2/gezComponents/jsUtils/IconFactory.js");
		versionMap.put("js_jquery", "/mis2/gezComponents/jquery/jquery.js");
		versionMap.put("js_ChineseSpellUtil", "/mis2/gezComponents/gezSpellClass/ChineseSpellUtil.js");
		versionMap.put("js_gezSpellClass", "/mis2/gezComponents/gezSpellClass/gezSpellClass.js");
		versionMap.put("js_form", "/mis2/gezComponents/formstyle/js/form.js");
		versionMap.put("js_jquery_ui_core", "/mis2/gezComponents/tabs/js/ui/jquery.ui.core.js");
		versionMap.put("js_jquery_ui_widget", "/mis2/gezComponents/tabs/js/ui/jquery.ui.widget.js");
		versionMap.put("js_jquery_ui_mouse", "/mis2/gezComponents/tabs/js/ui/jquery.ui.mouse.js");
		versionMap.put("js_jquery_ui_sortable", "/mis2/gezComponents/tabs/js/ui/jquery.ui.sortable.js");
		versionMap.put("js_ixrotor_tabs", "/mis2/gezComponents/tabs/js/ixrotor.tabs.js");
		versionMap.put("js_jquery_ui_datepicker_zh_CN", "/mis2/gezComponents/jquery/jqueryui/jqueryuijs/i18n/jquery.ui.datepicker-zh-CN.js");
		versionMap.put("js_jquery_datetimepicker", "/mis2/gezComponents/datetime/js/jquery.datetimepicker.js");
		versionMap.put("js_rqdatetime", "/mis2/gezComponents/datetime/js/rqdatetime.js");
		versionMap.put("js_jquery_treeview", "/mis2/gezComponents/jquery/jquerytreeview/js/resTree/jquery.treeview.js");
		versionMap.put("js_jquery_treeview_async", "/mis2/gezComponents/jquery/jquerytreeview/js/resTree/jquery.treeview.async.js");
		versionMap.put("js_jquery_treeview_edit", "/mis2/gezComponents/jquery/jquerytreeview/js/resTree/jquery.treeview.edit.js");
		versionMap.put("js_rqtree", "/mis2/gezComponents/gezTree/js/rqtree.js");
		versionMap.put("js_rqEditStyle", "/mis2/gezComponents/rqEditStyle/rqEditStyle.js");
		versionMap.put("js_rqEditStyleComponent", "/mis2/gezComponents/rqEditStyle/rqEditStyleComponent.js");
		versionMap.put("js_editStyle", "/mis2/custom/editStyle/editStyle.js");
		versionMap.put("js_vr_input", "/mis2/vrsr/js/vr_input.js");
		versionMap.put("css_ui_jqgrid", "/mis2/gezComponents/jquery/jqgrid/css/ui.jqgrid.css");
		versionMap.put("css_helptip", "/mis2/gezComponents/helptips/style/css/helptip.css");
		versionMap.put("css_browser", "/mis2/gezComponents/browserAppFiles/css/browser.css");
		versionMap.put("css_layout", "/mis2/gezComponents/swfupload/css/layout.css");
		versionMap.put("js_helptip", "/mis2/gezComponents/helptips/js/helptip.js");
		versionMap.put("js_jquery_jqGrid_min", "/mis2/vrsr/js/jqgrid/jquery.jqGrid.min.js");
		versionMap.put("js_browser", "/mis2/gezComponents/browserAppFiles/js/browser.js");
		versionMap.put("js_saveAndLoadDialog", "/mis2/reportcenter/saveAndLoad/js/saveAndLoadDialog.js");
		versionMap.put("js_colorselect", "/mis2/gezComponents/colorselect/colorselect.js");
		versionMap.put("js_handlers", "/mis2/gezComponents/swfupload/js/handlers.js");
		versionMap.put("js_swfupload", "/mis2/gezComponents/swfupload/js/swfupload.js");
		versionMap.put("js_rqupload", "/mis2/gezComponents/swfupload/js/rqupload.js");
		return versionMap;
	}
}
