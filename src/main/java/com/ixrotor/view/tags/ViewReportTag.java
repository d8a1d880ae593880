/*
 * Renders a report view as a JSP tag. It looks up or caches a report definition, builds a
 * calculation context from request parameters, runs before-calculation listeners, applies a style,
 * and registers the computed report in the report cache. It then writes HTML containers, a hidden
 * export form and script that builds a client-side report object from a JSON settings block.
 * doStartTag drives the order: createReportCache must run first, because the HTML and script steps
 * read the fields it sets (entryName, cacheId, vrCacheId, isInput, hasValids, submitType). The
 * page-scope attribute Report_View_JS_Flag makes the shared script files appear only once per page
 * when several tags are used.
 */
package com.ixrotor.view.tags;

import com.fendavik.exception.FendavikException;
import com.fendavik.tools.util.GezDebugUtils;
import com.runqian.base4.util.Logger;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.usermodel.BuiltinDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.MacroMetaData;
import com.runqian.report4.usermodel.Param;
import com.runqian.report4.usermodel.ParamMetaData;
import com.runqian.report4.util.ReportUtils;
import com.runqian.report4.util.StyleConfig;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.eds.params.ParamUtils;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.showReport.utils.PerformanceTestUtil;
import com.ixrotor.showReport.utils.ShowReportUtils;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.view.ContextHelper;
import com.ixrotor.view.DefaultViewReportListener;
import com.ixrotor.view.ReportConfig;
import com.ixrotor.view.StyleHelper;
import com.ixrotor.view.ViewConfig;
import com.ixrotor.view.ViewReportUtils;
import com.ixrotor.view.cache.ViewReportCacheManager;
import com.ixrotor.view.listener.ViewReportListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报表显示标签
 */
public class ViewReportTag extends ViewBaseTag {
	private static final long serialVersionUID = 1L;
	/**
	 * Value getAutoBreakTime returns when autoBreak is "yes"; it reaches the client as
	 * rptObj.autoBreak.
	 */
	public static final long DEFAULT_AUTO_BREAK_TIME = 60;
	/**
	 * Value getAutoRefreshTime returns when autoRefresh is "yes"; it reaches the client as
	 * rptObj.autoRefresh.
	 */
	public static final long DEFAULT_AUTO_REFRESH_TIME = 30;

	/**
	 * JSON array text describing extra toolbar buttons; each element may carry comma-separated
	 * cssFiles and jsFiles that doStartTag includes.
	 */
	protected String extendButtons = null;
	/**
	 * Lazily parsed form of extendButtons; initAttribute resets it to null so each rendering
	 * parses the current attribute value again.
	 */
	protected JSONArray extendButtonArray = null;
	protected int criticalValue = -1;
	/**
	 * canBreak takes "yes"/"no" and is turned into a boolean by ViewReportUtils.toBooleanValue.
	 * autoBreak and autoRefresh also accept a plain number, which getAutoBreakTime and
	 * getAutoRefreshTime parse.
	 */
	protected String canBreak = "no";
	protected String autoBreak = "no";
	protected String autoRefresh = "no";
	protected String errorPage = null;
	/**
	 * Width and height default to 0; the String setters also fall back to 0 when the text cannot
	 * be parsed as a float.
	 */
	protected float width = 0;
	protected float height = 0;
	protected String needScroll = "no";
	protected float scrollWidth = -1;
	protected float scrollHeight = -1;
	/**
	 * entryName, cacheId and vrCacheId are filled by createReportCache and then written into the
	 * hidden export form and the client JSON, so they are only meaningful after that call.
	 */
	protected String entryName = null;
	protected String cacheId = null;
	protected String vrCacheId = null;
	/**
	 * isInput and isLine are taken from the report definition only for templates whose raq does
	 * not end in ".rat"; otherwise they keep their current values.
	 */
	protected boolean isInput = false;
	protected boolean isLine = false;
	/**
	 * Set by prepareTotalValid: true only when the definition carries a non-empty, parseable
	 * totalValid array.
	 */
	protected boolean hasValids = false;
	private String isDirectPreview="false";//flash直接预览
	private String directFlashPrint="false";//flash直接打印
	private String directBatchPrint="false";//flash直接批量打印
	private String flashPrintLable="";
	private String flashPrintPath="";//打印机名称
	private String isPopup="false";//打印提示框
	private String flashFuncBarLocation = "top";
	private String fontPrompt = "true";
	
	
	
	

	private String needPageMark = "yes";
	private String needExportRat = "no";//是否导出rat
	/**
	 * Left null here so that initAttribute can supply the defaults "yes" and "no" through
	 * getInitValue.
	 */
	protected String needSaveAsText = null;
	protected String needSaveAsRat = null;
	protected String needSaveAsCsv = "no";
	protected String needSaveRemote = "no";
	protected String isCollReport = "no";
	/**
	 * Selects the tree variant of a collapsible report: "0", "1" and "2" choose different
	 * stylesheets and scripts in appendStyleCode and appendScriptCode.
	 */
	protected String collReportType = "0";
	protected String needRefresh = "yes";
	protected String inputListener = "";
	protected String keyRepeat = "";
	protected String promptAfterSave = "yes";
	protected String needShowExportDialog = "yes";
	protected String pdfExportStyle = "yes";
	/**
	 * JSON text mapping keys to delete/insert/update/auto, built by createReportCache from the
	 * updateSubmitType custom property; appendInfoCode flattens its values into a comma list.
	 */
	protected String submitType = "";
	protected String promptBeforeUnload = "no";
	protected String inputExceptionPage = "";
	protected String styleName = "";
	
	/**
	 * Only sent to the client when non-empty; initAttribute passes it through getInitValue with a
	 * null default.
	 */
	protected String printedRaq = null;
	
	protected String version = "";
	
	protected String needExportFlashGraph = "no";
	
	/**
	 * JSON object text whose "true" flags (treeReport, treeReportAsync, colCollapse, customGroup,
	 * colHidden) add custom CSS, scripts and event bindings; its optional "fold" key sets the fold
	 * field.
	 */
	protected String customJsController = "";
	
	/**
	 * Overwritten by initAttribute on each rendering, from customJsController's "fold" key or true
	 * when that key is missing.
	 */
	protected boolean fold = true;
	
	/**
	 * When "yes", toolbars are not rendered, needPage is forced to "no", and the client receives
	 * useMobileStyle plus the configured standardWidth.
	 */
	private String useMobileStyle;
	
	private String submitAsync = "true";
	
	protected String autoHideEditor = "yes";
	
	/**
	 * When true, appendScriptCode loads only jQuery, the format-adjust and the custom scripts
	 * instead of the full report script set.
	 */
	protected boolean dontLoadJS = false;
	
	
	
	

	public boolean isDontLoadJS() {
		return dontLoadJS;
	}
	/**
	 * The flag is read through isDontLoadJS in appendScriptCode and also sent to the client as
	 * rptObj.dontLoadJS.
	 */
	public void setDontLoadJS(boolean dontLoadJS) {
		this.dontLoadJS = dontLoadJS;
	}

	/**
	 * Local directory that receives copies of stylesheets fetched through the data reader; the
	 * path is built from the application physical path when the tag object is created.
	 */
	protected final String cssFileTempDir = PathUtils.getAppPhyPath()+File.separator+"mis2"+File.separator+"vrsr"+File.separator+"tempCss";
	
	@Override
	public String getInputExceptionPage() {
		return inputExceptionPage;
	}

	@Override
	public void setInputExceptionPage(String inputExceptionPage) {
		this.inputExceptionPage = inputExceptionPage;
	}

	@Override
	public String getPromptAfterSave() {
		return promptAfterSave;
	}

	@Override
	public void setPromptAfterSave(String promptAfterSave) {
		this.promptAfterSave = promptAfterSave;
	}
	
	public String getKeyRepeat() {
		return keyRepeat;
	}

	public void setKeyRepeat(String keyRepeat) {
		this.keyRepeat = keyRepeat;
	}
	
	@Override
	public String getInputListener() {
		return inputListener;
	}

	@Override
	public void setInputListener(String inputListener) {
		this.inputListener = inputListener;
	}

	public String getNeedRefresh() {
		return needRefresh;
	}

	public void setNeedRefresh(String needRefresh) {
		this.needRefresh = needRefresh;
	}

	/**
	 * Builds the tag's whole output in one buffer and prints it once. The steps run in a fixed
	 * order: initialize attributes, open the container, create the report cache, then add styles,
	 * HTML and the closing div, then scripts and the extension button files. Performance marks are
	 * logged between the stages. Any exception throws away the partial buffer and replaces it with
	 * the error script from createErrorScript, so the page never receives half-built markup.
	 */
	public int doStartTag() throws JspTagException {
		initAttribute();
		StringBuffer buf = new StringBuffer();
		try{
			
			//报表展示性能测试
			String pfID = (String)pageContext.getSession().getAttribute(beanName+"_pfID");
			PerformanceTestUtil pft = PerformanceTestUtil.getInstance();
			pft.testStop(pfID);
			pft.testLog(pfID, "生成vr对象1");
			// The container id is derived from the tag name; the closing div is appended before
			// the script code, so the scripts sit after the container.
			buf.append("<div class=\"reportContentDivClass\" id=\"").append(name).append("_container\">\n");
			// Must run before the style, HTML and script steps because they read cacheId,
			// vrCacheId, entryName, isInput and hasValids, which this call sets.
			createReportCache();
			pft.testStop(pfID);
			pft.testLog(pfID, "生成vr对象2");
			appendStyleCode(buf);
			pft.testStop(pfID);
			pft.testLog(pfID, "生成vr对象3");
			appendHTMLCode(buf);
			pft.testStop(pfID);
			pft.testLog(pfID, "生成vr对象4");
			buf.append("</div>");
			appendScriptCode(buf);
			pft.testStop(pfID);
			pft.testLog(pfID, "生成vr对象5");
			// 扩展按钮js文件和css文件加载
			JSONArray ja = getExtendButtonArray();
			if(ja!=null){
				for (int i = 0; i < ja.length(); i++) {
					try {
						JSONObject json = ja.getJSONObject(i);
						if(json.has("cssFiles")){
							String cssFiles = json.getString("cssFiles");
							if(cssFiles!=null && !"".equals(cssFiles)){
								String [] files = cssFiles.split(",");
								for (int j = 0; j < files.length; j++) {
									includeCSSFile(buf, files[j]);
								}
							}
						}
						if(json.has("jsFiles")){
							
							String jsFiles = json.getString("jsFiles");
							if(jsFiles!=null && !"".equals(jsFiles)){
								String [] files = jsFiles.split(",");
								for (int j = 0; j < files.length; j++) {
									includeJSFile(buf, files[j]);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			pft.testStop(pfID);
			pft.testLog(pfID, "生成vr对象6");
		}catch (Exception e){
			// 外层再包了一次try catch以免vr标签初始化出错，导致报表页面不能显示
			e.printStackTrace(System.err);
			// Replacing the buffer rather than appending drops everything built so far, including
			// the container div.
			buf = new StringBuffer(createErrorScript(e));
		}

		// 输出html
		try {
			// The buffer is printed whether it holds the report markup or the error script; a
			// write failure is only logged.
			JspWriter out = pageContext.getOut();
			out.print(buf);
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
		
		
		return 6;
	}

	/**
	 * Fills entryName, submitType, isInput, isLine, cacheId and vrCacheId. If anything after the
	 * entry lookup fails, it recomputes the report with an empty Context, so the report still
	 * shows without request parameters, listeners or style. Failures in getReportEntry or in the
	 * fallback itself propagate to doStartTag.
	 */
	protected void createReportCache() throws Exception {
		long time = 0;
		// Outside the try, so a missing bean or unknown source type is not handled by the
		// empty-context fallback.
		ReportEntry entry = getReportEntry();
		entryName = entry.getReportName();
		ReportCache cache = null;
		try {
			IReport define = entry.getReportDefine();
			
			// updateSubmitType holds JSON whose values are the three Chinese submit labels; they
			// are rewritten to delete, insert or update, and any other value becomes auto.
			// Example: {"ds1":"插入提交","ds2":"x"} becomes {"ds1":"insert","ds2":"auto"}. If parsing
			// fails, json stays null and submitType keeps its previous value.
			Map m = define.getCustomProperties();
			if(m!=null){
				Object o = m.get("updateSubmitType");
				if(o!=null && !"".equals(o.toString())){
					JSONObject json = null;
					try {
						json = new JSONObject(o.toString());
						Iterator iter = json.keys();
						while (iter.hasNext()) {
							String key = iter.next().toString();
							String str = json.getString(key.toString());
							if("删除提交".equals(str)){
								str = "delete";
							}else if("插入提交".equals(str)){
								str = "insert";
							}else if("更新提交".equals(str)){
								str = "update";
							}else{
								str = "auto";
							}
							json.put(key, str);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(json!=null)
						submitType = json.toString();
				}
			}
			
			
			if (raq == null || !raq.endsWith(".rat")) {
				isInput = define.getInput() != 0;
				isLine = define.getReportType() == 1;
			}
			// The context carries the session, request parameters, static params and macros, and
			// any parameter expressions already evaluated; it is what the listeners and the cache
			// computation see.
			Context ctx = buildContext(define.getStaticParamMetaData(), define.getStaticMacroMetaData());// Context对象
			
			//初始化ViewReportListener对象
			ViewReportListener listener = null;
			// The listener class is loaded by name and created with its no-argument constructor; a
			// bad class name ends in the empty-context fallback below.
			if (viewReportListener != null && !"".equals(viewReportListener))
				listener = (ViewReportListener)Class.forName(viewReportListener).newInstance();
			invokeBeforeCalcListeners(define,ctx,listener);
			//设置style
			if(cssFile!=null && !"".equals(cssFile)){//使用自定义的风格文件
				String filePath = resolveCssFilePath();
				
				// The style is registered under the bean name, or under "bean_" plus the current
				// milliseconds when no bean name is set, and the definition is pointed at that
				// name.
				String beanCssName = beanName;
				if(beanCssName==null){
					beanCssName = "bean_"+System.currentTimeMillis();
				}
			  	StyleConfig.get().setStyleFile(beanCssName, filePath);//设置风格
		    	define.setReportStyleName(beanCssName);
			}else if(styleName!=null && !"".equals(styleName)){
				// Looks up styleName in T_STYLEFILE under the styleManagerConfig model. Each row
				// whose file exists below WEB-INF registers the style, so with several matching
				// rows the last one read is the one left in place. Query errors are ignored, and
				// the connection is closed in finally.
				boolean isExist = false;
				if(!isExist){
					DBAccess dba = new DBAccess();
					try{
						String sql = "select style_value from T_STYLEFILE t "
								+"where t.style_model=? and t.STYLE_NAME=?";
						List params = new ArrayList();
						params.add("styleManagerConfig");
						params.add(styleName);
						ResultSet rs = dba.executeQuery(sql,params);
						while(rs.next()){
							String stylePath = rs.getString(1);
							// Backslashes are normalized so the stored path works with the
							// "/WEB-INF/" prefix on any platform.
							stylePath = stylePath.replace("\\", "/");
							File f = new File(PathUtils.getAppPhyPath()+"/WEB-INF/"+stylePath);
							if(f.exists()){
								StyleConfig.get().setStyleFile(styleName, stylePath);
								StyleHelper.addStyle(styleName, stylePath);
								define.setReportStyleName(styleName);
							}
						}
						rs.close();
					}catch(Exception e){
						
					}finally{
						dba.close();
					}
				}
			}
			// time is 0 in both this call and the fallback call.
			cache = entry.getReportCache(ctx, time);
			// A view-report cache id is only created when ShowReport enables it; otherwise
			// vrCacheId is null, which the hidden form writes as the text "null".
			if(new ShowReport().isUseVRCache()){
				vrCacheId = ViewReportCacheManager.cacheViewReport(ctx);
			}else{
				vrCacheId = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Context ctx = new Context();
			cache = entry.getReportCache(ctx, time);
			if(new ShowReport().isUseVRCache()){
				vrCacheId = ViewReportCacheManager.cacheViewReport(ctx);
			}else{
				vrCacheId = null;
			}
		}
		cacheId = cache.getId();
	}
	
	/**
	 * 获取css文件的本地路径，文件库内的文件会先复制到临时目录
	 */
	private String resolveCssFilePath() throws FendavikException{
		// rtnStr keeps the path as given for the local existence check, while the cssFile field
		// itself is rewritten with forward slashes, which also changes the value later sent to the
		// client.
		String rtnStr = cssFile;
		cssFile=cssFile.replace("\\", "/");//内容文件库内路径全用/
		String fileName = "";
		// Example: "styles/blue/my.css" gives fileName "my.css"; a path without "/" is used whole.
		// The temp copy is named by this file name alone, so equal names from different folders
		// share one copy.
		if(cssFile.lastIndexOf("/")!=-1){//是否以/分割，需要过滤掉文件名称
			fileName = cssFile.substring(cssFile.lastIndexOf("/")+1);
		}else{
			fileName = cssFile;
		}			

		InputStream is =null;
		FileOutputStream fos = null;
		try{
			// A path that already exists on the local disk is returned unchanged, with no copy.
			File file = new File(rtnStr);
    		if(!file.exists()){//不存在
    			
    			// The data reader is tried with three paths in turn: as given, prefixed by the
    			// application physical path, and with that path removed. If all three fail, the
    			// method returns the last path it tried, not the original.
    			IDataReader idr = IOManagerUtils.getReader();
    			is = idr.getInputStream(rtnStr);
    			
    			//若取不到相对路径，尝试取绝对路径
    			if(is==null){
    				rtnStr = PathUtils.getAppPhyPath()+"/"+cssFile;
    				is = idr.getInputStream(rtnStr);
    			}
    			//若取不到绝对路径，尝试去除应用根路径，作为相对路径去取
    			if(is==null){
    				rtnStr = cssFile.replace(PathUtils.getAppPhyPath(),"");
    				is = idr.getInputStream(rtnStr);
    			}
    			if(is!=null){//成功获取读入流
    				// Only a successfully opened stream leads to a local copy under
    				// cssFileTempDir, creating the directory when needed.
    				String filePath = cssFileTempDir+File.separator+fileName; //拼出文件的物理路径
					File dir= new File(cssFileTempDir);//创建文件夹
					if(!dir.exists())
						dir.mkdirs();
					File f = new File(filePath);
					Date dateDB = idr.getFileLastModifyTime(rtnStr);
					// The copy is rewritten only when its modification time differs from the
					// repository's; equal times reuse the file and the stream is just closed.
					if(f.exists()){//已经在关联目录下，检测时间戳
						if(f.lastModified()!=dateDB.getTime()){//时间戳不一样,需要更新
							fos = writeStreamToFile(is,f,dateDB);
							
						}
					}else{//不在关联目录下,将文件数据输出至临时目录,本地文件的时间戳将与文件库内同步
						// New copies get the repository timestamp from writeStreamToFile, so the
						// next request with an unchanged source skips the write.
						f.createNewFile();  
						fos = writeStreamToFile(is,f,dateDB);
					}
					// On success the caller receives the local temp path, which is what
					// StyleConfig then registers.
					rtnStr = filePath;//成功时，rtnStr = 文件的本地路径
    			}
	    	}
		}catch(Exception e){
			// Any failure is reported as a FendavikException. In createReportCache this lands in the
			// fallback catch.
			throw new FendavikException("viewReport",
					GEZLoggerManager.LOGLEVEL_ERROR,
					"--创建CSS文件的过程中出错", e,
					"{\"id\": 8}");
		}finally {
			// Closes both streams. The output stream is left open by writeStreamToFile and is
			// closed only here; a close failure is also turned into a FendavikException.
			try {
				if(is!=null)
					is.close();
				if(fos!=null)
					fos.close();
			} catch (IOException e) {
				throw new FendavikException("viewReport",
						GEZLoggerManager.LOGLEVEL_ERROR, "--创建CSS文件的过程中出错",
						e, "{\"id\": 8}");
			}
			
		}
		return rtnStr;
	}
	/**
	 * 将流写入到本地文件，返回写入用的输出流
	 */
	private FileOutputStream writeStreamToFile(InputStream is, File f, Date dateDB)
			throws FileNotFoundException, IOException {
		// Copies the stream in 1024-byte chunks and stamps the file with the repository time. On a
		// read or write error it closes its own stream and rethrows; on success it returns the
		// still-open stream, and the caller must close it.
		FileOutputStream fos = new FileOutputStream(f);
		byte [] b = new byte[1024];
		try {
			for(int read = is.read(b);read!=-1;read = is.read(b)){
				fos.write(b,0,read);
			}
		} catch (IOException e) {
			fos.close();
			throw e;
		}
		f.setLastModified(dateDB.getTime());//修改文件时间戳为文件库内的时间戳
		return fos;
	}

	/**
	 * Builds one map for both listeners: each request parameter name with its first value
	 * (getParameter), followed by session, request and response. Because those three are put last,
	 * they replace any request parameter with the same name. The default listener always runs
	 * first, then the configured one if present, and each gets both BeforeClac and BeforeCalc
	 * calls.
	 */
	private void invokeBeforeCalcListeners(IReport define,Context ctx,ViewReportListener listener) {
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		Enumeration e = req.getParameterNames();
		while(e.hasMoreElements()) {
			String key = (String)e.nextElement();
			paramsMap.put(key, req.getParameter(key));
		}
		paramsMap.put("session", req.getSession());
		paramsMap.put("request", req);
		paramsMap.put("response", pageContext.getResponse());
		
		//-- 初始化 ViewReportLinstener --//
		ViewReportListener defaultViewReportListener = new DefaultViewReportListener();
		defaultViewReportListener.BeforeClac(define, ctx, paramsMap);
		defaultViewReportListener.BeforeCalc(define, ctx, paramsMap);
		
		if (listener != null) {
			listener.BeforeClac(define, ctx, paramsMap);
			listener.BeforeCalc(define, ctx, paramsMap);
		}
	}
	
	/**
	 * Returns the cached definition entry for srcType "file" or "defineBean"; any other srcType
	 * returns null, and createReportCache then fails on its first use of the entry.
	 */
	private ReportEntry getReportEntry() throws Exception {
		ReportEntry entry = null;
		CacheManager cm = CacheManager.getInstance();
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		// For "file", the definition is read from the reportFileHome folder under the web root,
		// passed through prepareTotalValid, and cached under the key from
		// ShowReportUtils.getBeanName, a local that hides the beanName field.
		if ("file".equals(srcType)) {
			//-- 创建模板 --//
			IReport report = prepareTotalValid(ReportUtils.read(PathUtils.getGezRealPath(pageContext.getServletContext(),"/") 
				+ "/"+ReportConfig.getConfigValue("reportFileHome")+ "/" + fileName));
			//-- 生成缓存key --//
			String beanName = ShowReportUtils.getBeanName();
			//-- 根据key缓存模板设对象 --//
			entry = cm.cacheReportDefine(beanName, report);
		} else if ("defineBean".equals(srcType)) {
			// For "defineBean", a cached entry under the bean name is reused; otherwise the
			// definition is taken from the request attribute, removed so it is not picked up
			// again, prepared and cached. If both are missing, an exception is thrown.
			entry = cm.getRemoteReportEntry(this.beanName);
			if (entry == null) {
				IReport report = (IReport) req.getAttribute(this.beanName);
				req.removeAttribute(this.beanName);
				if (report != null){
					entry = cm.cacheReportDefine(
						this.beanName, prepareTotalValid(report));
				} else {
					throw new Exception("bean not found!");
				}
			}
		}
		return entry;
	}

	/**
	 * 保存缓存
	 */
	private ReportEntry findReportEntry(CacheManager cm, HttpServletRequest req, String srcType) throws Exception {
		// Resolves a definition entry keyed by the session ShowReport and the tag settings. The
		// common query JSON and parameters, listener, paging flag and size go into the
		// definition's custom properties. When getKeyInCache returns "", the definition is loaded
		// and cached under the report id (or raq) plus "_" and the current milliseconds to keep
		// the name distinct. Otherwise the cached entry for the key is returned. A missing
		// ShowReport in the session makes the first sr call throw.
		ReportEntry entry = null;
		HttpSession session = req.getSession();
		ShowReport sr = (ShowReport)session.getAttribute(beanName);
		Map customMap = new HashMap();
		customMap.put("commonQueryJson", sr.getReport().getQryJsonStr());
		customMap.put("commonQueryParams", sr.getQueryForm().getCommonQueryParams());
		customMap.put("viewReportListener", viewReportListener);		
		customMap.put("needPage", needPage);				
		customMap.put("width", width);
		customMap.put("height", height);
		String raqName = !"".equals(sr.getReportId())? sr.getReportId():this.raq;

		IReport report = null;
		String key = getKeyInCache(cm, req, customMap, raqName);//获取缓存的模板对象key

		if ("".equals(key)) {						
			if ("file".equals(srcType)) {
				report = prepareTotalValid(ReportUtils.read(
					PathUtils.getGezRealPath(pageContext.getServletContext(),"/") 
					+ "/"+ReportConfig.getConfigValue("reportFileHome") 
					+ "/" + fileName));
			} else if ("defineBean".equals(srcType)) {
				report = prepareTotalValid((IReport) req.getAttribute(beanName));
			}
			if (report == null) {
				throw new Exception("bean not found!");
			}
			//-- 自定义属性，保存了通用查询的json，通用查询的参数 --//
			if (report.getCustomProperties() == null) {
				report.setCustomProperties(customMap);
			} else {
				report.getCustomProperties().putAll(customMap);
			}
			//-- 缓存模板对象 如果key为空的话 --//
			raqName = raqName + "_"+System.currentTimeMillis();
			entry = cm.cacheReportDefine(raqName, report);
		} else {
			entry = cm.getRemoteReportEntry(key);
		}
		return entry;
	}

	//-- 全局校验，在报表定义中设置 --//
	public IReport prepareTotalValid(IReport ir){
		// Reset first so a definition without totalValid reports false even if an earlier call set
		// it.
		hasValids = false;
		Map tempMap = ir.getCustomProperties();
		if(tempMap!=null && tempMap.containsKey("totalValid")){
			Object totalValid = tempMap.get("totalValid");
			if(totalValid!=null && !"".equals(totalValid)){
				try{
					JSONArray valids = new JSONArray(totalValid.toString());
					// An empty array or unparseable text returns the definition untouched, with
					// hasValids still false.
					if(valids.length()==0)
						return ir;
				}catch(JSONException e){
					System.out.println("全局校验解析异常:"+totalValid);
					return ir;
				}
				// Rows and columns are 1-based. For merged cells only the cell in the area's begin
				// column is named, so each merged block gets one tip.
				for (int row=1; row<=ir.getRowCount(); row++) {  
					for (short col=1; col<=ir.getColCount(); col++) {  
						INormalCell inc = ir.getCell(row, col);
						if (inc != null) {
							if (!inc.isMerged() || (inc.isMerged() && inc.getMergedArea().getBeginCol() == col)) {
								String cellName = "";
								int c = col;
								char ch = 'A';
								// Converts the column number into letters using base 26 with no
								// zero digit: col 1 gives A, col 26 gives Z. For col 28, t=2 gives
								// B and c=(28-2)/26=1; then t=1 gives A, so the name is AB. For
								// col 52, t=0 is treated as 26 (Z) and c=1 gives A, so the name is
								// AZ.
								do {
									int t = c % 26;
									if(t==0)
										t = 26;
									ch = (char) ('A' + t - 1);
									cellName = ch + cellName;
		                            c = (c - t) / 26;
		                        } while (c > 0);
								cellName = cellName+row;
								String temp = inc.getTip();
								// The cell name is put in front of any existing tip, for example
								// "B3:Amount", or used alone as "B3", so validation messages can
								// name the cell.
								if(temp!=null && !"".equals(temp)){
									inc.setTip(cellName+":"+temp);
								}else{
									inc.setTip(cellName);
								}
							}
						}
					}
				}			
				hasValids = true;
			}
		}
		return ir;
	}
	
	//-- 构建执行上下文 --//
	private Context buildContext(ParamMetaData pmd, MacroMetaData mmd)
			throws Exception {
		// A context passed in through the request attribute named by contextName is cloned and the
		// attribute is removed; if there is none, or the clone yields null, a fresh Context is
		// used.
		Context ctx = null;
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		if (contextName != null) {
			Context tmpctx = (Context) req.getAttribute(contextName);
			ctx = ContextHelper.clone(tmpctx, false);
			req.removeAttribute(contextName);
		} 
		if (ctx == null) {
			ctx = new Context();
		}

		ctx.setHttpSession(pageContext.getSession());//上下文关联会话
		//-- 获取所有传过来的参数 --//
		Map map = getParameterMap();
		//-- 将参数和宏保存到上下文 --//
		ContextHelper.putStaticParams(ctx, pmd, map);
		ContextHelper.putStaticMacros(ctx, mmd, map);
		
		//解析参数控件的表达式，如："date:=" +dateAdd(date(now()),-2)
		try{
			// Any Throwable from expression evaluation is ignored, so the context keeps the raw
			// parameter text.
			calculateParamExpressions(ctx);
		}catch(Throwable e){
		}
		return ctx;
	}
	
	//--- 处理参数值由表达式控制的参数的表达式计算，如："date:=" +dateAdd(date(now()),-2)
	private void calculateParamExpressions(Context ctx) throws Throwable{
		//-- 全局上下文 --//
		//-- 构造一个新的Context，并且设置httpSession，以便于计算时获取sesion信息 --//
		Context globalCtx = new Context();
		// Expressions are evaluated in a separate global context that has the session attached and
		// is initialized by ParamUtils.initContext, not in the report's own context.
		globalCtx.setHttpSession(pageContext.getSession());
		globalCtx = ParamUtils.initContext(0, globalCtx);
		//-- 获取局部上下文中的所有参数信息 --//
		Map paramMap =  ctx.getParamMap(true);
		for(Object key:paramMap.keySet()){
			try {
				Object exp = paramMap.get(key);
				// Only String parameter values are examined; other types are left as they are.
				if(exp==null || !(exp instanceof String))
					continue;
				//-- 解析参数中的特殊字符 --//
				List list = ParamUtils.getAllParams((String)exp);
				String _exp = (String)list.get(0);
				//-- 解析的结果未发生改变 --//
				if(_exp==null ||"".equals(_exp) || ((String)_exp).indexOf("@")==-1 && !"=".equals(((String)_exp).substring(0,1)))
					continue;
				//-- 解析的结果以"="开头，需要做一些处理 --//
				if("=".equals(((String)_exp).substring(0,1)))
					_exp = _exp.substring(1);
				//-- 构造表达式，并且以全局上下文为数据来源 --//
				Expression expCalc = new Expression(globalCtx, _exp);
				//-- 对表达式进行计算，得到计算结果 --//
				Object value = expCalc.calculate(globalCtx, false);
				//-- 将key以及计算结果保存到局部上下文 --//
				ctx.setParamValue((String)key, value);
				
			} catch (Exception e) {
				// A failure affects only that parameter; the loop goes on with the rest.
				e.printStackTrace();
			}
		}
	}
	/**
	 * Adds the four base stylesheets, then the tree stylesheet for collapsible types "0" and "2"
	 * (type "1" adds none), then the customJsController stylesheets.
	 */
	protected void appendStyleCode(StringBuffer buf) {
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		
		includeCSSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/style/s1/style.css"));
		includeCSSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/vrsr/style/layout_vr.css"));
		includeCSSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/gezComponents/jquery/jqueryui/jqueryuicss/jqueryui.css"));
		includeCSSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/gezComponents/popupDiv/css/jquery.popup.css"));

		if (isCollReport.equals("yes")) {
			if (collReportType.equals("0")) {
				includeCSSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/vrsr/style/tabletree4j.css"));
			} else if (collReportType.equals("2")) {
				includeCSSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/vrsr/style/treereports.css"));
			}
		}
		
		appendCustomCssFiles(buf, request);
	}
	
	/*
	 * 添加定制css
	 */
	private void appendCustomCssFiles(StringBuffer buf, HttpServletRequest request) {
		// parseJsonObject never returns null, so the has() checks work even when
		// customJsController is empty or invalid.
		JSONObject customJsJsonObj = parseJsonObject(customJsController);

		try {
			// A flag counts only when its value is exactly the string "true".
			if (customJsJsonObj.has("treeReport") && !"".equals(customJsJsonObj.getString("treeReport")) && "true".equals(customJsJsonObj.getString("treeReport"))) {
				includeCSSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/vrsr/customer/style/treeReport/report_tree.css"));
			}
			if (customJsJsonObj.has("treeReportAsync") && !"".equals(customJsJsonObj.getString("treeReportAsync")) && "true".equals(customJsJsonObj.getString("treeReportAsync"))) {
				includeCSSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/vrsr/customer/style/treeReport/report_tree_async.css"));
			}
			if (customJsJsonObj.has("colCollapse") && !"".equals(customJsJsonObj.getString("colCollapse")) && "true".equals(customJsJsonObj.getString("colCollapse"))) {
				includeCSSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/vrsr/customer/style/colCollapse.css"));
			}
			if (customJsJsonObj.has("customGroup") && !"".equals(customJsJsonObj.getString("customGroup")) && "true".equals(customJsJsonObj.getString("customGroup"))) {
				includeCSSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/vrsr/customer/style/customGroup.css"));
			}
			// colHidden adds a script tag here, not a stylesheet.
			if (customJsJsonObj.has("colHidden") && !"".equals(customJsJsonObj.getString("colHidden")) && "true".equals(customJsJsonObj.getString("colHidden"))) {
				String url = PathUtils.getRelativeUrl(request, "/mis2/vrsr/customer/colHidden.js");
				buf.append("<script type=\"text/javascript\" src=\"").append(url).append("\" charset=\"UTF-8\"></script>\n");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	protected void appendHTMLCode(StringBuffer buf) {
		// Toolbar placeholders are skipped in mobile style; toolbarLocation "top" or "bottom"
		// selects where the placeholder goes, and any other value renders none.
		if(!"yes".equals(this.useMobileStyle)){
			if ("top".equals(toolbarLocation))
				buf.append("<div class=\"toolbarClass toolbarTopClass\" id=\"")
					.append(name).append("_toolbarDivTop\" report=\"")
					.append(name).append("\"></div>\n");
		}
		// When hiddenReportAfterShow is true, the report div starts hidden; reportAlign is escaped
		// because it goes inside a quoted attribute.
		if(ViewReportUtils.toBooleanValue(hiddenReportAfterShow)){
			buf.append("<div class=\"reportDivClass\" id=\"")
			.append(name).append("_reportDiv\" align=\""+escapeHtmlAttr(reportAlign)+"\" style=\"display:none;\"></div>\n");
		}else{
			buf.append("<div class=\"reportDivClass\" id=\"")
			.append(name).append("_reportDiv\" align=\""+escapeHtmlAttr(reportAlign)+"\"></div>\n");
		}
		if(!"yes".equals(this.useMobileStyle)){
			if ("bottom".equals(toolbarLocation))
				buf.append("<div class=\"toolbarClass toolbarBottomClass\" id=\"")
					.append(name).append("_toolbarDivBottom\" report=\"")
					.append(name).append("\"></div>\n");
		}
		// The hidden wrapper keeps the export form and its target frame out of the visible layout.
		buf.append("<div style=\"display:none;\">\n");
		appendHiddenHTMLCode(buf);
		buf.append("</div>\n");
		
		// The extra tip, button and grid divs exist only for collapsible reports of type "0".
		if (isCollReport.equals("yes") && collReportType.equals("0")) {
			buf.append("<div style=\"font-size:25px;color:#993333;font-weight:bold\"></div>\n")
			   .append("<div id=\"tips\" class=\"title\"></div>\n")
			   .append("<div id=\"gridTreeBtn\" class=\"btnDiv\"></div>\n")
			   .append("<div id=\"gridTreeDiv\"></div>\n");
		}
		// Print frame named after the tag, positioned absolutely with zero height so it takes no
		// space on the page.
		buf.append("<iframe name=\"").append(name)
			.append("_printIFrame\"  id=\"").append(name)
			.append("_printIFrame\" src=\"\" style=\"width:30px;height:0px;border:solid 0px; position:absolute;\"></iframe>\n");
	}

	/**
	 * Escapes the five characters that can end or break a quoted HTML attribute. Example: a"b
	 * becomes a&quot;b. A null argument becomes the text "null".
	 */
	private static String escapeHtmlAttr(String s) {
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	protected void appendHiddenHTMLCode(StringBuffer buf) {
		// The export form posts into the hidden frame named name_saveAs_frame, so the export
		// response does not replace the current page. The report name and save name are
		// Base64-encoded, and a null save name becomes an empty value.
		buf.append("<form id=\"").append(name)
				.append("_saveAs_form\" action=\"")
				.append(getExportServletPath()).append("\" target=\"")
				.append(name).append("_saveAs_frame\" report=\"")
				.append(name).append("\">");
		buf.append("<input type=\"hidden\" name=\"action\" value=\"")
				.append(6).append("\" />");
		buf.append("<input type=\"hidden\" name=\"format\" value=\"\" />");
		buf.append("<input type=\"hidden\" name=\"object\" value=\"complex\" />");
		buf.append("<input type=\"hidden\" name=\"isNeedFormula\" value=\"").append(this.isNeedFormula).append("\" />");
		buf.append("<input type=\"hidden\" name=\"dispRatio\" value=\"").append(this.dispRatio).append("\" />");
		buf.append("<input type=\"hidden\" name=\"excelPageStyle\" value=\"").append(this.excelPageStyle).append("\" />");
		buf.append("<input type=\"hidden\" name=\"excelFormat\" value=\"").append(excelFormat).append("\" />");
		buf.append("<input type=\"hidden\" name=\"wordFormat\" value=\"").append(wordFormat).append("\" />");
		buf.append("<input type=\"hidden\" name=\"reportName\" value=\"").append(Base64Util.Base64Encode(entryName)).append("\" />");
		buf.append("<input type=\"hidden\" name=\"cacheId\" value=\"").append(cacheId).append("\" />");
		buf.append("<input type=\"hidden\" name=\"vrCacheId\" value=\"").append(vrCacheId).append("\" />");
		buf.append("<input type=\"hidden\" name=\"saveAsName\" value=\"").append(saveName==null?"":Base64Util.Base64Encode(saveName)).append("\" />");
		buf.append("<input type=\"hidden\" name=\"viewReportListener\" value=\"").append(viewReportListener).append("\" />");
		buf.append("<input type=\"hidden\" name=\"needExportRat\" value=\"").append(needExportRat).append("\" />");
		buf.append("<input type=\"hidden\" name=\"needExportFlashGraph\" value=\"").append(needExportFlashGraph).append("\" />");
		buf.append("</form>\n");
		buf.append("<iframe name=\"").append(name).append("_saveAs_frame\" id=\"")
				.append(name).append("_saveAs_frame\" src=\"\"></iframe>\n");
	}

	/**
	 * Loads the script files, defines URL prefix globals, then inside a document-ready callback
	 * assigns the rptObj_<name> settings object, initializes it, and binds custom handlers.
	 * Collapsible reports get extra globals and tree scripts afterwards. The ready callback uses
	 * $, so jQuery must come from this tag or from the page when hasJQuery is set.
	 */
	protected void appendScriptCode(StringBuffer buf) throws Exception {
		if (isDontLoadJS()) {
			appendJSFileCodeWithDontLoadJS(buf);
			
		}else {
			appendJSFileCode(buf);
		}
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		buf.append("<script type=\"text/javascript\">\n");
		
		String relativeJspUrlPrefix=PathUtils.getRelativeJspUrl(req, "/");
		String relativeUrlPrefix=PathUtils.getRelativeUrl(req, "");
		String absoluteUrlPrefix = PathUtils.getAbsoluteUrl(req, "/");
		String absoluteJspUrlPrefix = PathUtils.getAbsoluteJspUrl(req, "");
		buf.append("var relativeJspUrlPrefix=\"").append(relativeJspUrlPrefix).append("\";");
		buf.append("var relativeUrlPrefix=\"").append(relativeUrlPrefix).append("\";");
		buf.append("var absoluteUrlPrefix=\"").append(absoluteUrlPrefix).append("\";");
		buf.append("var absoluteJspUrlPrefix=\"").append(absoluteJspUrlPrefix).append("\";");
		
		// The page gets two globals per tag, rptObj_<name> and rptObj_<name>_view, so tag names
		// must be unique on a page.
		String objName = "rptObj_" + name;
		buf.append(" var ").append(objName).append(";\n");
		buf.append(" var ").append(objName).append("_view;\n");
		buf.append(" $(document).ready(function(){");
		appendInfoCode(buf, objName);
		appendInitCode(buf, objName);
		
		//向引用报表页面的事件绑定处理函数
		if (parseJsonObject(customJsController).length() > 0) {
			appendCustomJsBindCode(buf, objName);
		}
		
		buf.append("})").append(";\n");
		buf.append("</script>\n");
		if (isCollReport.equals("yes")) {
			buf.append("<script type=\"text/javascript\">\n");
			// Values are quoted with JSONObject.quote so they form valid string literals; a null
			// params becomes "".
			buf.append("var rptObj = ").append(objName).append(";\n")
				.append("var contextPath = ").append(JSONObject.quote(String.valueOf(contextPath))).append(";\n")
				.append("var rptName = ").append(JSONObject.quote(String.valueOf(name))).append(";\n")
				.append("var params = ").append(JSONObject.quote(params==null?"":String.valueOf(params))).append(";\n");
			buf.append("</script>\n");
			// Type "0" reads the template named by the request attribute "raq" and requires a
			// treeroot parameter; without it a RuntimeException ends in doStartTag's error script.
			if (collReportType.equals("0")) {
				IReport report = ReportUtils.read(PathUtils.getGezRealPath(req, 
						ReportConfig.getConfigValue("reportFileHome")+separator+(String)req.getAttribute("raq")));
				ParamMetaData pmd = report.getParamMetaData();
				Param param = null;
				if (pmd == null || (param = pmd.getParam("treeroot")) == null) {
					throw new RuntimeException("报表没有设置参数treeroot");
				}
				BuiltinDataSetConfig bdsc = (BuiltinDataSetConfig)report.getDataSetMetaData().getDataSetConfig(0);
				buf.append("<script type=\"text/javascript\">\n");
				// Column names of the first data set become a literal array; for example id and
				// name give new Array("id","name"), and the last comma is deleted before the
				// closing parenthesis.
				buf.append("var headerDataList = new Array(");
				for (String colName : bdsc.getColNames()) {
					buf.append(JSONObject.quote(String.valueOf(colName))).append(",");
				}
				buf.deleteCharAt(buf.lastIndexOf(",")).append(");\n");;
				buf.append("var treeroot = ").append(JSONObject.quote(String.valueOf(param.getDescription()))).append(";\n");
				buf.append("</script>\n");
				includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/vrsr/js/TableTree4J.js"));
			} else if (collReportType.equals("1")) {
				includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/vrsr/js/TableTree.js"));
			} else if (collReportType.equals("2")) {
				includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/vrsr/js/report_tree.js"));
			}
			includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/vrsr/js/showTableTree.js"));
			buf.append("<script type=\"text/javascript\">\n");
			// Binds the getPage event to a function named init plus the type, for example init2
			// for type "2", which must be defined by the tree scripts included above.
			buf.append(objName).append(".bind(\"getPage\", init").append(collReportType).append(", window);\n");
			buf.append("</script>\n");
		}
	}
	
	private void appendCustomJsBindCode(StringBuffer buf, String objName) {
     	// Each enabled flag binds a customerJsInit handler with the view object as its context;
     	// the handler functions come from the scripts added by appendCustomJsFiles.
     	JSONObject customJsJsonObj = parseJsonObject(customJsController);
		try {
			if (customJsJsonObj.has("treeReport") && !"".equals(customJsJsonObj.getString("treeReport")) && "true".equals(customJsJsonObj.getString("treeReport"))) {
				buf.append(objName).append(".bind(\"customerJsInit\",initReportTree,").append(objName).append("_view);\n");
				if(customJsJsonObj.has("fold")){
					// Only the treeReport branch reads fold here, and it runs after appendInfoCode
					// has already written fold into the client object.
					fold = customJsJsonObj.getBoolean("fold");
				}
			}
			if (customJsJsonObj.has("treeReportAsync") && !"".equals(customJsJsonObj.getString("treeReportAsync")) && "true".equals(customJsJsonObj.getString("treeReportAsync"))) {
				buf.append(objName).append(".bind(\"customerJsInit\", initAsyncReportTree,").append(objName).append("_view);\n");
			}
			if (customJsJsonObj.has("colCollapse") && !"".equals(customJsJsonObj.getString("colCollapse")) && "true".equals(customJsJsonObj.getString("colCollapse"))) {
				buf.append(objName).append(".bind(\"customerJsInit\", initColCollapse,").append(objName).append("_view);\n");
			}
			if (customJsJsonObj.has("customGroup") && !"".equals(customJsJsonObj.getString("customGroup")) && "true".equals(customJsJsonObj.getString("customGroup"))) {
				buf.append(objName).append(".bind(\"customerJsInit\", initCustomerGroup,").append(objName).append("_view);\n");
			}
			if (customJsJsonObj.has("colHidden") && !"".equals(customJsJsonObj.getString("colHidden")) && "true".equals(customJsJsonObj.getString("colHidden"))) {
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void appendJSFileCode(StringBuffer buf) {
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		// The page-scope flag limits the full script set to the first tag on a page; later tags
		// skip straight to the inline script. The order matters: jQuery first, then the shared
		// libraries, then the vr_ scripts that build on them.
		if (pageContext.getAttribute("Report_View_JS_Flag") == null) {
			// hasJQuery defaults to false, so jQuery is included unless the page says it already
			// loads it.
			if (!ViewReportUtils.toBooleanValue(hasJQuery, false)) {
				includeJSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/gezComponents/jquery/jquery.js"));
			}
			includeJSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/gezComponents/loadingTips/js/loadingtip.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/Charts/FusionCharts.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/Charts/lib.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/gezComponents/jsUtils/Base64.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/gezComponents/jquery/jqueryui/jqueryuijs/jqueryui.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/gezComponents/popupDiv/showDialog.js"));			
			includeJSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/gezComponents/jsUtils/PathUtils.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/gezFlashPrint/js/raqFlashPrint.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/vrsr/js/vr_const.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/vrsr/js/vr_event.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/vrsr/js/vr_toolbar.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/vrsr/js/vr_reportctrl.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/vrsr/js/vr_reportview.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/vrsr/js/vr_linkForm.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/vrsr/js/resizeTable.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/gezComponents/jsUtils/IconFactory.js"));
			
			appendFormatAdjustJS(buf, request);
			
			appendCustomJsFiles(buf, request);
			
			pageContext.setAttribute("Report_View_JS_Flag", Boolean.TRUE);
		}
	}
	protected void appendJSFileCodeWithDontLoadJS(StringBuffer buf) {
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		// Uses the same page flag as appendJSFileCode, so after this runs later tags on the page
		// also skip the full script set.
		if (pageContext.getAttribute("Report_View_JS_Flag") == null) {
			if (!ViewReportUtils.toBooleanValue(hasJQuery, false)) {
				includeJSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/gezComponents/jquery/jquery.js"));
			}
			appendFormatAdjustJS(buf, request);
			
			appendCustomJsFiles(buf, request);
			
			pageContext.setAttribute("Report_View_JS_Flag", Boolean.TRUE);
		}
	}

	/*
	 * 添加定制js代码
	 */
	private void appendCustomJsFiles(StringBuffer buf, HttpServletRequest request) {
		// Each "true" flag adds its script files; customGroup adds two scripts, and colHidden is
		// written as a raw script tag.
		JSONObject customJsJsonObj = parseJsonObject(customJsController);

		try {
			if (customJsJsonObj.has("treeReport") && !"".equals(customJsJsonObj.getString("treeReport")) && "true".equals(customJsJsonObj.getString("treeReport"))) {
				String url = PathUtils.getRelativeUrl(request, "/mis2/vrsr/customer/report_tree.js");
				includeJSFile(buf, url);
			}
			if (customJsJsonObj.has("treeReportAsync") && !"".equals(customJsJsonObj.getString("treeReportAsync")) && "true".equals(customJsJsonObj.getString("treeReportAsync"))) {
				String url = PathUtils.getRelativeUrl(request, "/mis2/vrsr/customer/report_tree_async.js");
				includeJSFile(buf, url);
			}
			if (customJsJsonObj.has("colCollapse") && !"".equals(customJsJsonObj.getString("colCollapse")) && "true".equals(customJsJsonObj.getString("colCollapse"))) {
				String url = PathUtils.getRelativeUrl(request, "/mis2/vrsr/customer/col_collapse.js");
				includeJSFile(buf, url);
			}
			if (customJsJsonObj.has("customGroup") && !"".equals(customJsJsonObj.getString("customGroup")) && "true".equals(customJsJsonObj.getString("customGroup"))) {
				String url1 = PathUtils.getRelativeUrl(request, "/mis2/vrsr/customer/group.js");
				String url2 = PathUtils.getRelativeUrl(request, "/mis2/vrsr/customer/group_init_save.js");
				includeJSFile(buf, url1);
				includeJSFile(buf, url2);
			}
			if (customJsJsonObj.has("colHidden") && !"".equals(customJsJsonObj.getString("colHidden")) && "true".equals(customJsJsonObj.getString("colHidden"))) {
				String url = PathUtils.getRelativeUrl(request, "/mis2/vrsr/customer/colHidden.js");
				buf.append("<script type=\"text/javascript\" src=\"").append(url).append("\" charset=\"UTF-8\"></script>\n");				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * parse json
	 */
	private JSONObject parseJsonObject(String jsonStr) {
		// Always returns an object: null, empty or invalid text gives an empty JSONObject, so
		// callers never need a null check.
		JSONObject jsObj = new JSONObject();
		if (jsonStr != null && !"".equals(jsonStr)) {
			try {
				jsObj = new JSONObject(jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsObj;
	}

	private void appendFormatAdjustJS(StringBuffer buf,
			HttpServletRequest request) {
		if (getAllowedFormatAdjust() != null
				|| "".equals(getAllowedFormatAdjust())) {
			// allowedFormatAdjust is a pipe-separated list and the pipe is escaped because split
			// takes a regex. For example "colheadsort|colheaddrag" includes both the sortable and
			// draggable scripts; unknown tokens are ignored.
			String[] ads = getAllowedFormatAdjust().split("\\|");
			for (String str : ads) {
				if ("colheadsort".equals(str)) {
					includeJSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/vrsr/js/vr_sortable.js"));
				} else if ("colheaddrag".equals(str)) {
					includeJSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/vrsr/js/vr_dragable.js"));
				}
			}
		}
	}

	@Override
	protected void initAttribute() {
		// Runs at the start of each doStartTag. It fills the defaults after the base class and
		// clears extendButtonArray so the current extendButtons text is parsed again.
		super.initAttribute();
		needSaveAsText = getInitValue(needSaveAsText, "yes");
		needSaveAsRat = getInitValue(needSaveAsRat, "no");
		extendButtons = getInitValue(extendButtons, "");
		extendButtonArray = null;
		needExportRat = getInitValue(needExportRat,"no");
		printedRaq = getInitValue(printedRaq, null);
		
		// Mobile style disables paging before the settings are sent to the client.
		if("yes".equals(useMobileStyle)){
			needPage = "no";
		}
		// fold becomes customJsController's "fold" value, or true when the key is absent; on an
		// error it keeps its current value.
		JSONObject customJsJsonObj = parseJsonObject(customJsController);
		try {
			if(customJsJsonObj.has("fold")){
				fold = customJsJsonObj.getBoolean("fold");
			}else{
				fold = true;
			}
		} catch (Exception e) {}
	}

	protected void appendInfoCode(StringBuffer buf, String objName) {
		// Collects every display, export, input and print setting into one JSON object that
		// becomes rptObj_<name>. If any put throws, the remaining keys are skipped, but the
		// partial object is still written.
		JSONObject rptObj = new JSONObject();
		try {
			HttpServletRequest req = (HttpServletRequest) pageContext
					.getRequest();
			rptObj.put("raq", raq);
			rptObj.put("name", name);
			rptObj.put("useCache", useCache);
			rptObj.put("contextPath", contextPath);
			rptObj.put("servlet", getServletPath());
			rptObj.put("srcType", srcType);
			rptObj.put("reportName", entryName);
			rptObj.put("cacheId", cacheId);
			rptObj.put("vrCacheId", vrCacheId);
			rptObj.put("isInput", isInput);
			rptObj.put("isLine", isLine);
			rptObj.put("inputListener", inputListener);
			rptObj.put("hasValids", hasValids);
			rptObj.put("scale", getScaleValue());
			rptObj.put("width", width);
			rptObj.put("height", height);
			rptObj.put("needScroll", ViewReportUtils.toBooleanValue(needScroll));
			rptObj.put("scrollWidth", scrollWidth);
			rptObj.put("scrollHeight", scrollHeight);
			rptObj.put("needLinkStyle", ViewReportUtils.toBooleanValue(needLinkStyle));
			rptObj.put("needPage", needPage);
			rptObj.put("criticalValue", criticalValue);
			rptObj.put("autoRefresh", getAutoRefreshTime());
			rptObj.put("autoBreak", getAutoBreakTime());
			rptObj.put("saveAsName", saveName);
			rptObj.put("remoteSavePath", remoteSavePath);
			rptObj.put("saveUseCache", ViewReportUtils.toBooleanValue(saveUseCache));
			rptObj.put("printUseCache", ViewReportUtils.toBooleanValue(printUseCache));
			
			rptObj.put("flashPrint", ViewReportUtils.toBooleanValue(flashPrint));
			rptObj.put("appletJarName", appletJarName);
			rptObj.put("needSaveAsText", ViewReportUtils.toBooleanValue(needSaveAsText));
			rptObj.put("needSaveAsRat",ViewReportUtils.toBooleanValue(needSaveAsRat));
			rptObj.put("needSaveAsCsv",ViewReportUtils.toBooleanValue(needSaveAsCsv));
			rptObj.put("needSaveAsWord", ViewReportUtils.toBooleanValue(needSaveAsWord));
			rptObj.put("needSaveAsExcel",ViewReportUtils.toBooleanValue(needSaveAsExcel));
			rptObj.put("needSaveAsPdf", ViewReportUtils.toBooleanValue(needSaveAsPdf));
			rptObj.put("needSaveRemote", ViewReportUtils.toBooleanValue(needSaveRemote));
			rptObj.put("needShowExportDialog", ViewReportUtils.toBooleanValue(needShowExportDialog));
			rptObj.put("pdfExportStyle", pdfExportStyle);
			rptObj.put("needPrint", ViewReportUtils.toBooleanValue(needPrint));
			rptObj.put("needRefresh", ViewReportUtils.toBooleanValue(needRefresh));
			rptObj.put("extendButtons", getExtendButtonArray());
			rptObj.put("canBreak", ViewReportUtils.toBooleanValue(canBreak));
			rptObj.put("needPageMark", ViewReportUtils.toBooleanValue(needPageMark));
			rptObj.put("resizeTable", ViewReportUtils.toBooleanValue(resize));
			rptObj.put("keyRepeat", ViewReportUtils.toBooleanValue(keyRepeat));
			rptObj.put("inputListener", inputListener);
			rptObj.put("inputExceptionPage", this.inputExceptionPage);
			rptObj.put("version",version);
			rptObj.put("needDebug", ViewReportUtils.toBooleanValue(needDebug));
			rptObj.put("cssFile", cssFile);
			rptObj.put("fold", this.fold);
			// Joins the submitType values with a trailing comma; for example
			// {"ds1":"insert","ds2":"auto"} gives "insert,auto," in the key order JSONObject
			// returns.
			String submitTypeStr = "";
			JSONObject json = null;
			try{
				if(submitType!=null && !"".equals(submitType)){
					json = new JSONObject(submitType);
					Iterator iter = json.keys();
					while(iter.hasNext()){
						String key = iter.next().toString();
						String str = json.getString(key.toString());
						submitTypeStr+=str+",";
					}
				}
			}catch(Exception e){
				Logger.error(e.getMessage());
			}
			rptObj.put("submitType", submitTypeStr);	
			rptObj.put("promptAfterSave", ViewReportUtils.toBooleanValue(promptAfterSave));	
			rptObj.put("showPageCallBack", showPageCallBack);
			rptObj.put("backAndRefresh", backAndRefresh);
			rptObj.put("reportAreaHeight", reportAreaHeight);
			rptObj.put("reportAreaWidth", reportAreaWidth);
			rptObj.put("SWFPath", NGRPathUtils.getSWFPath());
			rptObj.put("needDirectPrint", this.needDirectPrint);
			rptObj.put("excelFormat", this.excelFormat);
			rptObj.put("wordFormat", this.wordFormat);
			rptObj.put("excelPageStyle", this.excelPageStyle);
			rptObj.put("isNeedFormula", this.isNeedFormula);
			rptObj.put("dispRatio", this.dispRatio);
			rptObj.put("reportAlign", this.reportAlign);
			rptObj.put("viewReportListener", this.viewReportListener);
			rptObj.put("needSubscribe", ViewReportUtils.toBooleanValue(this.needSubscribe));
			rptObj.put("isAppendSubscribe", DBAccess.checkFunction((byte)49));
			rptObj.put("needImportExcel", ViewReportUtils.toBooleanValue(needImportExcel));
			rptObj.put("importExcelLabel", importExcelLabel);
			rptObj.put("importExcelAppend", ViewReportUtils.toBooleanValue(importExcelAppend));
			rptObj.put("key", this.key);
			rptObj.put("promptBeforeUnload", ViewReportUtils.toBooleanValue(this.promptBeforeUnload));
			//-- 提交目标 --//
			rptObj.put("submitTarget",submitTarget);
			rptObj.put("validOnSubmit",ViewReportUtils.toBooleanValue(this.validOnSubmit));
			rptObj.put("validOnShow",ViewReportUtils.toBooleanValue(this.validOnShow));
			rptObj.put("needExportFlashGraph", this.needExportFlashGraph);
			rptObj.put("submitAsync", this.submitAsync);
			rptObj.put("autoHideEditor", this.autoHideEditor);
			rptObj.put("dontLoadJS", this.dontLoadJS);
			// The mobile keys are sent only when useMobileStyle is "yes"; standardWidth is read
			// from the "stardardWidth" config key.
			if("yes".equals(this.useMobileStyle)){//pc端设置的移动展现风格
				rptObj.put("useMobileStyle", this.useMobileStyle);
				rptObj.put("standardWidth", ViewConfig.getConfigValue("stardardWidth"));
			}
			// printedRaq is omitted entirely when null or empty.
			if(printedRaq!=null && printedRaq.length()>0){
				rptObj.put("printedRaq", printedRaq);
			}
			rptObj.put("hasFlashPrintFunction",DBAccess.checkFunction((byte)17));
			//debug信息，输出json对象信息到文件
			if(this.getDebugObject()!=null){
				String debugFileName = "调试信息"+this.getDebugObject().getString("debugTime");
				GezDebugUtils.outputDebugText(this.getDebugObject().getString("debugId"),debugFileName,"rptObj:"+rptObj.toString()+"\r\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Written inside the ready callback, so it assigns the global declared earlier in
		// appendScriptCode.
		buf.append(objName).append("=").append(rptObj).append(";\n");
	}
	
	private JSONObject getDebugObject(){
		// Returns null when debug is "" or not valid JSON, which turns off the debug output in
		// appendInfoCode.
		JSONObject debugObj = null;
		try{
			if(!"".equals(this.debug)){
				debugObj = new JSONObject(this.debug);
			}
		}catch(JSONException e){
			
		}
		return debugObj;
	}

	protected void appendInitCode(StringBuffer buf, String objName) {
		// Order of client setup: event dispatcher, view report, the input layer only for input
		// reports, then the ReportView object, which is created and initialized last.
		buf.append("_initEventDispatcher(").append(objName).append(");\n");
		buf.append("_initViewReport(").append(objName).append(");\n");
		if (isInput)
			buf.append("_initInputReport(").append(objName).append(");\n");
		buf.append(objName).append("_view = new ReportView(")
				.append(objName).append(");\n");
		buf.append(objName).append("_view.init();\n");
	}

	private JSONArray getExtendButtonArray() {
		// Parsed once per rendering: empty text gives an empty array. A parse error leaves the
		// field null, so a later call parses again, and doStartTag skips the extension files when
		// null is returned.
		if (extendButtonArray == null) {
			try {
				if (extendButtons != null && !"".equals(extendButtons)) {
					extendButtonArray = new JSONArray(extendButtons);
				} else {
					extendButtonArray = new JSONArray();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return extendButtonArray;
	}

	/**
	 * "yes" gives DEFAULT_AUTO_BREAK_TIME (60) and "no" gives 0. Other text is parsed as a number,
	 * so "120" gives 120 while "abc" or null falls back to 0.
	 */
	protected long getAutoBreakTime() {
		long autoBreakTime = 0;
		if ("yes".equals(autoBreak)) {
			autoBreakTime = DEFAULT_AUTO_BREAK_TIME;
		} else if ("no".equals(autoBreak)) {
			autoBreakTime = 0;
		} else {
			try {
				autoBreakTime = Long.parseLong(autoBreak);
			} catch (Exception e) {
				autoBreakTime = 0;
			}
		}
		return autoBreakTime;
	}

	/**
	 * Same rules as getAutoBreakTime with DEFAULT_AUTO_REFRESH_TIME: "yes" gives 30, "no" gives 0,
	 * "45" gives 45, and unparseable text gives 0.
	 */
	protected long getAutoRefreshTime() {
		long autoRefreshTime = 0;
		if ("yes".equals(autoRefresh)) {
			autoRefreshTime = DEFAULT_AUTO_REFRESH_TIME;
		} else if ("no".equals(autoRefresh)) {
			autoRefreshTime = 0;
		} else {
			try {
				autoRefreshTime = Long.parseLong(autoRefresh);
			} catch (Exception e) {
				autoRefreshTime = 0;
			}
		}
		return autoRefreshTime;
	}

	public String getExtendButtons() {
		return extendButtons;
	}

	/**
	 * Changing the text takes effect on the next rendering, because initAttribute clears the
	 * parsed array.
	 */
	public void setExtendButtons(String extendButtons) {
		this.extendButtons = extendButtons;
	}

	public int getCriticalValue() {
		return criticalValue;
	}

	public void setCriticalValue(int criticalValue) {
		this.criticalValue = criticalValue;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	/**
	 * Example: "12.5" sets 12.5; null or "auto" fails to parse and sets 0.
	 */
	public void setWidth(String width) {
		try {
			this.width = Float.parseFloat(width);
		} catch (Exception e) {
			this.width = 0;
		}
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	/**
	 * Example: "300" sets 300.0; an unparseable value or null sets 0.
	 */
	public void setHeight(String height) {
		try {
			this.height = Float.parseFloat(height);
		} catch (Exception e) {
			this.height = 0;
		}
	}

	public String getCanBreak() {
		return canBreak;
	}

	public void setCanBreak(String canBreak) {
		this.canBreak = canBreak;
	}

	public String getAutoBreak() {
		return autoBreak;
	}

	/**
	 * Accepts "yes", "no" or a number of the same unit as DEFAULT_AUTO_BREAK_TIME; see
	 * getAutoBreakTime.
	 */
	public void setAutoBreak(String autoBreak) {
		this.autoBreak = autoBreak;
	}

	public String getAutoRefresh() {
		return autoRefresh;
	}

	/**
	 * Accepts "yes", "no" or a number; getAutoRefreshTime turns it into the value sent to the
	 * client.
	 */
	public void setAutoRefresh(String autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	public String getErrorPage() {
		return errorPage;
	}

	public void setErrorPage(String errorPage) {
		this.errorPage = errorPage;
	}

	public String getNeedScroll() {
		return needScroll;
	}

	public void setNeedScroll(String needScroll) {
		this.needScroll = needScroll;
	}

	public String getFlashPrintPath() {
		return flashPrintPath;
	}

	public void setFlashPrintPath(String flashPrintPath) {
		this.flashPrintPath = flashPrintPath;
	}

	public String getIsPopup() {
		return isPopup;
	}

	public void setIsPopup(String isPopup) {
		this.isPopup = isPopup;
	}

	public String getFlashFuncBarLocation() {
		return flashFuncBarLocation;
	}

	public void setFlashFuncBarLocation(String flashFuncBarLocation) {
		this.flashFuncBarLocation = flashFuncBarLocation;
	}

	public String getFontPrompt() {
		return fontPrompt;
	}

	public void setFontPrompt(String fontPrompt) {
		this.fontPrompt = fontPrompt;
	}

	public String getIsDirectPreview() {
		return isDirectPreview;
	}

	public void setIsDirectPreview(String isDirectPreview) {
		this.isDirectPreview = isDirectPreview;
	}

	public String getDirectFlashPrint() {
		return directFlashPrint;
	}

	public void setDirectFlashPrint(String directFlashPrint) {
		this.directFlashPrint = directFlashPrint;
	}

	public String getDirectBatchPrint() {
		return directBatchPrint;
	}

	public void setDirectBatchPrint(String directBatchPrint) {
		this.directBatchPrint = directBatchPrint;
	}

	public String getFlashPrintLable() {
		return flashPrintLable;
	}

	public void setFlashPrintLable(String flashPrintLable) {
		this.flashPrintLable = flashPrintLable;
	}
	
	public float getScrollWidth() {
		return scrollWidth;
	}

	public void setScrollWidth(float scrollWidth) {
		this.scrollWidth = scrollWidth;
	}

	public float getScrollHeight() {
		return scrollHeight;
	}

	public void setScrollHeight(float scrollHeight) {
		this.scrollHeight = scrollHeight;
	}

	public String getNeedPageMark() {
		return needPageMark;
	}

	public void setNeedPageMark(String needPageMark) {
		this.needPageMark = needPageMark;
	}

	public String getNeedSaveAsText() {
		return needSaveAsText;
	}

	public void setNeedSaveAsText(String needSaveAsText) {
		this.needSaveAsText = needSaveAsText;
	}

	public String getNeedSaveAsRat() {
		return needSaveAsRat;
	}

	public void setNeedSaveAsRat(String needSaveAsRat) {
		this.needSaveAsRat = needSaveAsRat;
	}

	public String getNeedSaveAsCsv() {
		return needSaveAsCsv;
	}

	public void setNeedSaveAsCsv(String needSaveAsCsv) {
		this.needSaveAsCsv = needSaveAsCsv;
	}

	public String getNeedSaveRemote() {
		return needSaveRemote;
	}

	public void setNeedSaveRemote(String needSaveRemote) {
		this.needSaveRemote = needSaveRemote;
	}

	public String getIsCollReport() {
		return isCollReport;
	}

	public void setIsCollReport(String isCollReport) {
		this.isCollReport = isCollReport;
	}

	public String getCollReportType() {
		return collReportType;
	}

	/**
	 * Only "0", "1" and "2" select tree scripts; any other value with isCollReport "yes" still
	 * adds showTableTree.js and binds getPage to init plus that value.
	 */
	public void setCollReportType(String collReportType) {
		this.collReportType = collReportType;
	}

	public String getPromptBeforeUnload() {
		return promptBeforeUnload;
	}

	public void setPromptBeforeUnload(String promptBeforeUnload) {
		this.promptBeforeUnload = promptBeforeUnload;
	}
	
	public String getNeedShowExportDialog() {
		return needShowExportDialog;
	}

	public void setNeedShowExportDialog(String needShowExportDialog) {
		this.needShowExportDialog = needShowExportDialog;
	}
	
	public String getPdfExportStyle() {
		return pdfExportStyle;
	}

	public void setPdfExportStyle(String pdfExportStyle) {
		this.pdfExportStyle = pdfExportStyle;
	}

	public String getStyleName() {
		return styleName;
	}

	/**
	 * Used only when cssFile is empty; the name must match a STYLE_NAME row in T_STYLEFILE for the
	 * style to be applied.
	 */
	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	public String getNeedExportRat() {
		return needExportRat;
	}

	public void setNeedExportRat(String needExportRat) {
		this.needExportRat = needExportRat;
	}

	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}

	public String getNeedExportFlashGraph() {
		return needExportFlashGraph;
	}

	public void setNeedExportFlashGraph(String needExportFlashGraph) {
		this.needExportFlashGraph = needExportFlashGraph;
	}	

	public String getCustomJsController() {
		return customJsController;
	}

	/**
	 * The same text is parsed again by each reader: initAttribute, the custom CSS and script
	 * steps, and the bind step.
	 */
	public void setCustomJsController(String customJsController) {
		this.customJsController = customJsController;
	}

	public String getUseMobileStyle() {
		return useMobileStyle;
	}
	/**
	 * Only the exact value "yes" turns mobile style on.
	 */
	public void setUseMobileStyle(String userMobileStyle) {
		this.useMobileStyle = userMobileStyle;
	}
	public String getPrintedRaq() {
		return printedRaq;
	}
	
	public void setPrintedRaq(String printedRaq) {
		this.printedRaq = printedRaq;
	}

	public boolean getFold(){
		return fold;
	}
	/**
	 * A value set here is replaced at the next doStartTag, because initAttribute reassigns fold
	 * from customJsController.
	 */
	public void setFold(boolean fold){
		this.fold = fold;
	}

	public String getSubmitAsync() {
		return submitAsync;
	}

	/**
	 * Sent to the client as the raw string, not converted to a boolean.
	 */
	public void setSubmitAsync(String submitAsync) {
		this.submitAsync = submitAsync;
	}
	public String getAutoHideEditor() {
		return autoHideEditor;
	}

	/**
	 * Sent to the client unchanged as rptObj.autoHideEditor.
	 */
	public void setAutoHideEditor(String autoHideEditor) {
		this.autoHideEditor = autoHideEditor;
	}
	
}
