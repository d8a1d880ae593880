/*
 * Copies a report's display settings into a FreeMarker data map and renders a page template from
 * that data into a file under the application folder. Subclasses supply the template name and the
 * data through getTemplateParams, and they usually build the data from generateCommonMap.
 * generator then stamps a fresh cacheVersion into that data, loads the template from
 * PATH_TEMPLATE_FLODER and writes the rendered text in UTF-8. isReportSupport and
 * getfilelastModifiedTime are left for subclasses to decide.
 */
package com.fendavik.view.cache.generator;

import com.fendavik.exception.FendavikException;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.showReport.domain.ViewReport;

import freemarker.core.ParseException;
import freemarker.template.Configuration;
import freemarker.template.MalformedTemplateNameException;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateNotFoundException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

/**  
* <p>Title: AbstractShowPageGenerator.java</p>  
*/
public abstract class AbstractShowPageGenerator {
	/**
	 * 报表前台模板存放路径
	 */
	public static final String PATH_TEMPLATE_FLODER = "/mis2/vrsr/template";
	/**
	 * 生成通用的参数调用实现，将所有报表需要用到的参数信息放入map集合
	 * @param sr
	 * @return
	 */
	public Map<String,Object> generateCommonMap(ShowReport sr){
		// sr and its ViewReport are dereferenced without checks, so both must be non-null.
		ViewReport vr = sr.getViewReport();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		//内边距可能带单位（如“30px”），直接解析失败时去掉末尾两个字符再解析
		int top = 0;
		int left = 0;
		// Traced cases: "12" parses directly to 12. "30px" fails, is cut to "30" and gives 30.
		// "abc" fails twice and gives 0. A null value makes parseInt throw, then substring throws,
		// which is also caught, so the result is 0.
		try {
			top = Integer.parseInt(vr.getPaddingTop());
		} catch (Exception e) {
			try {
				top = Integer.parseInt(vr.getPaddingTop().substring(0, vr.getPaddingTop().length() - 2));
			} catch (Exception e2) {
				top = 0;
			}
		}
		// Same two-step parse as for top, e.g. "15px" gives 15 and anything unparsable gives 0.
		try {
			left = Integer.parseInt(vr.getPaddingLeft());
		} catch (Exception e) {
			try {
				left = Integer.parseInt(vr.getPaddingLeft().substring(0,vr.getPaddingLeft().length() - 2));
			} catch (Exception e2) {
				left = 0;
			}
		}
		// A null debug setting becomes the empty string, so the template always receives a String
		// for "debug".
		String debug = "";
		if(vr.getDebug()!=null){
			debug = vr.getDebug().toString();
		}
		// Calling equals on the literal makes a null vrType give false, and the match is
		// case-sensitive.
		boolean isInput = "input".equals(sr.getVrType())?true:false;
		// This timestamp is overwritten again by generator just before rendering, so the value set
		// here only matters to callers that use the map directly.
		paramMap.put("cacheVersion",String.valueOf(System.currentTimeMillis()));
		paramMap.put("isInput", isInput);//当前报表是否是填报
		
		// "left" and "top" hold the parsed integers as strings, e.g. "30px" becomes "30", while
		// paddingTop and paddingLeft keep the raw text.
		paramMap.put("left", String.valueOf(left));//内边距
		paramMap.put("left", String.valueOf(left));//内边距
		paramMap.put("top", String.valueOf(top));//内边距
		
		paramMap.put("beanName", sr.getBeanName());//前台参数设置：factoryBean
		paramMap.put("vrType", sr.getVrType());//前台参数设置：type
		// getParams() must be non-null because toString() is called on it, and the same text is
		// also stored under "params".
		paramMap.put("vrParams", vr.getParams().toString());//前台参数设置：params
		paramMap.put("paddingTop", vr.getPaddingTop());//paddingTop
		paramMap.put("paddingLeft", vr.getPaddingLeft());//paddingLeft
		paramMap.put("debug", debug);//是否开启debug
		paramMap.put("scale", vr.getScale());//前台参数设置：scale  缩放
		paramMap.put("resID", sr.getReportId());//报表id
		paramMap.put("version", vr.getInputVersion());//前台参数设置：版本编号
		paramMap.put("toolbarLocation", vr.getToolbarLocation()); //toolbarLocation :"up" //up-上，down-下
		paramMap.put("reportType", String.valueOf(sr.getReportType()));//报表类型，reportType：sr.getReportType()
		paramMap.put("type", sr.getVrType());//前台参数设置：type
		paramMap.put("reportAlign", vr.getReportAlign());//前台参数设置：reportAlign，left--居左，center--居中，right--居右
		paramMap.put("srShowType", sr.getShowType());//前台参数设置：srshowtpye
		// fileName is always the empty string here.
		paramMap.put("fileName", "");//保存客户端文件的名称，只要名称，不需要扩展名称
		paramMap.put("autoRefresh", vr.getAutoRefresh());//是否自动刷报表
		paramMap.put("saveName", vr.getSaveAsName());//直接点击另存为时第一个option名称
		paramMap.put("needPageMark", vr.getNeedPageMark());//页面是否定位	
		
		paramMap.put("needScroll", vr.getNeedScroll());//是否需要滚动条 
		paramMap.put("flashPrint", vr.getFlashPrint());//是否使用flash打印
		paramMap.put("needPrint", vr.getNeedPrint());//是否使用打印		
		paramMap.put("needSaveAsExcel", vr.getNeedSaveAsExcel());//是否使用另存为excel	
		paramMap.put("needSaveAsPdf", vr.getNeedSaveAsPdf());//是否使用另存为pdf		
		paramMap.put("needSaveAsWord", vr.getNeedSaveAsWord());//是否使用另存为WORD				
		paramMap.put("needSaveAsText", vr.getNeedSaveAsText());	//是否使用另存为text		
		paramMap.put("resize", vr.getResize());	//调整工具栏布局							
		paramMap.put("needSaveAsCsv", vr.getNeedSaveAsCsv());//是否使用另存为csv		
		paramMap.put("needSaveRemote", vr.getNeedSaveRemote());	//是否使用保存到远程		
		paramMap.put("scale", vr.getScale());	//缩小系数	
		paramMap.put("showPageCallBack", vr.getShowPageCallBack());	//报表运行完成后回调函数，需要自己开发与报表对应的方法	
		paramMap.put("reportAreaHeight", vr.getReportAreaHeight()); //显示报表区域高度(HTML高度)	
		paramMap.put("reportAreaWidth", vr.getReportAreaWidth());	//显示报表区域宽度(HTML宽度)	
		paramMap.put("needDirectPrint", vr.getNeedDirectPrint());	//是否使用直接打印报表		
		paramMap.put("needLinkStyle", vr.getNeedLinkStyle());	 //是否需要开启单元格连接样式		
		paramMap.put("reportAlign", vr.getReportAlign());	//报表在其容器中的位置	reportAlign设置：left--居左，center--居中，right--居右		
		paramMap.put("isCollReport", vr.getIsCollReport());	 //是否需要开启集中打印设置	
		
		paramMap.put("collReportType", vr.getCollReportType()); 	//集中打印打开报表位置，p:片页打印，l：列表打印；新打开窗口		
		paramMap.put("needPage", vr.getNeedPage());	 //是否使用最外层分页按钮		
		paramMap.put("needRefresh", vr.getNeedRefresh());  //是否使用刷新按钮用户自定义刷新池数据		
		paramMap.put("excelFormat", vr.getExcelFormat());  //导出excel样式	
		paramMap.put("width", vr.getReportPageWidth());	//报表宽度		
		paramMap.put("height", vr.getReportPageHeight()); //报表高度		
		paramMap.put("viewReportListener", vr.getViewReportListener()); //报表监听事件		
		paramMap.put("appletJarName", vr.getAppletJarName());	//控件jar包名称，设置后控件jar将使用此名称		
		paramMap.put("extendButtons", vr.getExtendButtons());//自定义工具栏按钮		
		paramMap.put("needSubscribe", vr.getNeedSubscribe());	 //是否使用订阅按钮	
		
		paramMap.put("wordFormat", vr.getWordFormat());  //导出word样式		
		paramMap.put("params", vr.getParams().toString());//报表参数	
		paramMap.put("key", vr.getKey());  //唯一标示报表的key		
		paramMap.put("needDebug", vr.getNeedDebug());	//是否开启debug		
		paramMap.put("validOnShow", vr.getValidOnShow()); //在报表注册事件中调用栏位校验		
		paramMap.put("validOnSubmit", vr.getValidOnSubmit());	//在数据回写时，调用栏位校验	
		
		paramMap.put("pdfExportStyle", vr.getPdfExportStyle());//导出PDF样式	
		
		
		paramMap.put("excelPageStyle", vr.getExcelPageStyle());  //导出Excel分页样式				
		paramMap.put("useCache", vr.getUseCache()); //报表是否使用缓存		
		paramMap.put("needShowExportDialog", vr.getNeedShowExportDialog());	  //是否修改导出另存为文件对话框			
		paramMap.put("hiddenReportAfterShow", vr.getHiddenReportAfterShow()); //是否在报表显示后隐藏报表区域			
		paramMap.put("isNeedFormula", vr.getIsNeedFormula());  //是否需要先解公式		

		paramMap.put("dispRatio", vr.getDispRatio());  //缩放比例		
		paramMap.put("allowedFormatAdjust", vr.getAllowedFormatAdjust());//是否允许用户调整报表格式	
		paramMap.put("styleName", vr.getStyleName());	//皮肤名称		
		paramMap.put("needExportFlashGraph", vr.getNeedExportFlashGraph());//导出是否保留Flash图表	
		paramMap.put("needExportRat", vr.getNeedExportRat());	  //导出是否保留Rat图表	
		
		paramMap.put("debug", debug);//是否开启debug
		paramMap.put("customJsController", vr.getCustomJsController());	//自定义覆盖原有js的文件 	
		
		paramMap.put("useMobileStyle", vr.getUseMobileStyle());//是否使用手机报表

		paramMap.put("printedRaq", vr.getPrintedRaq());
		// Each call returns a new HashMap, so callers can add keys to it without affecting other
		// calls.
		return paramMap;
	}
	/**
	 * 获取模板所需信息
	 * @param sr
	 * @return
	 */
	public abstract TemplateInfo getTemplateParams(ShowReport sr) throws FendavikException;
	/**
	 * 生成文件
	 * @param sr
	 * @param filePath 文件路径，相对路径
	 * @return
	 */
	public boolean generator(ShowReport sr,String filePath) throws FendavikException{
		// The checked template and IO exceptions below are printed and swallowed. A FendavikException
		// from getTemplateParams and any runtime exception still propagate.
		try {
			// The subclass decides both the template and its data, and the map is changed in
			// place, so the TemplateInfo's own map also gains cacheVersion.
			TemplateInfo ti = getTemplateParams(sr);
			Map<String,Object> freeMakerParams = ti.getFtlParams();
			
			// A new millisecond stamp on every render gives each generated page a different
			// cacheVersion.
			freeMakerParams.put("cacheVersion",String.valueOf(System.currentTimeMillis()));
			
			// A new Configuration is built on every call, so no loaded template is kept between
			// calls.
			Configuration cfg=new Configuration();//模板加载配置
			cfg.setDefaultEncoding("UTF-8");//防止编码统一
			// Template names resolve under the application physical path plus
			// PATH_TEMPLATE_FLODER, e.g. "vr_CommonQuery.ftl" is read from
			// <appPhyPath>/mis2/vrsr/template/vr_CommonQuery.ftl.
			cfg.setDirectoryForTemplateLoading(new File(PathUtils.getAppPhyPath()+PATH_TEMPLATE_FLODER));
			Template t = cfg.getTemplate(ti.getTemplateName());//模板名
			
			// filePath is joined with no separator, so "/x/y.html" yields <appPhyPath>/x/y.html.
			File outPutFile = new File(PathUtils.getAppPhyPath()+filePath);
			File floder = outPutFile.getParentFile();
			// If the folders cannot be created, the FileOutputStream below throws
			// FileNotFoundException, which is caught and leads to false.
			if(!floder.exists()){
				floder.mkdirs();
			}
			// An existing file at this path is overwritten, and the output encoding matches the
			// template default encoding.
			OutputStreamWriter fos = new OutputStreamWriter(new FileOutputStream(outPutFile), "utf-8");//输出
			try {
				t.process(freeMakerParams, fos);
			} finally {
				// Closing in finally frees the file even when rendering throws, although a partly
				// written file can remain.
				fos.close();
			}
			// true is returned only after the whole template has been processed and the writer
			// closed.
			return true;
		} catch (TemplateNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedTemplateNameException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TemplateException e) {
			e.printStackTrace();
		}
		// Returns false when the file could not be generated.
		return false;
	}
	/**
	 * 判断报表是够是这类报表支持的功能点
	 * @param sr
	 * @return
	 */
	public abstract boolean isReportSupport(ShowReport sr) throws FendavikException;


	/**
	 * In ComplexShowPageGenerator this resolves fpath against the application real path and
	 * returns the file's modification time in milliseconds, or 0 if there is no such file.
	 */
	public abstract long getfilelastModifiedTime(String fpath) throws FendavikException;
}
