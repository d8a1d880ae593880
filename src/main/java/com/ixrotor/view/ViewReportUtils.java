/*
 * Helpers for showing a report. preExeCache merges a view report's parameter string into the
 * request parameters and builds a calculation Context from them (buildContext, then
 * evaluateParamExpressions). It then runs the before-calculation listeners and picks a style,
 * either from a CSS file copied into a temp folder by resolveCssFile or from a named style row in
 * the database. Finally it returns the engine's report cache. resetContextByQryJson rewrites a
 * report's Context from a query JSON, prepareTotalValid prefixes cell tips with their cell names,
 * and the rest are conversion and URL helpers. cacheNameCounter is the only mutable field and is
 * guarded by the synchronized getCacheName.
 */
package com.ixrotor.view;

import com.fendavik.exception.FendavikException;
import com.runqian.base4.util.Escape;
import com.runqian.base4.util.SegmentSet;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.MacroMetaData;
import com.runqian.report4.usermodel.ParamMetaData;
import com.runqian.report4.util.StyleConfig;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.eds.params.ParamUtils;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.showReport.domain.Report;
import com.ixrotor.showReport.domain.ViewReport;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.ParseCommqryResult;
import com.ixrotor.view.cache.ViewReportCacheManager;
import com.ixrotor.view.listener.ViewReportListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用途：提供ViewReport模块所需的工具方法
 * 
 * 
 */
public final class ViewReportUtils {

	
	/**
	 * Prepends one tab per level and appends a newline. Level 2 turns "x" into "\t\tx\n", and a
	 * level of 0 or less adds only the newline.
	 */
	public static String getFormatString(String srcString,int level){
		for(int i=0;i<level;i++){
			srcString = "\t" + srcString;
		}
		srcString = srcString + "\n";
		return srcString;
	}

	/**
	 * Always includes the port, unlike getBasaeUrl, which drops port 80.
	 */
	public static String getUrlPrefix(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
	}

	
	private static long cacheNameCounter = 0;

	/**
	 * Names cycle: the counter is read and then incremented, so after "r_9999999" it holds
	 * 10000000. That exceeds the limit, so the next call resets it and returns "r_0".
	 */
	public static synchronized String getCacheName(String reportName) {
		String rlt = "";
		if (cacheNameCounter > 9999999L) {
			cacheNameCounter = 0;
		}
		rlt = reportName + "_" + cacheNameCounter++;
		return rlt;
	}
	
	public static String encodingFileName(String fileName
			,HttpServletRequest request){
		String returnFileName = "";
		try {
			// Takes the name's bytes in the platform default charset and reads each byte back as
			// one ISO8859-1 character. The result is "" if that charset is rejected.
			returnFileName = new String(fileName.getBytes(), "ISO8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return returnFileName;
	}
	
	
	public static String getBasaeUrl(HttpServletRequest request){
		StringBuffer buf = new StringBuffer();
		buf.append(request.getScheme()).append("://").append(request.getServerName());
		if (request.getServerPort() != 80) {
			buf.append(":").append(request.getServerPort());
		}
		buf.append(request.getContextPath());
		return buf.toString();
	}
	
	

	/**
	 * 将yes或true转换为true，no或false转换为false，
	 * 其它非法值返回由perfer决定的值
	 * @param val
	 * @param perfer
	 * @return
	 */
	public static boolean toBooleanValue(String val,boolean perfer){
		// Only "yes" and "no" are compared, ignoring case. With perfer false, "YES" gives true and
		// "true" gives false. With perfer true, anything but "no", null included, gives true.
		return perfer?!"no".equalsIgnoreCase(val):"yes".equalsIgnoreCase(val);
	}
	/**
	 * 将yes或true转换为true，no或false转换为false，
	 * 其它非法值返回false
	 * @param val
	 * @return
	 */
	public static boolean toBooleanValue(String val){
		return toBooleanValue(val,false);
	}
	
	
	public static int toIntegerValue(String val){
		return toIntegerValue(val,0);
	}
	/**
	 * Any parse failure, null included, keeps the default. For example, "12a" or " 3 " returns
	 * defaultValue.
	 */
	public static int toIntegerValue(String val,int defaultValue){
		int result = defaultValue;
		try{
			result = Integer.parseInt(val);
		}catch(Exception e){
			
		}
		return result;
	}
	
	
	public static short toShortValue(String val){
		return toShortValue(val,(short)0);
	}
	/**
	 * Out-of-range text such as "40000" fails parseShort and yields the default.
	 */
	public static short toShortValue(String val,short defaultValue){
		short result = defaultValue;
		try{
			result = Short.parseShort(val);
		}catch(Exception e){
			
		}
		return result;
	}
	

	
	
	public static float toFloatValue(String val){
		return toFloatValue(val,0);
	}
	public static float toFloatValue(String val,float defaultValue){
		float result = defaultValue;
		try{
			result = Float.parseFloat(val);
		}catch(Exception e){
			
		}
		return result;
	}
	
	
	public static ReportCache preExeCache(ReportEntry entry,ViewReport viewReport,Context sourceCtx,Map param,HttpServletRequest request,HttpServletResponse response){
		ReportCache cache = null;
		
		String cacheId = "";
		String vrCacheId = "";
		long time = 0;
		try{
			// getParameterMap writes the view report's parameters into the caller's param map
			// itself when it is non-null, overriding same-named entries.
			StringBuffer paramsBuffer = viewReport.getParams();
			if(paramsBuffer==null){
				paramsBuffer = new StringBuffer();
			}
			String paramsStr = paramsBuffer.toString();
			Map paramsMap = getParameterMap(param,paramsStr);
			
			
	
			IReport define = entry.getReportDefine();
			Context ctx = buildContext(define.getStaticParamMetaData(),define.getStaticMacroMetaData(),paramsMap,request,sourceCtx);
			
			ViewReportListener listener = null;
			String viewReportListener = viewReport.getViewReportListener();
			if(viewReportListener!=null && !"".equals(viewReportListener)){
				// The listener class needs a public no-argument constructor. A failure here jumps
				// to the catch below, which drops the built context.
				listener = (ViewReportListener)Class.forName(viewReportListener).newInstance();
			}
			
			invokeBeforeCalcListeners(define,ctx,listener,request,response);
			String cssFile = viewReport.getCssFile();
			String styleName = viewReport.getStyleName();
			
			// When a CSS file is set it decides the style, even if a style name is also present.
			if(cssFile!=null&&!"".equals(cssFile)){//优先使用css文件来作为样式
				String filePath = resolveCssFile(cssFile);//处理css文件
				String beanCssName = viewReport.getBeanName();
				if(beanCssName==null){
					// Without a bean name, a time-based name such as "bean_1700000000000"
					// registers the file.
					beanCssName = "bean_"+System.currentTimeMillis();
				}
				StyleConfig.get().setStyleFile(beanCssName,  
					filePath);
				define.setReportStyleName(beanCssName);
			}else if(styleName!=null&&!"".equals(styleName)){
				boolean isExist = false;
				if(!isExist){
					DBAccess dba = new DBAccess();
					try{
						String sql = "select style_value from T_STYLEFILE t where t.style_model=? and t.STYLE_NAME=?";
						List params = new ArrayList();
						params.add("styleManagerConfig");
						params.add(styleName);
						ResultSet rs = dba.executeQuery(sql,params);
						// Every matching row whose file exists under WEB-INF is registered, so
						// with several rows the last one sets the report style. Query errors are
						// swallowed, and the style is then left unchanged.
						while(rs.next()){
							String stylePath = rs.getString(1);
							stylePath = stylePath.replace("\\", "/");
							File f = new File(PathUtils.getAppPhyPath()+"/WEB-INF/" + stylePath);
							if(f.exists()){
								StyleConfig.get().setStyleFile(styleName,  
										stylePath);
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
			
			
			
			cache = entry.getReportCache(ctx, time);
			
			vrCacheId = ViewReportCacheManager.cacheViewReport(ctx);
		}catch(Exception e){
			e.printStackTrace();
			
			// On any earlier failure the cache is built from an empty Context, so parameters and
			// style choices are lost. An exception here propagates to the caller.
			Context ctx = new Context();
			cache = entry.getReportCache(ctx, time);
			
			vrCacheId = ViewReportCacheManager.cacheViewReport(ctx);
		}
		
		cacheId = cache.getId();
		
		return cache;
	}

	
	
	/**
	 * 创建参数上下文对象
	 * @param pmd
	 * @param req
	 * @return
	 * @throws Exception 
	 */
	private static Context buildContext(ParamMetaData pmd,MacroMetaData mmd,Map sourceMap, HttpServletRequest req,Context sourceCtx) throws Exception{

		Context ctx = null;

		// Works on a clone of the source context, or on a fresh Context when there is no source or
		// the clone returns null.
		if(sourceCtx!=null){
			ctx = ContextHelper.clone(sourceCtx, false);
		}
		if(ctx == null){
			ctx = new Context();
		}
		
		ctx.setHttpSession(req.getSession());

		// Static params and macros are filled from sourceMap before expressions are evaluated,
		// because the evaluation reads those values back from ctx.
		ContextHelper.putStaticParams(ctx, pmd, sourceMap);
		ContextHelper.putStaticMacros(ctx, mmd, sourceMap);

		//将报表模板中的静态参数表达式解析为具体的值后，重新存储到ctx对象中，
		//以便获取其值，
		try{
			// Any error leaves the raw parameter values in place, so the context is still
			// returned.
			evaluateParamExpressions(ctx,req);
		}catch(Throwable e){
		}

		return ctx;
	}
	

  
	  
	  
	/**
	 * 将请求参数中的参数转换成参数映射表
	 * @param map
	 * @param params
	 * @return
	 */
	protected static Map getParameterMap(Map map,String params) {
			// The given map is mutated and returned, or a new Hashtable when it is null. An empty
			// or blank string adds nothing.
			if(map==null){
				map = new Hashtable();
			}
			if(params==null||"".equals(params.trim())){
				return map;
			}
			//将参数字符串转换成参数映射表
			SegmentSet segs = new SegmentSet(params, true, ';');
			// Entries are split on ';' and each value is unescaped with Escape.remove before being
			// stored, replacing any existing entry of the same name.
			String name,value;
			for(Iterator it = segs.keySet().iterator();it.hasNext();){
				name = (String)it.next();
				value = (String)segs.get(name);
				value = Escape.remove(value);
				map.put(name, value);
			}
			return map;
		}
	  
	  
	/**
	 * 计算所有静态参数的表达式值并重新设置到ctx中
	 * @param ctx
	 */
	private static void evaluateParamExpressions(Context ctx,HttpServletRequest reuqest) throws Throwable{
		Expression expCalc;
		Context globalCtx = new Context();
		globalCtx.setHttpSession(reuqest.getSession());
		globalCtx = ParamUtils.initContext(0, globalCtx);

		// Expressions are evaluated against a separate global context initialised through
		// ParamUtils rather than ctx, and only the results are written into ctx.
		Map<Object,Object> paramMap = ctx.getParamMap(true);
		Object exp,value,key;
		List retParam;
		String _exp;
		for(Iterator iter = paramMap.keySet().iterator();iter.hasNext();){
		    try{
				key = iter.next();
				exp = paramMap.get(key);
				if(exp == null || !(exp instanceof String)){
					continue;
				}
				
				//首先将非报表参数原样返回替换
				retParam = ParamUtils.getAllParams((String) exp);
				_exp = (String)retParam.get(0);
				if(_exp == null || "".equals(_exp)){
					continue;
				}
				//如果不是表达式 略过去
				if(_exp.indexOf("@") == -1 && !"=".equals(_exp.substring(0,1))){
					continue;
				}
				
				if("=".equals(_exp.substring(0,1))){
					_exp = _exp.substring(1);
				}
				
				//非报表参数结束
				
				expCalc = new Expression(globalCtx,_exp);
				value = expCalc.calculate(globalCtx,false);
				ctx.setParamValue((String)key,value);
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		}
	}
	
	/**
	 * 
	 * @param cssFile 客户端请求样式鼐submitReport处理者给过来的样式文件路径
	 * 看看能不能直接用，不能用再转换一下 然后把转换过得给用掉
	 * @return 用来显示的最终样式文件路径
	 */
	private static String resolveCssFile(String cssFile)throws FendavikException{
		String cssFileTempDir = PathUtils.getAppPhyPath() + File.separator + "mis2" + File.separator + "vrsr" + File.separator + "tempCss";
		String rtnStr = cssFile;
		cssFile = cssFile.replace("\\", "/");
		String fileName = "";
		// Only the last path segment is kept, so "css/a/b.css" is copied to tempCss/b.css.
		if(cssFile.lastIndexOf("/")!=-1){
			fileName = cssFile.substring(cssFile.lastIndexOf("/")+1);
		}else{
			fileName = cssFile;
		}
		InputStream is = null;
		FileOutputStream fos = null;
		try{
		
			File file = new File(rtnStr);
			// A path that already exists on disk is returned unchanged.
			if(file==null||file.exists()){
			
			}else{
				// The reader is tried with three paths in turn: as given, then prefixed with the
				// app path, then with the app path removed. If none opens, that last path is
				// returned.
				IDataReader idr = IOManagerUtils.getReader();//css文件地址是相对根目录
				is = idr.getInputStream(rtnStr);
				if(is==null){//多半是这种情况
					rtnStr = PathUtils.getAppPhyPath()+ "/" + cssFile;
					is = idr.getInputStream(rtnStr);
				}
				if(is==null){
					rtnStr = cssFile.replace(PathUtils.getAppPhyPath(), "");
					is = idr.getInputStream(rtnStr);
				}
				if(is!=null){
					String filePath = cssFileTempDir+ File.separator+fileName;
					File dir = new File(cssFileTempDir);
					if(!dir.exists()){
						dir.mkdirs();
					}
					File f = new File(filePath);
					Date dateDB = idr.getFileLastModifyTime(rtnStr);

					// The copy is rewritten only when it is missing or its modification time
					// differs from the source's. writeStreamToFile stamps that time on the copy,
					// so an unchanged source is not copied again.
					if(f.exists()){
						if(f.lastModified()!=dateDB.getTime()){
							fos = writeStreamToFile(is, f, dateDB);
						}
					}else{//不存在则直接创建
						f.createNewFile();
						fos = writeStreamToFile(is, f, dateDB);
					}
					rtnStr = filePath; 
				}
			}
		}catch(Exception e){
			throw new FendavikException("viewReport", GEZLoggerManager.LOGLEVEL_ERROR, "--创建CSS文件的过程中出错", e,"{\"id\": 8}");
		} finally{
			// Both streams are closed here; the output stream comes back open from
			// writeStreamToFile.
			try {
				if(is!=null){
					is.close();
				}
				if(fos!=null){
					fos.close();
				}
			} catch (IOException e) {
				throw new FendavikException("viewReport", GEZLoggerManager.LOGLEVEL_ERROR, "--创建CSS文件的过程中出错", e,"{\"id\": 8}");
			}
		} 
		return rtnStr;
	}

	/**
	 * Copies in 1024-byte chunks and sets the file's time to dateDB. The stream is returned open,
	 * so the caller must close it.
	 */
	private static FileOutputStream writeStreamToFile(InputStream is, File f,
			Date dateDB) throws FileNotFoundException, IOException {
		FileOutputStream fos;
		fos = new FileOutputStream(f);
		byte[] b = new byte[1024];
		int i = is.read(b);
		while (i != -1) {
			fos.write(b, 0, i);
			i = is.read(b);
		}
		f.setLastModified(dateDB.getTime());
		return fos;
	}

	
	
	
	private static void invokeBeforeCalcListeners(IReport define,Context ctx,ViewReportListener listener,HttpServletRequest req,HttpServletResponse response)
	{
		Map<String, Object> paramsMap = new HashMap<String,Object>();
		// Only the first value of each request parameter is kept. The session, request and
		// response entries are put afterwards, so they override request parameters with those
		// names.
		for(Enumeration e=req.getParameterNames();e.hasMoreElements();){
			String key = (String)e.nextElement();
			paramsMap.put(key, req.getParameter(key));
		}
		paramsMap.put("session", req.getSession());
		paramsMap.put("request", req);
		paramsMap.put("response", response);
		
		// The default listener runs before the custom one, and each calls BeforeClac and then
		// BeforeCalc with the same map, so either can change ctx or define first.
		ViewReportListener defaultViewReportListener = new DefaultViewReportListener();
		defaultViewReportListener.BeforeClac(define, ctx, paramsMap);
		defaultViewReportListener.BeforeCalc(define, ctx, paramsMap);
		
		if(listener!=null){
			listener.BeforeClac(define, ctx, paramsMap);
			listener.BeforeCalc(define, ctx, paramsMap);
		}
	}

	/**
	 * 处理全局校验信息
	 * @param ir
	 * @return
	 */
	public static boolean prepareTotalValid(IReport ir){
		boolean hasValids = false;
		Map tempMap = ir.getCustomProperties();
		if(tempMap!=null&&tempMap.containsKey("totalValid")){
			Object totalValid = tempMap.get("totalValid");
			if(totalValid!=null&&!"".equals(totalValid)){
				JSONArray valids;
				try {
					valids = new JSONArray(totalValid.toString());
					// An empty or unparsable totalValid array returns false and leaves the tips
					// unchanged.
					if(valids.length()==0){
						return hasValids;
					}
				} catch (JSONException e) {
					System.out.println("全局校验解析异常:"+totalValid);
					return hasValids;
				}
				INormalCell inc;
				for (int row = 1; row <= ir.getRowCount(); row++) {
					for (short col = 1; col <= ir.getColCount(); col++) {
						inc = ir.getCell(row, col);
						// A merged cell is tagged only in the merged area's first column.
						if (inc != null
								&& (!inc.isMerged() || (inc.isMerged() && inc
										.getMergedArea().getBeginCol() == col))) {
							int c = col;
							String cellName = "";
							char ch = 'A';
							// Converts the column number to letters in bijective base 26. For 28:
							// 28%26=2 gives 'B' and (28-2)/26=1 gives 'A', so "AB". For 26 the
							// remainder 0 is treated as 26, giving "Z".
							do{
					            int t = c % 26;
					            if (t == 0) {
					                t = 26;
					            }
					            ch = (char)('A' + t - 1);
					            cellName = ch + cellName;
					            c = (c - t) / 26;
							}while(c > 0);
							cellName =cellName + row;
						
							// A cell at column 2, row 3 gets tip "B3", or "B3:old" if it already
							// had "old".
							String temp = inc.getTip();
							if(temp==null ||"".equals(temp)){
								inc.setTip(cellName);
							}else{
								inc.setTip(cellName+":"+temp);
							}
							
						}
					}
				}
				hasValids = true;
			}
		}
		return hasValids;
	}
	
	/**
	 * 重新设置  参数和 jsonstr 以致于图表刷新
	 * @param report
	 * @param qryJsonStr
	 * @return
	 * @throws JSONException
	 */
	public static Context resetContextByQryJson(Report report,
			String qryJsonStr) throws JSONException {
		report.setQryJsonStr(qryJsonStr);
		JSONObject jsonObj = null;
		ParseCommqryResult pcr = new ParseCommqryResult();
		JSONObject tmpJson = null;
		try {
			tmpJson = new JSONObject(qryJsonStr);
		} catch (Exception e) {
			// The fallback handles a string wrapped in quotes with its inner quotes written as \".
			// It turns each \" into a quote and strips the first and last characters. A second
			// parse failure throws JSONException.
			if (qryJsonStr.indexOf("\\\"") > 0) {
				qryJsonStr = qryJsonStr.replaceAll("\\\\\\\"", "\"");
				qryJsonStr = qryJsonStr.substring(1,qryJsonStr.length()-1);
			}
			tmpJson = new JSONObject(qryJsonStr);
		}
		jsonObj = tmpJson.has("query")?tmpJson.getJSONObject("query"):tmpJson;
		
		
		
		String condition = "";
		JSONObject argJson = null;
		Hashtable paramsMap = pcr.getParamsTable(jsonObj);
		Context ctx = report.getContext();
		try {
		
			if(tmpJson.has("condition")){
				// The condition text is Base64-encoded for the conditionQuery macro, which stays
				// "" when there is no condition. Each condition member is also stored as a string
				// parameter.
				condition = Base64Util.Base64Encode( tmpJson.getString("condition")); 
				argJson = tmpJson.getJSONObject("condition");
				Iterator keys = argJson.keys();
				while(keys.hasNext()){
					Object key = keys.next();
					ctx.setParamValue(key.toString(), String.valueOf(argJson.get(key.toString())));
				}
			}
			
			ctx.setMacroValue("conditionQuery",condition);
			
			String commonQueryParamNameSetName = "COMMON_QUERY_PARAM_NAME_SET_NAME";
			// The set remembers every name set from earlier query results. Those names are cleared
			// to null before the new values go in, so old filters do not linger. Names are added
			// but never removed.
			Object commonQueryParamNameSetObj = ctx.getParamValue(commonQueryParamNameSetName); 
			Set<String> commonQueryParamNameSet = (Set<String>)commonQueryParamNameSetObj;
			if(commonQueryParamNameSet==null){
				commonQueryParamNameSet = new HashSet<String>();
				ctx.setParamValue(commonQueryParamNameSetName, commonQueryParamNameSet);
			}
			for(String  commonQueryParamName : commonQueryParamNameSet)  {
				ctx.setParamValue(commonQueryParamName, null);
			}
			
			Iterator keys = paramsMap.keySet().iterator();
			while(keys.hasNext()){
				Object key = keys.next();
				commonQueryParamNameSet.add(key.toString());
				ctx.setParamValue(key.toString(), paramsMap.get(key));
			}
			
			if(jsonObj.has("completeFilters")){
				JSONArray filters = (JSONArray)jsonObj.get("completeFilters");
				JSONArray submitfilters = new JSONArray();
				for(int i=0;i<filters.length();i++){
					JSONObject jo = (JSONObject)filters.get(i);
					// Only filters whose "condition" is "1" are kept, and they are stored as a
					// JSON string.
					if("1".equals(jo.getString("condition"))){
						submitfilters.put(jo);
					}
				}
				ctx.setParamValue("PARAM_COMMON_QUERY_COMPLETE_FILTERS",submitfilters.toString());
			}else{
			String filters = tmpJson.has("condition")?tmpJson.getString(
					"condition"):"";
			ctx.setParamValue("PARAM_COMMON_QUERY_COMPLETE_FILTERS",filters);
			}
			report.setParamMap(paramsMap);
		} catch (Exception e) {
		}
		
		return ctx;
	}

	/**
	 * Makes the class named by a request, checking its type before it is initialised or made.
	 */
	public static <T> T newInstanceOf(String className, Class<T> type)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// The class is loaded through this class's loader.
		Class<?> cls = Class.forName(className, false, ViewReportUtils.class.getClassLoader());
		if (!type.isAssignableFrom(cls)) {
			throw new ClassCastException(className + " is not a " + type.getName());
		}
		return type.cast(cls.newInstance());
	}
}//ENDOF CLASS
