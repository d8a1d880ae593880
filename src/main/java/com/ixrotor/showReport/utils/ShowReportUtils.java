/*
 * Static helpers that find, load and prepare report definitions and their runtime contexts for the
 * report display layer. A static initializer fills the shared report-type path maps. It also loads
 * a table from schema names to pooled schema ids, which prepareParams later reads. Loaders try
 * several path variants through an IDataReader and read either a ReportGroup or a single
 * definition, chosen by type code or file extension. Context builders register every data set's
 * data source in both the per-report Context and the global init context, and may swap data set
 * configs for cached ones. The newIShowReport factories merge request, schema and style
 * parameters, create the configured IShowReport class and let an optional listener replace it;
 * calcComplexShowReport turns a type-18 report into a cached ReportEngine.
 */
package com.ixrotor.showReport.utils;

import com.fendavik.exception.FendavikException;
import com.runqian.base4.util.PwdUtils;
import com.runqian.mis2.access.UserInfo;
import com.runqian.mis2.util.DBAccess;
import com.runqian.mis2.util.MacroUtils;
import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.mis2.util.ResUtil;
import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.DataSetMetaData;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.ReportGroup;
import com.runqian.report4.usermodel.SubReportConfig;
import com.runqian.report4.usermodel.SubReportMetaData;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.cacheManager.utils.CacheDataSetUtils;
import com.ixrotor.common.loadresource.SourceUtil;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.common.schema.SchemaDefine;
import com.ixrotor.common.schema.SchemaPool;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.eds.params.ParamUtils;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.IDBManager;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.domain.ReportConfig;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.show.service.fast.ShowFastReportService;
import com.ixrotor.show.service.pivot.ShowPivotReportService;
import com.ixrotor.show.utils.XMLUtils;
import com.ixrotor.showReport.IShowReport;
import com.ixrotor.showReport.cache.CacheReportDefineClass;
import com.ixrotor.showReport.cacheDataSet.CacheDataSetConfig;
import com.ixrotor.showReport.domain.Report;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.showReport.domain.ViewReport;
import com.ixrotor.showReport.listener.ShowReportListener;
import com.ixrotor.showReport.record.SRPerfRecord;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.view.ContextHelper;
import com.ixrotor.view.ReportEngine;
import com.ixrotor.view.ViewReportUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the path maps, schema table and bean counter are shared by every
 * caller in the JVM.
 */
public class ShowReportUtils {

	/**
	 * Appended to every generated bean name and increased on each use, so two names made in the
	 * same millisecond with the same random part still differ.
	 */
	private static int beanCounter = 0;
	
	/**
	 * Keys are report type codes written as strings, such as "12" or "14", because lookups use
	 * String.valueOf of the int type.
	 */
	public static Map<String,String> raqPath1 = null; // 普通显示模式简单报表类型与对应目录的对应关系
	public static Map<String,String> raqPath2 = null; // 秀显模式复杂报表存放路径 

	/**
	 * getReportPath and getArgFile read this map; its values come from NGRPathUtils, and types 18
	 * and 10009 share the complex-report directory.
	 */
	public static Map<String,String> raqPath = null; // 采用普通和秀显（复杂、枢轴、组合）模式统一路径
	
	/**
	 * Set once in the static block; getReportArgPath returns it for every report type.
	 */
	public static String argPath = ""; // 报表参数文件总路径
	
	/**
	 * Maps a schema name from SRParamSchema.json to the id returned by SchemaPool.putSchema, so
	 * callers can pass a readable name where prepareParams expects an id.
	 */
	public static Map<String,String> schemaNamesMap;
	
	static {
		// The three maps are filled once at class load, before any static method can run.
		raqPath1 = new HashMap<String,String>();
		raqPath2 = new HashMap<String,String>();
		raqPath = new HashMap<String,String>();

		// 普通显示模式简单报表类型与对应目录的对应关系
		raqPath1.put("12", "fastReport"); // fastReport
		raqPath1.put("13", ""); // freedom
		raqPath1.put("14", "pivot"); // pivot
		raqPath1.put("17", ""); // combinReport
		raqPath1.put("18", ""); // complexReport
		raqPath1.put("10009", ""); // complexReport_freedom
		
		// 秀显模式简单报表类型与对应目录的对应关系
		raqPath2.put("12", "jsbb"); // fastReport
		raqPath2.put("13", ""); // freedom
		raqPath2.put("14", "snapshot"); // pivot
		raqPath2.put("17", ""); // combinReport
		raqPath2.put("18", ""); // complexReport
		raqPath2.put("10009", ""); // complexReport_freedom
		
		// 统一显示模式简单报表类型与对应目录的对应关系
		raqPath.put("12", NGRPathUtils.getFastReportRaqFilePath()); // fastReport
		raqPath.put("13", NGRPathUtils.getFreedomReportRaqFilePath()); // freedom
		raqPath.put("14", NGRPathUtils.getPivotReportRaqFilePath()); // pivot
		raqPath.put("17", NGRPathUtils.getCombinReportRaqFilePath()); // combinReport
		raqPath.put("18", NGRPathUtils.getComplexReportRaqFilePath()); // complexReport
		raqPath.put("10009", NGRPathUtils.getComplexReportRaqFilePath()); //complexReport_freedom
		
		argPath = NGRPathUtils.getFreedomOrComplexRaqArgFilePath();
		
		schemaNamesMap = new HashMap<String, String>();
		// If the file is missing or unreadable, paramStr stays "", new JSONArray("") throws a
		// JSONException that is caught below, and schemaNamesMap stays empty.
		String paramsFilePath = PathUtils.getAppPhyPath() + "/mis2/custom/vrsr/SRParamSchema.json";
		String paramStr = "";
		try {
			InputStream is = new FileInputStream(new File(paramsFilePath));
			BufferedReader br = new BufferedReader(new InputStreamReader(is,
					"UTF-8"));
			String line = null;
			// Lines are joined with no separator, which is enough for JSON because line breaks
			// only fall between tokens.
			while ((line = br.readLine()) != null) {
				paramStr += line;
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Each array element needs both a "params" and a "schema" string; a missing key throws,
		// and the catch ends the loop, so entries after a bad one are not registered.
		try {
			JSONArray params = new JSONArray(paramStr);
			for (int i = 0; i < params.length(); i++) {
				JSONObject param = params.getJSONObject(i);
				String paramsValue = param.getString("params");
				String schemaName = param.getString("schema");
				// The params string is turned into a SchemaDefine and pooled; the pool's id, not
				// the name, is what ParamUtil.getSchemaParams is given later.
				String schemaID = SchemaPool.putSchema(new SchemaDefine(
						paramsValue));
				schemaNamesMap.put(schemaName, schemaID);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获得报表定义
	 * 
	 * @param serverPath
	 *            报表具体路径，是相对路径
	 * @return Object
	 * @throws FendavikException 
	 */
	public static Object getReportInputStream(String serverPath) throws FendavikException {
		// Collapses runs of slashes in two passes: "a////b" becomes "a//b" after the first replace
		// and "a/b" after the second.
		serverPath = serverPath.replace("///", "/");
		serverPath = serverPath.replace("//", "/");
		IDataReader idr = null;
		InputStream is = null;
		Object result = null;
		GEZLoggerManager
				.logEnterMethod("SR", GEZLoggerManager.LOGLEVEL_DEBUG,
						"进入方法getReportInputStream(String serverPath)",
						new Object[] { serverPath });
		try {
			// The reader is closed in finally, so each call opens and releases its own reader.
			idr = IOManagerUtils.getReader();
			is = idr.getInputStream(serverPath);
			// Second attempt treats the path as relative to the application's physical root.
			if (is == null) {
				is = idr.getInputStream(PathUtils.getAppPhyPath() + "/"
						+ serverPath);
			}
			// Third attempt strips the physical root, for callers that passed an absolute path the
			// reader does not accept as is.
			if(is == null){
				is = idr.getInputStream(serverPath.replace(PathUtils.getAppPhyPath(), ""));
			}
			// The extension decides the format: ".rpg" files are report groups, all others are
			// single report definitions read by ReportUtils.
			if (serverPath.endsWith(".rpg")) { // 读取组合与复杂
				result = ReportGroup.read(is);
			} else { // 读非组合和复杂
				result = ReportUtils.read(is);
			}
		} catch (Exception e) {
			throw new FendavikException("getReportInputStream",
					GEZLoggerManager.LOGLEVEL_ERROR, "读取报表文件" + serverPath
							+ "失败", e, "{\"id\": 5}");
		} finally {
			// Closing happens whether the read succeeded or not; any read failure has already been
			// turned into a FendavikException with id 4's sibling id 5.
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (idr != null)
				idr.close();
		}
		GEZLoggerManager
				.logEnterMethod("SR", GEZLoggerManager.LOGLEVEL_DEBUG,
						"getReportInputStream(String serverPath)返回值：",
						new Object[] { result });
		return result;
	}
	
	/**
	 * 获得报表定义
	 * 
	 * @param serverPath
	 *            报表具体路径，是相对路径
	 * @param reportType
	 *            报表类型
	 * @return ReportDefine 或 ReportGroup
	 * @throws FendavikException 
	 */
	public static Object getReportDefineWithPath(String serverPath, int reportType) throws FendavikException {
		Object result = null;
		IDataReader idr = null;
		InputStream is = null;
		GEZLoggerManager
				.logEnterMethod("SR", GEZLoggerManager.LOGLEVEL_DEBUG,
						"进入方法getReportDefineWithPath(String serverPath, int reportType)",
						new Object[] { serverPath, reportType });
		try {
			// Every lookup below goes through normalizePath, so backslashes from Windows-style
			// paths become forward slashes first.
			idr = IOManagerUtils.getReader();
			is = idr.getInputStream(normalizePath(serverPath));
			// Fallbacks depend on what the path already holds: a path that names the report main
			// directory gets only the physical root prefixed, while one without it gets the main
			// directory added, first under the physical root and then bare.
			if (is == null) {
				if (serverPath.indexOf(Context.getMainDir()) >= 0) {
					// A path that already holds both the main directory and the physical root gets
					// no second attempt here and falls through to the root-stripping step below.
					if (serverPath.indexOf(PathUtils.getAppPhyPath()) < 0) {
						is = idr.getInputStream(normalizePath(PathUtils.getAppPhyPath() + "/"
								+ serverPath));
					}
				} else {
					is = idr.getInputStream(normalizePath(PathUtils.getAppPhyPath() + "/"
							+ Context.getMainDir() + "/" + serverPath));
					if (is == null) {
						is = idr.getInputStream(normalizePath(Context.getMainDir() + "/" + serverPath));
					}
				}
			}
			// Last attempt removes the physical root so an absolute path can be read as relative.
			if (is == null) {
				if (normalizePath(serverPath).indexOf(PathUtils.getAppPhyPath()) >= 0) {
					is = idr.getInputStream(normalizePath(serverPath).replace(
							PathUtils.getAppPhyPath(), ""));
				}
			}
			// Types 32, 64 and 10010 are read as ReportGroup; every other type is read as a single
			// definition.
			if (reportType == 32 || reportType == 64 || reportType == 10010) {
				result = ReportGroup.read(is);
			} else {
				result = ReportUtils.read(is);
			}
		} catch (Exception e) {
			throw new FendavikException("getReportDefineWithPath",
					GEZLoggerManager.LOGLEVEL_ERROR, "读取报表文件" + serverPath
							+ "失败", e, "{\"id\": 4}");
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (idr != null)
				idr.close();
		}
		GEZLoggerManager
				.logEnterMethod("SR", GEZLoggerManager.LOGLEVEL_DEBUG,
						"方法getReportDefineWithPath(String serverPath, int reportType)返回值：",
						new Object[] { result });
		return result;
	}

	/**
	 * Turns backslashes into forward slashes, then collapses one level of doubled slashes, so
	 * "a\\b" becomes "a/b" and "a//b" becomes "a/b".
	 */
	private static String normalizePath(String path) {
		String rtnPath = path;
		rtnPath = rtnPath.replace("\\", "/");
		rtnPath = rtnPath.replace("\\\\", "/");
		rtnPath = rtnPath.replace("//", "/");
		return rtnPath;
	}
	
	/**
	 * 获得报表定义
	 * 
	 * @param reportId
	 *            资源ID
	 * @param reportType
	 *            报表类型
	 * @param reportName
	 *            文件名称
	 * @param reportPath
	 *            文件路径
	 * @return Object ReportDefine 或 ReportGroup
	 * @throws FendavikException 
	 */
	public static Object getReportDefine(String reportId, int reportType,
			String reportName, String reportPath) throws FendavikException {
		GEZLoggerManager
				.logEnterMethod("SR", GEZLoggerManager.LOGLEVEL_DEBUG,
						"进入方法getReportDefine(String reportId,"
								+ " int reportType, String reportName,"
								+ "String reportPath)",
						new Object[] { reportId, reportType, reportName,
								reportPath });
		// An empty name returns null before any reader is opened; a null name would throw on the
		// extension check.
		if("".equals(reportName)) return null;
		Object result = null;
		// Names with no .raq, .rat or .rpg extension get ".raq" appended, both here and on the
		// bare name used as a fallback.
		String reportNamePath = Context.getMainDir() + "/" + reportName;
		if (!(reportName.endsWith(".raq")
				|| reportName.endsWith(".rat") || reportName
				.endsWith(".rpg"))) {
			reportNamePath += ".raq";
			reportName += ".raq";
		}
		// For these type codes the resource id may point to a stored server path; any failure
		// keeps the main-directory path built above.
		if (reportType == 12
				|| reportType == 13 || reportType == 14 || reportType == 15
				|| reportType == 17 || reportType == 18 || reportType == 10009) {
			try {
				reportNamePath = resolveReportPath(reportId, reportNamePath);
			} catch (Throwable e) {
			}
		}

		IDataReader dr = null;
		InputStream is = null;
		try {
			dr = IOManagerUtils.getReader();
			is = dr.getInputStream(reportNamePath);
			// Fallback order: resolved path, then the bare file name, then the name with the
			// physical root stripped or added.
			if (is == null) {
				is = dr.getInputStream(reportName);
			}

			if (is == null) {
				// If the name already contains the physical root, only the part after it is tried;
				// for example root "/app" and name "/app/r/x.raq" give "/r/x.raq".
				if (reportName.indexOf(PathUtils.getAppPhyPath()) >= 0) {
					reportNamePath = reportName.substring(reportName
							.indexOf(PathUtils.getAppPhyPath())
							+ PathUtils.getAppPhyPath().length(),
							reportName.length());
					is = dr.getInputStream(reportNamePath);
				} else {
					// The root is joined with no separator, so reportNamePath is expected to start
					// with "/".
					reportNamePath = PathUtils.getAppPhyPath()
							+ reportNamePath;
					is = dr.getInputStream(reportNamePath);
				}
			}

			// Same group-versus-single rule as getReportDefineWithPath: 32, 64 and 10010 give a
			// ReportGroup.
			if (reportType == 32 || reportType == 64 || reportType == 10010) {
				result = ReportGroup.read(is);
			} else {
				result = ReportUtils.read(is);
			}
		} catch (Exception e) {
			throw new FendavikException("getReportDefine",
					GEZLoggerManager.LOGLEVEL_ERROR, "读取报表文件" + reportName
							+ "失败", e, "{\"id\": 7}");
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			// The reader is closed unconditionally, so a failure in IOManagerUtils.getReader
			// surfaces from this line rather than from the wrapped exception.
			dr.close();
		}
		return result;
	}
	
	/**
	 * Builds the path from the resource's stored server path; a non-numeric id makes parseInt
	 * throw, the catch prints it, and the incoming path is returned unchanged.
	 */
	private static String resolveReportPath(String reportId, String reportNamePath) throws Throwable{
		int resId = -1;
		try {
			resId = Integer.parseInt(reportId);
			// conf_customRoot has the form "flag;root"; when the flag is "a" the root before the
			// resource path is the configured one, for example "a;/custom" gives "/custom" + the
			// resource path, otherwise the application physical path plus "/" is used.
			if ("a".equals(ReadConfInfo.getPropery("conf_customRoot").split(";")[0])) {
				reportNamePath = ReadConfInfo.getPropery("conf_customRoot").split(";")[1]
						+ ResUtil.getResServerPath(resId);
			} else {
				reportNamePath = PathUtils.getAppPhyPath() + "/"
						+ ResUtil.getResServerPath(resId);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return reportNamePath;
	}
	
	/**
	 * 获得报表相对路径
	 * 
	 * @param reportType
	 *            资源类型
	 * @return String 报表路径
	 * @throws Exception
	 */
	public static String getReportPath(int reportType) throws Exception {
		String result = null;
		// Unknown type codes return null, for example 32; known ones such as 14 return the pivot
		// directory from NGRPathUtils.
		result = ShowReportUtils.raqPath.get(String.valueOf(reportType));
		return result;
	}

	/**
	 * 获得报表相对路径
	 * 
	 * @param reportType
	 *            资源类型
	 * @return String 报表路径
	 * @throws Exception
	 */
	public static String getReportPath(ViewReport vr, int reportType) throws Exception {
		
		String result = null; 

		// The ViewReport argument is not consulted; the result depends only on the type code.
		result = (String)ShowReportUtils.raqPath.get(String.valueOf(reportType));

		return result;
	}
	
	/**
	 * 获得报表上下文
	 * 
	 * @param usemodel
	 *            使用模块 用于标识是秀显还是普通显示
	 * @param reportId
	 *            资源ID
	 * @param reportName
	 *            文件名称
	 * @param reportType
	 *            报表类型
	 * @param rd
	 *            报表对象，IReport 或 ReportGroup
	 * @param attrs
	 *            参数集合
	 * @param vr
	 *            报表领域对象
	 * @return Context
	 */
	public static Context getContext(String usemodel, String reportId,
			String reportName, int reportType, Object rd, Map attrs, ViewReport vr) {

		// Returned as is when the name is empty or names a .rat group, so those cases get an empty
		// Context.
		Context ctx = new Context();// 返回值
		if (!"".equals(reportName)) {// 如果是报表交易
			// The ".rat" check is a substring search, so any name containing ".rat" anywhere skips
			// context building.
			if (reportName.indexOf(".rat") == -1) {// 如果报表不是报表组
				// In "alone" mode the stored report context is not loaded and NGR parameters are
				// not merged with it.
				if (!"alone".equals(usemodel)) {
					try {
						// -1 stays when the id is not a number, and only ids above zero are looked
						// up, so "0", "abc" or "" skip the stored context.
						int tempId = -1;
						try {
							tempId = Integer.parseInt(reportId);
						} catch (Exception e) {
						}
						if (reportId != null && (!"".equals(reportId.trim()))
								&& tempId > 0) {
							try {
								ctx = loadReportContext(reportId, ctx);
							} catch (Throwable t) {
							}
						}
						// A loader that returns null is replaced by an empty Context so the merge
						// below always has a map to read.
						if (ctx == null) {
							ctx = new Context();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				try {
					Context ngrCtx = null;
					// The report object must match the type: ReportGroup for 32, 64 and 10010,
					// IReport for everything except 12, 14 and 10011, which get no NGR context and
					// keep the stored one.
					if (reportType == 32 || reportType == 64 || reportType == 10010) {
						ngrCtx = ShowReportUtils.getNGRContext(reportType, (ReportGroup) rd, attrs, vr);
					} else if (reportType == 12 || reportType == 14 || reportType == 10011) {
						// 简单、枢轴报表不需要
					} else {
						ngrCtx = ShowReportUtils.getNGRContext(reportType, (IReport) rd, attrs, vr);
					}

					// Stored-context parameters are put after NGR ones, so on a shared name the
					// stored value wins.
					if (!"alone".equals(usemodel) && ngrCtx != null) {
						Map ngrParamMap = ngrCtx.getParamMap(true);
						Map domainParamMap = ctx.getParamMap(true);
						ngrParamMap.putAll(domainParamMap);
						ngrCtx.setParamMap(ngrParamMap);
					}
					// When an NGR context exists it replaces the stored one as the result; it
					// already holds the merged parameters.
					if (ngrCtx != null) {
						ctx = ngrCtx;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ctx;
	}

	/**
	 * Delegates to ParamUtils, which may return a new Context instead of filling the given one;
	 * getContext therefore uses the returned value.
	 */
	private static Context loadReportContext(String reportId, Context ctx) throws Throwable {
		ctx = ParamUtils.getReportContext(reportId, ctx);
		return ctx;
	}
	
	/**
	 * 获取ngr配置上下文
	 * 
	 * @param reportType
	 * @param rd
	 * @param attrs
	 * @param vr
	 * @return
	 * @throws FendavikException 
	 */
	public static Context getNGRContext(int reportType, IReport rd, Map attrs, ViewReport vr) throws FendavikException {
		// Data sources of sub reports are registered first, then request attributes become
		// parameters, then the main report's own data sets are added to the same context.
		Context ctx = new Context();
		// Type 17 resolves sub reports by their "type-name" names through daucFilteReport; other
		// types load them by URL through getSubReportContext.
		if (reportType == 17) {
			ctx = ShowReportUtils.setCombineRp(rd.getSubReportMetaData(),
					rd.getInput());
		} else {
			ctx = ShowReportUtils.getSubReportContext(rd
					.getSubReportMetaData(), rd.getInput());
		}

		ShowReportUtils.setParamValue(ctx, attrs, vr);
		DataSetMetaData dsmd = rd.getDataSetMetaData();

		if (dsmd != null) {
			// Each data set is looked up by "dataSourceName.dataSetName", for example
			// "demo.sales", to decide whether it may use the data set cache.
			for (int i = 0; i < dsmd.getDataSetConfigCount(); i++) {
				try {

					CacheDataSetUtils cdsu = new CacheDataSetUtils();
					// A new CacheDataSetUtils is made for each data set; only its answer for that
					// key is used.
					if (cdsu.canUseDataSetCache(dsmd.getDataSetConfig(i)
							.getDataSourceName()
							+ "." + dsmd.getDataSetConfig(i).getName()) == true) {
						ctx = ShowReportUtils.setDataSource(ctx, dsmd
								.getDataSetConfig(i), rd.getInput());

						CacheDataSetConfig cdsc = new CacheDataSetConfig(ctx,
								dsmd.getDataSetConfig(i));
						cdsc.setName(dsmd.getDataSetConfig(i).getName());
						// 使用缓存数据集工厂类
						cdsc
								.setFactoryClass("com.ixrotor.showReport.cacheDataSet.CacheDataSetFactory");
						// The cached config replaces the original at the same index, so the report
						// later builds this data set through CacheDataSetFactory.
						dsmd.setDataSetConfig(i, cdsc);
						// The request attribute "useDataSetCache" set to "false" or "no" keeps the
						// cached config in place but tells it not to use the cache.
						Object temp = attrs.get("useDataSetCache");
						if(temp != null){
							if("false".equals(temp) || "no".equals(temp))
								cdsc.setUseDataSetCache(false);
						}
					} else {
						ctx = ShowReportUtils.setDataSource(ctx, dsmd
								.getDataSetConfig(i), rd.getInput());
					}
				} catch (Throwable e) {
					break;
				}
			}
		}
		return ctx;
	}

	public static Context getNGRContext(int reportType, ReportGroup rg,
			Map attrs, ViewReport vr) {
		// Unlike the IReport variant, parameters are set before any data source, and each sub
		// report is loaded through getReport by its URL type.
		Context ctx = new Context();
		ShowReportUtils.setParamValue(ctx, attrs, vr);

		for (int i = 0; i < rg.getReportMetaData().getSubReportCount(); i++) {
			IReport rd = null;
			try {
				rd = ShowReportUtils.getReport(rg.getReportMetaData()
						.getSubReportConfig(i));
				DataSetMetaData dsmd = rd.getDataSetMetaData();
				if (dsmd != null) {
					for (int j = 0; j < dsmd.getDataSetConfigCount(); j++) {
						try {
							ctx = ShowReportUtils.setDataSource(ctx, dsmd
									.getDataSetConfig(j), rd.getInput());
						} catch (Throwable e) {
							// A failing data set stops only its own sub report's loop; the outer
							// loop moves on to the next sub report.
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ctx;
	}
	
	/**
	 * 获得秀显固定报表模式的报表对象
	 * 
	 * @param viewReport
	 *            ViewReport
	 * @param reportId
	 *            资源ID
	 * @param userId
	 *            用户ID
	 * @param reportPath
	 *            报表相对路径
	 * @param reportDefineId
	 *            单独存储的报表定义ID
	 * @return Document
	 */
	public static Document getFastObject(ViewReport viewReport, String reportId, String userId,
			String reportPath, String reportDefineId) {
		// Source priority: a Base64 XML config stored on the ViewReport, then a separately stored
		// definition by id, which overrides it when found, then the file named by the resource.
		Document reportObject = null;
		String configDocStr = viewReport.getFastPivot_frConfig();
		// The literal string "null" is treated like a missing config, as is "".
		if (configDocStr != null && !"".equals(configDocStr) && !"null".equals(configDocStr)) {
			configDocStr = Base64Util.Base64Decode(configDocStr);
			reportObject = XMLUtils.string2Doc(configDocStr);
		}
		// Returns the given document untouched when the id is empty or unknown, so the decoded
		// config survives in that case.
		reportObject = ShowReportUtils.getDocumentByReportDefineId(reportDefineId, reportObject);
		ShowFastReportService sfr = new ShowFastReportService();
		// The resource path is read only when neither stored source produced a document.
		if (reportObject == null)// 未取到时按资源路径读取报表定义
		{
			String serverPath = viewReport.getServerPath();
			reportObject = getFastPivotDocument(reportId, reportPath,
					serverPath);
		}
		return reportObject;
	}
	
	/**
	 * 使用单独存储的报表定义ID获取定义
	 * 
	 * @param reportDefineId
	 *            报表定义id
	 * @param reportObject
	 *            Document
	 * @return Document
	 */
	public static Document getDocumentByReportDefineId(String reportDefineId,
			Document reportObject) {
		// Empty or null ids leave reportObject as passed in, and so does an id with no
		// ReportConfig.
		if (reportDefineId != null && !"".equals(reportDefineId)) {
			ReportConfig reportConfig = ReportConfigManager.getInstance()
					.getReportConfig(reportDefineId);
			if (reportConfig != null) {
				reportObject = reportConfig.getDoc();
			}
		}
		return reportObject;
	}
	
	/**
	 * 得到报表对象
	 * 
	 * @param reportId
	 *            资源ID
	 * @param reportPath
	 *            文件路径
	 * @param serverPath
	 *            报表路径
	 * @return Document
	 */
	public static Document getFastPivotDocument(String reportId,
			String reportPath, String serverPath) {
		Document reportObject = null;
		SAXBuilder sb = new SAXBuilder();
		Map<String, String> map = SourceUtil.loadReportConfig();
		// Caching is used only when the config key "alwaysReloadDefine" is not "yes", and only for
		// all-digit resource ids; reportId must not be null because matches is called on it.
		boolean useReportCache = "yes".equals(map.get("alwaysReloadDefine"));
		// 资源ID存在并且是业务报表
		if (useReportCache == false && reportId.matches("[0-9]+")) {
			// The cache holds a serialized jdom Document; a hit returns at once and skips the file
			// read and the cache save below.
			try {
				InputStream cacheStream = CacheReportDefineClass
						.readReportDefine(reportId);
				if (cacheStream != null) {
					ObjectInputStream documentStream = new ObjectInputStream(
							cacheStream);
					reportObject = (Document) documentStream.readObject();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

			if (reportObject != null) {
				return reportObject;
			}
		}

		// Path priority: the given server path, then the res_server_path column for the id, then
		// reportPath + reportId + ".xml".
		if (serverPath == null || "".equals(serverPath.trim())) {
			serverPath = queryResServerPath(reportId);
			if (serverPath == null || "".equals(serverPath.trim())) {
				// reportPath gets forward slashes and a trailing "/", so "d:\\rp" with id 7 gives
				// "d:/rp/7.xml".
				reportPath = reportPath.replace("\\", "/");
				if (!reportPath.endsWith("/")) {
					reportPath = reportPath + "/";
				}
				serverPath = reportPath + reportId + ".xml";
			}
		}

		if (!serverPath.endsWith(".xml")) {
		}
		serverPath = serverPath.replace("///", "/");
		serverPath = serverPath.replace("//", "/");
		IDataReader idr = null;
		InputStream is = null;
		try {
			idr = IOManagerUtils.getReader();
			// A ".raq" path is read as its ".xml" twin: "x/sales.raq" becomes "x/sales.xml".
			if (serverPath.endsWith(".raq")) {
				serverPath = serverPath.substring(0, serverPath.length() - 3)
						+ "xml";
			}
			is = idr.getInputStream(serverPath);
			// SAXBuilder.build throws if the stream is null, which the catch below logs at debug
			// level and reportObject stays null.
			reportObject = sb.build(is);
		} catch (Exception e) {
			GEZLoggerManager.logEnterMethod(
							"SR",
							GEZLoggerManager.LOGLEVEL_DEBUG,
							"文件" + serverPath + "读取失败",
							new Object[0]);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (idr != null)
				idr.close();
		}
		// The save runs even when parsing failed, and its errors are ignored so they never affect
		// the returned document.
		if (useReportCache == false) {
			try {
				CacheReportDefineClass.saveReport(reportId);
			} catch (Throwable e) {
			}
		}
		return reportObject;
	}
	
	/**
	 * 通过资源ID获取资源路径
	 * 
	 * @param resID
	 *            资源id
	 * @return String
	 */
	private static String queryResServerPath(String resID) {
		// Only all-digit ids reach the query, so the id is joined into the SQL as a number;
		// anything else returns null.
		if (!resID.matches("[0-9]+")) {
			return null;
		}
		DBAccess dba = new DBAccess();
		String sql = "select res_server_path from t_res where res_id="
				+ resID;
		ResultSet rs = null;
		try {
			rs = dba.executeQuery(sql);
			// No matching row yields "", which the caller treats like a missing path.
			if (!rs.next()) {
				return "";
			} else {
				return rs.getString("res_server_path");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// The return value is computed before finally closes the result set and the
			// connection.
			return "";
		} finally {
			try {
				rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			dba.close();
		}
	}
	
	/**
	 * 获得秀显枢轴报表模式的报表对象
	 * 
	 * @param viewReport
	 *            ViewReport
	 * @param reportId
	 *            资源ID
	 * @param userId
	 *            用户ID
	 * @param reportPath
	 *            报表相对路径
	 * @param reportDefineId
	 *            单独存储的报表定义ID
	 * @return Document
	 */
	public static Document getPivotObject(ViewReport viewReport, String reportId, String userId, String reportPath,
			String reportDefineId) {
		// Same source order as getFastObject, but only null is checked here, so an empty config
		// string is still decoded and parsed.
		Document reportObject = null;
		String configDocStr = viewReport.getFastPivot_frConfig();
		if (configDocStr != null) {
			configDocStr = Base64Util.Base64Decode(configDocStr);
			reportObject = XMLUtils.string2Doc(configDocStr);
		}
		// A stored definition found by id replaces whatever the decoded config produced.
		reportObject = getDocumentByReportDefineId(reportDefineId, reportObject);
		ShowPivotReportService spr = new ShowPivotReportService();
		// Falls back to the resource file, which also consults the serialized document cache.
		if (reportObject == null) {// 未取到时按资源路径读取报表定义
			String serverPath = viewReport.getServerPath();
			reportObject = getFastPivotDocument(reportId, reportPath, serverPath);
		}

		return reportObject;
	}
	
	/**
	 * getReport 根据SubReportConfig得到IReport
	 * 
	 * @param config
	 *            SubReportConfig
	 * @return IReport 报表对象
	 * @throws Exception
	 */
	public static IReport getReport(SubReportConfig config) throws Exception {
		IReport report = null;
		CacheManager cache = CacheManager.getInstance();
		InputStream in;
		byte urlType = config.getURLType();
		String url = config.getURL();
		// URL type 0 is a path in the report store, read as a single complex definition (type 18);
		// type 3 is a definition already held in the config.
		if (urlType == 0) {
			report = (IReport) ShowReportUtils.getReportDefineWithPath(config
					.getURL(), 18);
		} else if (urlType == 3) {
			// Type 3 needs an embedded ReportDefine; the cast fails for other IReport kinds.
			report = (ReportDefine) config.getSubReportDefine();
		} else {
			in = null;
			// Type 1 reads a local file and type 2 opens a URL stream; the stream is closed after
			// ReportUtils has read it.
			switch (urlType) {
			case 1:
				in = new FileInputStream(url);
				break;
			case 2:
				in = new URL(url).openStream();
				break;
			}
			report = (ReportDefine) ReportUtils.read(in);
			in.close();
		}
		return report;
	}
	
	/**
	 * 获取组合报表中子报表的所有数据集
	 * 
	 * @param srmd
	 *            SubReportMetaData 子报表元数据
	 * @param input
	 *            int 报表输入参数
	 * @return Context 上下文对象
	 */
	public static Context setCombineRp(SubReportMetaData srmd, int input) {
		// Builds a fresh context holding only data sources; parameters are added later by the
		// caller.
		Context ctx = new Context();
		if (srmd != null) {
			for (int i = 0; i < srmd.getSubReportCount(); i++) {
				SubReportConfig src = srmd.getSubReportConfig(i);
				if (src != null) {
					try {
						// Sub reports are located by their "type-name" names rather than their
						// URLs.
						ReportDefine subReportDefine = daucFilteReport(src);
						// The loaded definition is stored back on the config, so later rendering
						// reuses it instead of reading the file again.
						src.setSubReportDefine(subReportDefine);
						DataSetMetaData dsmd = subReportDefine.getDataSetMetaData();
						if (dsmd != null) {
							for (int j = 0; j < dsmd.getDataSetConfigCount(); j++) {
								try {
									ctx = setDataSource(ctx, dsmd.getDataSetConfig(j), input);
								} catch (Throwable e) {
									// One failing data set skips the rest of that sub report's
									// data sets but not the other sub reports.
									break;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return ctx;
	}
	
	/**
	 * getSubReportContext 获取主报表所有数据集(包括主报表及子报表,因为一个报表里既可以包含组合报表,也可以包含复杂报表)
	 * 
	 * @param srmd
	 *            SubReportMetaData
	 * @param input
	 *            int
	 * @return Context
	 */
	public static Context getSubReportContext(SubReportMetaData srmd, int input) {
		// Sub reports that already carry a definition are not read again; only their data sources
		// are registered.
		Context ctx = new Context(); // 存放数据集上下文
		if (srmd != null) {
			for (int i = 0; i < srmd.getSubReportCount(); i++) {
				SubReportConfig src = srmd.getSubReportConfig(i);
				if (src != null) {
					String srcPath = "";
					try {
						IReport subReportDefine = src.getSubReportDefine();
						if (subReportDefine == null) {
							// For a store-relative URL the path is built as physical root + main
							// directory + "/" + URL and then stripped back to a relative path
							// below.
							if (src.getURLType() == 0) {
								srcPath = PathUtils.getAppPhyPath() + Context.getMainDir() + "/"
										+ src.getURL();
							} else {
								srcPath = src.getURL();
							}
							// For example root "/app", main dir "/reportFiles" and URL "a.raq"
							// give "/app/reportFiles/a.raq", then "/reportFiles/a.raq".
							srcPath = srcPath.replace(PathUtils.getAppPhyPath(), "");
							srcPath = srcPath.replace("//", "/");
							if (subReportDefine == null) {
								subReportDefine = (ReportDefine) ShowReportUtils.getReportInputStream(srcPath);
							}
							// Caching the definition on the config means a second call for the
							// same report skips the file read.
							src.setSubReportDefine(subReportDefine);
						}
						
						// If the read failed, the exception was thrown before this line, and the
						// catch below skips this sub report.
						DataSetMetaData dsmd = subReportDefine.getDataSetMetaData();
						if (dsmd != null) {
							for (int j = 0; j < dsmd.getDataSetConfigCount(); j++) {
								try {
									ctx = setDataSource(ctx, dsmd.getDataSetConfig(j), input);
								} catch (Throwable e1) {
									break;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return ctx;
	}
	
	/**
	 * 设置报表参数值
	 * 
	 * @param ctx
	 *            Context 上下文对象
	 * @param attrs
	 *            Map 参数列表
	 * @param vr
	 *            ViewReport 报表对象
	 */
	public static void setParamValue(Context ctx, Map attrs, ViewReport vr) {
		// Every attribute becomes a report parameter except resName, resType, resID and null
		// values; the ViewReport is not used.
		Set set = attrs.keySet();
		for (Object o : set) {
			String targetValue = o.toString();
			if (!("resName".equals(targetValue) || "resType".equals(targetValue)
					|| "resID".equals(targetValue) || attrs.get(targetValue) == null)) {
				ctx.setParamValue(targetValue, attrs.get(targetValue));
			}
		}
	}
	
	/**
	 * 设置报表数据源
	 * 
	 * @param ctx
	 *            Context 上下文对象
	 * @param dsc
	 *            DataSetConfig 数据集对象
	 * @param input
	 *            int 输入类型
	 * @return Context DataSetConfig
	 * @throws Throwable
	 */
	public static Context setDataSource(Context ctx, DataSetConfig dsc, int input) throws Throwable {
		// In "alone_model" data source mode nothing is registered and the context comes back
		// unchanged.
		if ("alone_model"
				.equals(ReadConfInfo.getProperty("sys_datasourceName")))
			return ctx;
		String dsName = dsc.getDataSourceName();

		// A data set with no data source name is looked up as "demo".
		if (dsName == null || "".equals(dsName)) {
			dsName = "demo";
		}
		// The shared init context gets the data source under the looked-up name and is stored
		// back, so later reports see it too.
		Context c = Context.getInitCtx();
		Object[] dsm_objs = initManagerInstance();
		IDBManager idb = (IDBManager) dsm_objs[0];
		
		// The manager is released right after the lookup; only the DataSource object is kept.
		DataSource ds1 = idb.getDataSource(dsName);
		idb.release();
		if (ds1 != null) {
			// The password is replaced by PwdUtils.encrypt of itself before the DataSource is
			// registered as a connection factory.
			ds1.setPassword(PwdUtils.encrypt(ds1.getPassword()));
			DataSourceConfig dasc1 = new DataSourceConfig();
			dasc1.setDBType(ds1.getDBType());
			dasc1.setClientCharset(ds1.getClientCharset());
			dasc1.setDBCharset(ds1.getDBCharset());
			dasc1.setNeedTranContent(ds1.getNeedTranContent());
			dasc1.setNeedTranSentence(ds1.getNeedTranSentence());
			// Only charset, type and translation flags are copied into the config; the connection
			// itself comes from the DataSource set as factory.
			c.setDataSourceConfig(dsName, dasc1);
			c.setConnectionFactory(dsName, ds1);
			Context.setInitCtx(c);
			// 后台运算
			ctx.setDataSourceConfig(dsc.getDataSourceName(), dasc1);
			ctx.setConnectionFactory(dsc.getDataSourceName(), ds1);
		}
		return ctx;
	}
	
	/**
	 * initManagerInstance 初始化数据源和语句管理器
	 * 
	 * @throws Throwable
	 * @return Object[]
	 */
	public static Object[] initManagerInstance() throws Throwable {
		// Slot 0 holds the DB manager and slot 1 the DS manager; a failure leaves both slots null
		// and is only printed.
		Object[] rlt = new Object[2];
		try {
			rlt[0] = DataManagerUtils.newDBManager();
			rlt[1] = DataManagerUtils.newDSManager();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rlt;
	}
	
	/**
	 * daucFilteReport 获取子报表定义
	 * 
	 * @param src
	 *            SubReportConfig
	 * @throws Exception
	 * @return ReportDefine
	 */
	public static ReportDefine daucFilteReport(SubReportConfig src)
			throws Exception {
		// Returns null for a config with no name; otherwise the name must hold a '-' separating
		// type from file.
		ReportDefine rlt = null;
		String subRaqName = src.getName();
		if (subRaqName == null || "".equals(subRaqName)) {
			return null;
		}
		// 去除前后多余的空格
		subRaqName = subRaqName.trim();
		// For example "2-sales.raq" splits into type "2" and name "sales.raq"; a name without '-'
		// makes substring throw.
		int splitCharPos = subRaqName.indexOf("-");
		String tempSubRaqType = subRaqName.substring(0, splitCharPos); // 子报表类型
		String tempSubRaqName = subRaqName.substring(splitCharPos + 1); // 真正的子报表名称
		// 获取当前用户的报表默认存储路径
		String prefix = getCombinRaqPrefix(tempSubRaqType);
		// The type picks the directory: 1 fast, 2 pivot, 3 freedom, 4 graph combination paths; any
		// other type gives an empty prefix, so the bare name is read.
		String subRaqPath = prefix + tempSubRaqName;
		IDataReader reader = null;
		InputStream is = null;
		reader = IOManagerUtils.getReader();
		try {
			is = reader.getInputStream(subRaqPath);
			ReportDefine subReportDefine = (ReportDefine) ReportUtils.read(is);
			rlt = subReportDefine;
		} finally {
			// Both the stream and the reader are closed even when reading fails; the read error
			// then propagates to the caller.
			is.close();
			reader.close();
		}
		return rlt;
	}
	
	/**
	 * 组合报表前缀
	 * 
	 * @param reportType
	 * @return
	 */
	private static String getCombinRaqPrefix(String reportType) {
		// Unknown type strings return "", not null, so the caller's string concatenation still
		// works.
		String reportPrefix = "";
		if ("1".equals(reportType)) {
			reportPrefix = NGRPathUtils.getCombinFastRaqFilePath();
		} else if ("2".equals(reportType)) {
			reportPrefix = NGRPathUtils.getCombinPivotRaqFilePath();
		} else if ("3".equals(reportType)) {
			reportPrefix = NGRPathUtils.getCombinFreedomRaqFilePath();
		} else if ("4".equals(reportType)) {
			reportPrefix = NGRPathUtils.getCombinGraphRaqFilePath();
		}
		return reportPrefix;
	}
	
	/**
	 * Registers the given DataSource in the shared init context under the data set's data source
	 * name, with a fixed DB type of 10.
	 */
	public static void setInputDataSource(DataSetConfig dsc, DataSource ds){
		DataSourceConfig dasc = new DataSourceConfig();
		dasc.setDBType(10);
		
		// The client charset is taken from the data source's DB charset, so both charsets in the
		// config are the same.
		dasc.setClientCharset(ds.getDBCharset());
		dasc.setDBCharset(ds.getDBCharset());
		dasc.setNeedTranContent(ds.getNeedTranContent());
		dasc.setNeedTranSentence(ds.getNeedTranSentence());
		
		Context.getInitCtx().setDataSourceConfig(dsc.getDataSourceName(), dasc);		
		Context.getInitCtx().setConnectionFactory(dsc.getDataSourceName(), ds);
		
	}

	/**
	 * Returns an absolute argument file path for file-based report types, a query prefix for type
	 * 64, and the raw argument otherwise.
	 */
	public static String getArgFile(int reportType, String reportName, String arg) throws Exception {// 取得报表参数文件路径
		String result = null;
		if (reportType == 12
				|| reportType == 13 || reportType == 14 || reportType == 15
				|| reportType == 17 || reportType == 18
				|| reportType == 10009) {
			// With no explicit argument the file name defaults to the report name plus "_arg.raq",
			// so "sales" gives "sales_arg.raq".
			result = arg;
			if (result == null || "".equals(result)) {
				result = reportName + "_arg.raq";
			}

			// Types 13, 18 and 10009 look in the shared argument directory; 12, 14, 15 and 17 look
			// in the report type directory.
			if (reportType == 13 || reportType == 18
					|| reportType == 10009) {
				result = ShowReportUtils.getReportArgPath(reportType)
						+ File.separator + result;
			} else {
				result = getReportPath(reportType) + File.separator + result;
			}
			// An existing file comes back with forward slashes; a missing one gives "", so callers
			// can test for emptiness.
			if (new File(result).exists()) {
				return result.replaceAll("\\\\", "/");
			} else {
				return "";
			}
		} else if (reportType == 64) {
			if (arg != null) {
				int sp = arg.indexOf("&");
				// For type 64 only the text before the first '&' is kept, for example "p.raq&x=1"
				// gives "p.raq"; with no '&', or '&' at position 0, the result is null.
				if (sp > 0) {
					result = arg.substring(0, (int) sp);
				}
			}
		} else {
			// Other types pass the argument through unchanged, including null.
			result = arg;
		}
		return result;
	}
	
	/**
	 * getArgReportIsExist 判断参数文件是否存在
	 * 
	 * @param arg
	 *            String 参数文件路径
	 * @param is
	 *            InputStream 参数文件输入流
	 * @return InputStream 参数文件输入流
	 * @throws Exception
	 */
	public static InputStream getArgReportIsExist(String arg, InputStream is)
			throws Exception {
		// The incoming stream argument is overwritten and never read; the result comes from the
		// reader lookups below.
		String fileName = arg;
		IDataReader idr = null;
		try {

			idr = IOManagerUtils.getReader();
			is = idr.getInputStream(fileName);
			// Fallback order: the path as given, then under the physical root, then under the real
			// path plus main directory.
			if (is == null) {
				is = idr.getInputStream(PathUtils.getAppPhyPath() + "/"
						+ fileName);
			}
			// This attempt uses File.separator and no slash after the real path, so the result
			// depends on how getAppRealPath ends.
			if (is == null) {
				is = idr.getInputStream(PathUtils.getAppRealPath()
						+ Context.getMainDir() + File.separator + fileName);
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (idr != null) {
				idr.close();
			}
		}

		return is;
	}
	
	/**
	 * getReportArgPath 获取报表参数存放路径
	 * 
	 * @param reportType
	 *            int 资源类型
	 * @return String 参数存放路径
	 * @throws Exception
	 */
	public static String getReportArgPath(int reportType) throws Exception {
		// The reportType argument is not consulted; every type gets the same argPath.
		String result = "";
		result = argPath;
		return result;
	}
	
	/**
	 * getReportPath 获得报表相对路径
	 * 
	 * @param reportType
	 *            String 资源类型
	 * @param attrs
	 *            Map 参数
	 * @return String 报表路径
	 * @throws Exception
	 */
	public static String getReportPath(String reportType, Map attrs) throws Exception {
		String result = null;
		// Only the map lookup is returned; unknown types give null.
		result = (String) ShowReportUtils.raqPath.get(reportType);
		if ("13".equals(reportType) || "18".equals(reportType)
				|| "10009".equals(reportType)) {
			Object raqmodel = attrs.get("raqmodel");
			if (raqmodel == null || "".equals(raqmodel)) {
				if ("18".equals(reportType) || "10009".equals(reportType)) {
					raqmodel = "complex";
				} else {
					raqmodel = "freedom";
				}
			}
		}
		return result;
	}
	
	/**
	 * setReportBean 
	 * @param sr  主报表对象
	 * @param reportType 主报表类型
	 * @param showType 显示类型
	 * @param rd  主报表定义
	 * @param ctx 主报表上下文
	 * @return String 随机生成bean
	 */
	public static String setReportBean(ShowReport sr, int reportType, String showType,
			Object rd, Context ctx) {
		// Besides naming the bean, this stores sub report definitions on the ShowReport under
		// names derived from it.
		Random rnd = new Random();
		// Format is "bean_" + a random number from 0 to 99 + "_" + current milliseconds + "_" +
		// counter, for example "bean_42_123456_7".
		String result = "bean_" + rnd.nextInt(100) + "_"
				+ System.currentTimeMillis() + "_" + (beanCounter++);
		saveSubReport(sr, reportType, showType, rd, result);
		
		return result;
	}

	/**
	 * 存储子报表
	 * @param sr
	 * @param reportType
	 * @param showType
	 * @param rd
	 * @param what
	 */
	public static void saveSubReport(ShowReport sr, int reportType, String showType, Object rd,
			String what) {

		// Only the "viewReport" display with type 10010 stores anything; all other combinations
		// leave sr unchanged.
		if ("viewReport".equals(showType)) {
			if (10010 == reportType) {//复杂报表
				ReportGroup rg = (ReportGroup) rd;
				SubReportMetaData rmd = rg.getReportMetaData();
				for (int i = 0; i < rmd.getSubReportCount(); i++) {
					SubReportConfig config = rmd.getSubReportConfig(i);
					String url = config.getURL();
					try {
						ReportDefine define = (ReportDefine) ShowReportUtils
								.getReportDefineWithPath(url, 18);
						// A null definition is retried with the main directory prefixed to the sub
						// report URL.
						if (define == null) {
							define = (ReportDefine) ShowReportUtils
									.getReportDefineWithPath(Context
											.getMainDir()
											+ "/" + config.getURL(), 18);
						}
						ReportDefine newrd = define;
						String beantemp = "";
						// Sub report keys are the bean name plus "_" plus the sub report name, for
						// example "bean_42_123456_7_top".
						beantemp = what + "_" + config.getName();
						// The same definition object is stored twice, under the plain key and
						// under the key ending in "_temp".
						sr.getReport().putSubReport(beantemp + "_temp", newrd);
						sr.getReport().putSubReport(beantemp, newrd);
					} catch (Exception e) {
					}
				}
			}
		}
	}
	/**
	 * setReportBean
	 * @param reportType 报表类型
	 * @return 随机生成bean
	 */
	public static String setReportBean(int reportType) {
		// Unlike the other generators, the middle part is the report type, not the time, for
		// example "bean_5_18_3" for type 18.
		Random rnd = new Random();
		String result = "bean_" + rnd.nextInt(100) + "_" + reportType + "_"
				+ (beanCounter++);
		return result;
	}

	/**
	 * getParams
	 * @param ui 用户信息
	 * @return Map 参数表
	 */
	public static Map getParams(String reportId, UserInfo ui,
			StringBuffer orgList, StringBuffer roleList, String sysTime,
			Map attrs) throws Throwable {
		// URL parameters are built first and macros are added on top, so a macro key overwrites a
		// URL parameter of the same name.
		Map paramMap = null;
		try {
			// "-1" marks a missing user; getUrlParams then leaves the sys_UserID placeholder as it
			// is.
			String userId = "-1";
			if(ui != null) {
				userId = ui.getUserId();
			}
			// An exception in either step is printed and paramMap keeps its last value, which is
			// null if the first step failed.
			paramMap = getUrlParams(userId, orgList, roleList, sysTime, attrs);
			paramMap = getMacrosParams(reportId, ui, paramMap, attrs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paramMap;
	}
	
	/**
	 * getParams
	 * @param paramMap 参数表
	 * @return StringBuffer 参数串
	 */
	public static StringBuffer getParams(Map paramMap) {
		// Joins entries as "name=value;", so {a=1} gives "a=1;"; every value must be a String or
		// null.
		StringBuffer params = new StringBuffer();
		Iterator keys = paramMap.keySet().iterator();
		while (keys.hasNext()) {
			String paramName = (String) keys.next();
			String paramValue = (String) paramMap.get(paramName);
			// A null value is written as the text "null".
			params.append(paramName).append("=").append(paramValue).append(";");
		}
		return params;
	}
	
	/**
	 * getUrlParams
	 * @param userId String
	 * @param orgList StringBuffer
	 * @param roleList StringBuffer
	 * @param sysTime String
	 * @param attrs Map
	 * @return Map 参数表
	 * @throws Exception
	 */
	public static Map getUrlParams(String userId, StringBuffer orgList,
			StringBuffer roleList, String sysTime, Map attrs)
			throws Exception {
		// The user id is stored under both spellings; an attribute of the same name put later
		// overwrites it.
		Map paramMap = new HashMap();
		paramMap.put("userID", userId);
		paramMap.put("userId", userId);
		// Every attribute value must be a String and non-null, because it is cast and re-encoded
		// below.
		Iterator names = attrs.keySet().iterator();
		while (names != null && names.hasNext()) {
			String paramName = (String) names.next();
			String paramValue = (String) attrs.get(paramName);
			// Re-reads the value's ISO8859-1 bytes as GB2312, so a value decoded with the wrong
			// charset gets its Chinese characters back.
			paramValue = new String(paramValue.getBytes("ISO8859_1"), "GB2312");
			// Placeholder values are swapped for real data: sys_UserID for the user id, sys_Orgs
			// and sys_Roles for comma lists, sys_time for the given time.
			if (!("-1".equals(userId)) && "sys_UserID".equals(paramValue)) {
				paramValue = userId;
			} else if (orgList != null && "sys_Orgs".equals(paramValue)) {
				paramValue = orgList.toString();
			} else if (roleList != null && "sys_Roles".equals(paramValue)) {
				paramValue = roleList.toString();
			} else if ("sys_time".equals(paramValue)) {
				paramValue = sysTime;
			}
			paramMap.put(paramName, paramValue);
		}
		return paramMap;
	}
	
	/**
	 * getMacrosParams
	 * @param reportId String 报表ID
	 * @param ui UserInfo 用户信息对象
	 * @param paramMap Map 当前参数表
	 * @return Map 参数表
	 */
	public static Map getMacrosParams(String reportId, UserInfo ui, Map paramMap, Map attrs)
			throws Throwable {
		boolean hasmacros = false;
		if ((reportId != null || "".equals(reportId)) && ui != null) {
			// Macro ids for the resource are resolved to this user's macro values, and each value
			// is read as "k1=v1;k2=v2".
			List macros = MacroUtils.getResourceMacros(reportId + "");
			for (int i = 0; macros != null && i < macros.size(); i++) {
				// 存放宏ID
				int macroId = ((Integer) macros.get(i)).intValue();
				// 存放宏参数
				String macroValue = ui.getMacroValue(macroId);
				// A macro the user has no value for is skipped.
				if (macroValue == null) {
					continue;
				}
				// 设置参数
				String[] values = macroValue.split(";");
				// Pairs without '=' are ignored; for "a=1;b" only a gets set to "1".
				for (int j = 0; j < values.length; j++) {
					int pos = values[j].indexOf("=");
					// Only the first '=' splits, so "f=x=y" sets f to "x=y".
					if (pos != -1) {
						hasmacros = true;
						paramMap.put(values[j].substring(0, pos), values[j]
								.substring(pos + 1, values[j].length()));
					}
				}
			}
		}
		// hasmacros is "1" when at least one pair was applied, else "0", so it is always present
		// in the result.
		if (hasmacros) {
			paramMap.put("hasmacros", "1");
		} else {
			paramMap.put("hasmacros", "0");
		}
		return paramMap;
	}
	
	/**
	 * getOrgs
	 * @param orgstemp Object 对象
	 * @return StringBuffer 字符缓存
	 */
	public static StringBuffer getOrgs(Object orgstemp) {
		// A null input returns null; an empty int array returns an empty buffer.
		int[] orgs = new int[0];
		if (orgstemp == null) {
			return null;
		}
		// The object must be an int array; other types throw ClassCastException.
		orgs = (int[])orgstemp;
		StringBuffer orgList = new StringBuffer();
		for (int i = 0; i < orgs.length; i++) {
			orgList.append(orgs[i]);
			// Breaks before the last comma, so {3,5,8} gives "3,5,8" with no trailing separator.
			if (i == orgs.length - 1) {
				break;
			}
			orgList.append(",");
		}
		return orgList;
	}

	/**
	 * getRoles
	 * @param rolestemp Object 对象
	 * @return StringBuffer 字符缓存
	 */
	public static StringBuffer getRoles(Object rolestemp) {
		// Same joining as getOrgs: {1,2} gives "1,2", null gives null.
		int[] roles = new int[0];
		if (rolestemp == null) {
			return null;
		}
		roles = (int[])rolestemp;
		StringBuffer orgList = new StringBuffer();
		for (int i = 0; i < roles.length; i++) {
			orgList.append(roles[i]);
			if (i == roles.length - 1) {
				break;
			}
			orgList.append(",");
		}
		return orgList;
	}
	
	/**
	 * 一个工厂方法新建IShowReport对象，并为sr对象设置属性.
	 * 
	 * @param request
	 * @return
	 * @throws Exception 
	 */
	public static IShowReport newIShowReport(HttpServletRequest request) throws Exception {
		// Builds the report object for a servlet request: parameters, instance, attributes, then
		// an optional listener that may replace it.
		GEZLoggerManager.logEnterMethod("SR", GEZLoggerManager.LOGLEVEL_DEBUG,
				"进入方法newIShowReport(HttpServletRequest request)",
				new Object[] { request });
		// The start counter goes up before any step can fail, so it counts attempts, not
		// successes.
		SRPerfRecord.showReportStartNum++;
		PerformanceTestUtil pft = PerformanceTestUtil.getInstance();
		// A pfID already on the request skips the resource id lookup, and testStart then gets an
		// empty id.
		String pfID = (String) request.getAttribute("pfID");
		String resIDString = ""; // 报表ID
		// The resource id comes from "sys_fid", falling back to "resID", then "".
		if (pfID == null) {
			resIDString = com.ixrotor.show.utils.ParamUtils.getParameterFromRequest(request,
					"sys_fid", false, com.ixrotor.show.utils.ParamUtils.getParameterFromRequest(
							request, "resID", false, ""));
		}
		// The new pfID is stored on the request so a nested call in the same request does not look
		// up the id again.
		pfID = pft.testStart(resIDString);
		request.setAttribute("pfID", pfID);

		Map paramMap = null;
		IShowReport sr = null;
		try {
			// Errors are wrapped with id 1 for parameter preparation, id 2 for instance creation
			// and id 3 for the listener.
			paramMap = ShowReportUtils.prepareParams(request);
		} catch (Exception e) {
			throw new FendavikException("newIShowReport",
					GEZLoggerManager.LOGLEVEL_ERROR, "整理sr参数时出错", e,
					"{\"id\": 1}");
		}

		try {
			// setAttrs must come before the put, because the put goes into the map returned by
			// getAttrs.
			sr = ShowReportUtils.getShowReportInstance(paramMap);
			sr.setAttrs(paramMap);
			sr.getAttrs().put("request", request);
		} catch (Exception e) {
			throw new FendavikException("newIShowReport",
					GEZLoggerManager.LOGLEVEL_ERROR, "",
					e, "{\"id\": 2}");
		}

		// 系统集成接口实现
		String srListener = ParamUtil.getValueFromParamMap(paramMap,
				"showReportListener", "");
		if (srListener != null && !"".equals(srListener)) {
			try {
				// The listener class name comes from the "showReportListener" parameter and is
				// created by reflection.
				ShowReportListener listener = ViewReportUtils.newInstanceOf(srListener, ShowReportListener.class);
				sr.getAttrs().put("session", request.getSession());
				// The request is stored under the key "requset"; this is the key listeners read,
				// separate from "request" set above.
				sr.getAttrs().put("requset", request);
				// A listener may return a replacement report; null keeps the original.
				IShowReport tmpSr = listener.initShowReport(sr);
				if (tmpSr != null)
					sr = tmpSr;
			} catch (Exception e) {
				throw new FendavikException(
						"newIShowReport",
						GEZLoggerManager.LOGLEVEL_ERROR,
						"接口:"
								+ srListener
								+ "已经变更，对应解决方案请咨询厂商开发部门。",
						e, "{\"id\": 3}");
			}
		}

		GEZLoggerManager.logEnterMethod("SR",
				GEZLoggerManager.LOGLEVEL_DEBUG,
				"方法newIShowReport(String inputParam)返回值：",
				new Object[] { sr });
		return sr;
	}

	/**
	 * 一个工厂方法新建IShowReport对象，并为sr对象设置属性.
	 * 
	 * @param paramMap
	 * @return
	 * @throws Exception 
	 */
	public static IShowReport newIShowReport(Map paramMap) throws Exception {

		// 获得sr的参数map
		Map<String, String> requestMap = new HashMap<String, String>();

		IShowReport sr = null;
		try {
			// Copies every entry except session and request as a string; a value that fails
			// conversion is printed and left out.
			Set<String> keySet = paramMap.keySet();
			Iterator<String> it = keySet.iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				// String.valueOf turns a null value into the text "null".
				if (!("session".equals(key) || "request".equals(key))) {// 从paramMap中提取出除了session和request之外的其它参数，就是sr的参数。
					try{
						requestMap.put(key, String.valueOf(paramMap.get(key)));
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			// The copied map then goes through the same schema and style merge as request
			// parameters.
			requestMap = prepareParams(requestMap);
		} catch (Exception e) {
			throw new FendavikException("newIShowReport",
					GEZLoggerManager.LOGLEVEL_ERROR, "整理sr参数时出错", e,
					"{\"id\": 1}");
		}

		try {
			// The class is chosen from "conf_showReportClass" in the merged map, or from the
			// configuration.
			sr = ShowReportUtils.getShowReportInstance(requestMap);

			sr.setAttrs(requestMap);
			// Session and request objects are put back after setAttrs so they keep their original
			// types instead of the string copies.
			sr.getAttrs().put("requset", paramMap.get("requset"));
			sr.getAttrs().put("session", paramMap.get("session"));
		} catch (Exception e) {
			throw new FendavikException("newIShowReport",
					GEZLoggerManager.LOGLEVEL_ERROR, "",
					e, "{\"id\": 2}");
		}

		// 系统集成接口实现
		String srListener = ParamUtil.getValueFromParamMap(paramMap,
				"showReportListener", "");
		// Unlike the request variant, no session or request is added to the attributes before the
		// listener runs.
		if (srListener != null && !"".equals(srListener)) {
			try {
				ShowReportListener listener = ViewReportUtils.newInstanceOf(srListener, ShowReportListener.class);
				IShowReport tmpSr = listener.initShowReport(sr);
				if (tmpSr != null)
					sr = tmpSr;
			} catch (Exception e) {
				throw new FendavikException(
						"newIShowReport",
						GEZLoggerManager.LOGLEVEL_ERROR,
						"接口:"
								+ srListener
								+ "已经变更，对应解决方案请咨询厂商开发部门。",
						e, "{\"id\": 3}");
			}
		}
		return sr;
	}
	/**
	 * 返回IshowReport实例
	 *@param request
	 * @return
	 */
	public static IShowReport getShowReport(HttpServletRequest request){
		IShowReport sr = null;
		try{
			// Underscores become dots, so "com_x_MyReport" names the class com.x.MyReport; without
			// the parameter the configured class is used.
			String srClass = request.getParameter("conf_showReportClass");
			if(srClass != null && !"".equals(srClass)){
				srClass = srClass.replaceAll("_", ".");
			}else{
				srClass = ReadConfInfo.getPropery("conf_showReportClass");
			}
			sr = ViewReportUtils.newInstanceOf(srClass, IShowReport.class);
		}catch(Exception ex){
			// Any failure, including an unknown class, is printed and null is returned.
			ex.printStackTrace();
		}
		return sr;
	}
	/**
	 * 获得IShowReport对象。
	 * 
	 * @param paramMap
	 *            sr参数
	 * @return 返回IShowReport对象
	 * @throws Exception
	 */
	public static IShowReport getShowReportInstance(
			Map<String, String> paramMap) throws Exception {
		IShowReport sr = null;

		// The class comes from the parameter map first, with underscores turned into dots, then
		// from the configuration.
		String srClass = (String) paramMap.get("conf_showReportClass");
		if (srClass != null && !"".equals(srClass)) {
			srClass = srClass.replaceAll("_", ".");
		} else {
			srClass = ReadConfInfo.getPropery("conf_showReportClass");
		}

		// With neither set, SRComplexReport is used.
		if (srClass == null || "".equals(srClass)) {
			// 未配置时使用默认实现类
			srClass = "com.ixrotor.showReport.SRComplexReport";
		}

		// Creation failures are not caught here; newIShowReport wraps them with id 2.
		sr = ViewReportUtils.newInstanceOf(srClass, IShowReport.class);

		return sr;
	}

	/**
	 * 准备参数
	 * 
	 * @param request
	 * @return
	 * @throws Exception 
	 */
	public static Map<String, String> prepareParams(
			HttpServletRequest request) throws Exception {

		// Collects the request parameters into a map and hands it to the map-based prepareParams.
		Map<String, String> requestMap = ParamUtil
				.getRequestParams(request);
		requestMap = prepareParams(requestMap);
		return requestMap;
	}

	/**
	 * 合并请求参数、参数模式参数与样式参数
	 * @param requestMap
	 * @return
	 * @throws Exception
	 */
	public static Map<String, String> prepareParams(Map<String, String> requestMap) throws Exception {
		// A schema name listed in SRParamSchema.json is swapped for its pooled id; an unlisted
		// value is used as an id as it stands.
		String schemaId = ParamUtil.getValueFromParamMap(requestMap, "schemaId", "");// 获得参数模式ID
		if(schemaNamesMap.containsKey(schemaId)){
			schemaId = (String)schemaNamesMap.get(schemaId);
		}
		Map<String, String> schemaMap = ParamUtil.getSchemaParams(schemaId);// 获得参数模式中的参数列表

		// The merge map is reused for both passes; only its schema and style entries change
		// between them.
		Map<String, Map<String, String>> mergeMap = new HashMap<String, Map<String, String>>();
		mergeMap.put("requestParamsMap", requestMap);
		mergeMap.put("schemaParamsMap", schemaMap);
		mergeMap.put("styleMap", new HashMap<String, String>());
		Map<String, String> paramMap = ParamUtil.mergeParamMap(mergeMap);// 合并url参数与schema参数

		// resID is decoded once here so the style setup below sees the decoded value.
		ParamUtil.autoDecode("resID", paramMap);// 自动解码
		
		//处理结果里分页，初始化样式与样式配置参数
		Map<String, String> styleMap = ParamUtil.initStyleConfigParams(paramMap);
		
		//处理通过样式方案传递模版参数的发送
		if("".equals(schemaId)){
			// A schema given through the style settings is used only when the request named none;
			// an unknown name there leaves schemaId as "".
			if(styleMap.containsKey("schemaId")){
				if(schemaNamesMap.containsKey(styleMap.get("schemaId"))){
					schemaId = (String) schemaNamesMap.get(styleMap.get("schemaId"));
				}
				schemaMap = ParamUtil.getSchemaParams(schemaId);// 获得参数模式中的参数列表
				mergeMap.put("schemaParamsMap", schemaMap);
			}
		}
		// The second merge includes the style parameters built from the first merge result.
		mergeMap.put("styleMap", styleMap);
		// Parameter values are decoded only after both merges, so schema and style values are
		// decoded too.
		paramMap = ParamUtil.mergeParamMap(mergeMap);// 合并样式参数

		//处理参数值的解码。
		paramMap = ParamUtil.decodeParams(paramMap);

		return paramMap;
	}
	
	/**
	 * Only type 18 gets an engine; every other type returns null.
	 */
	public static ReportEngine calcComplexShowReport(ShowReport showReport)throws FendavikException {
		int reportType = showReport.getReportType();
		ReportEngine reportEngine = null;
		long time = 0;
		// The cache timeout stays 0 when definitions are always reloaded.
		if(!com.ixrotor.view.ReportConfig.isAlwaysReloadDefine()){
			time = com.ixrotor.view.ReportConfig.getCachedReportTimeout();
		}
		String reportName = "";
		String cacheId = "";
		// A first call caches the definition and writes reportName and cacheId into the attribute
		// map; later calls with both keys reuse that cache entry.
		if(reportType == 18){
			Map<String,String> params = showReport.getAttrMap(); 
			if( params == null || !params.containsKey("reportName") || !params.containsKey("cacheId") ){
				CacheManager cm = CacheManager.getInstance();
				Report report = showReport.getReport();
				if(report != null){
					Object reportObject = report.getReportDefine();
					if(reportObject instanceof ReportDefine){
						ReportDefine reportDefine = (ReportDefine)reportObject;
						Context tmpctx = report.getContext();
						// The context is cloned so static parameters, macros and evaluated
						// expressions do not change the report's own context.
						Context ctx  = ContextHelper.clone(tmpctx, false);
						
						// The session is copied onto the clone by hand, and expression evaluation
						// below reads it from the clone.
						ctx.setHttpSession(tmpctx.getHttpSession());
						try {
							// Static parameters go in before macros, and expressions are evaluated
							// last, so they see both; a failure is only printed.
							ContextHelper.putStaticParams(ctx,reportDefine.getStaticParamMetaData(), showReport.getAttrMap());
							ContextHelper.putStaticMacros(ctx,reportDefine.getStaticMacroMetaData(), showReport.getAttrMap());
							evaluateParamExpressions(ctx);
						} catch (Throwable e) {
							e.printStackTrace();
						}
						reportName = showReport.getBeanName();
						// If the bean name is already cached, a fresh name is generated so a
						// different definition does not replace the existing entry.
						if(cm.getReportEntry(reportName) != null){
							reportName = getBeanName();
						}
						// The cache entry is keyed by name, and the report cache inside it by
						// context and timeout; its id is what ReportEngine needs later.
						ReportEntry reportEntry = cm.cacheReportDefine(reportName, reportDefine);
						ReportCache cache = reportEntry.getReportCache(ctx, time);
						cacheId = cache.getId();
						// The report is computed now, so the engine built below works on a
						// calculated result.
						cache.getReport(false);
						// These keys make later calls for the same ShowReport take the reuse
						// branch.
						params.put("reportName", reportName);
						params.put("cacheId", cacheId);
					}
				}
			}else{
				reportName = params.get("reportName");
				cacheId = params.get("cacheId");
				try{
					// The name may arrive Base64 encoded; if decoding fails the raw value read
					// above is kept.
					reportName = Base64Util.Base64Decode(params.get("reportName"));
				}catch(Exception ex){
				}
			}
			try {
				// Engine creation errors are wrapped in a FendavikException with an empty JSON
				// detail.
				reportEngine = new ReportEngine(reportName, cacheId);
			} catch (Exception e) {
				throw new FendavikException("SR",GEZLoggerManager.LOGLEVEL_ERROR,"计算SR中的报表对象出错",e,"{}");
			}
		}
		return reportEngine;
	}
	
	// 计算参数中以"="开头或含"@"的表达式，并以结果替换参数值
	private static void evaluateParamExpressions(Context ctx) throws Throwable{
		// Without a session, expressions are calculated against a bare Context; with one, the
		// context is first initialized by ParamUtils.
		Context globalCtx = new Context();
		if(ctx.getHttpSession() != null){
			globalCtx.setHttpSession(ctx.getHttpSession());
			globalCtx = ParamUtils.initContext(0, globalCtx);
		}
		// Values are replaced while iterating the key set, which changes values but not keys.
		Map<Object,Object> paramMap = ctx.getParamMap(true);
		for(Object key:paramMap.keySet()){
			try {
				Object exp = paramMap.get(key);
				if(exp != null && exp instanceof String){
					// Only the first element returned by getAllParams is treated as the expression
					// text.
					List<Object> list = ParamUtils.getAllParams((String)exp);
					String _exp = (String)list.get(0);
					// A value counts as an expression when it contains "@" or starts with "=";
					// other strings stay as they are.
					if(_exp != null && !"".equals(_exp) && (_exp.indexOf("@") != -1 || "=".equals(_exp.substring(0, 1)))){
						// A leading "=" is removed, so "=1+2" is calculated as "1+2".
						if("=".equals(_exp.substring(0,1))){
							_exp = _exp.substring(1, ((String)exp).length());
						}
						Expression expCalc = new Expression(globalCtx, _exp);
						Object value = expCalc.calculate(globalCtx,false);
						// The calculated value, which need not be a String, replaces the
						// parameter; an error is printed and that parameter keeps its text.
						ctx.setParamValue((String)key, value);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same format as setReportBean without saving sub reports: "bean_", random 0 to 99,
	 * milliseconds and the shared counter.
	 */
	public static String getBeanName(){
		Random rnd = new Random();
		String result = "bean_" + rnd.nextInt(100) + "_"
				+ System.currentTimeMillis() + "_" + (beanCounter++);
		return result; 
	}
	
}
