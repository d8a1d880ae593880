/*
 * Wraps one cached report calculation, found by report name and cache id, and drives it through
 * calculation, after-calculation listeners, paging and after-paging listeners. calc first rewrites
 * cells of the cached report definition: sort markers, permission-based writable expressions,
 * auto-calc and validity expressions. It then computes the report, runs the listeners and pages
 * the result with the width and height set on this engine, trying up to three times. getPage later
 * reads the computed report, or one page of it, from the same cache. Static helpers move a cache
 * to a new id, interrupt a calculation and replace flash chart cells with exported images before
 * output.
 */
package com.ixrotor.view;

import com.fendavik.exception.FendavikException;
import com.runqian.base4.util.ReportError;
import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.usermodel.ByteMap;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IByteMap;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.graph.GraphProperty;
import com.runqian.report4.usermodel.input.DDListBox;
import com.runqian.report4.usermodel.input.IRegisterableESConfig;
import com.runqian.report4.usermodel.input.InputProperty;
import com.runqian.report4.usermodel.input.RegisteredEditStyle;
import com.runqian.report4.usermodel.input.RegisteredEditStyles;
import com.runqian.report4.usermodel.input.Validity;
import com.runqian.report4.util.ReportParser;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.view.listener.ViewReportListener;
import com.ixrotor.view.listener.ViewReportValidate;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportEngine {
	/**
	 * Set once by the constructor and used by every instance method.
	 */
	private ReportCache reportCache = null;
	/**
	 * Page size for paging. When both width and height are 0, the cache's default pager is used
	 * instead of a sized one.
	 */
	private float width = 0;
	private float height = 0;

	/**
	 * Only looks up the cache; nothing is computed until calc runs.
	 */
	public ReportEngine(String reportName, String cacheId) throws Exception {
		CacheManager cm = CacheManager.getInstance();
		reportCache = cm.getReportCache(reportName, cacheId);
	}

	public Context getContext() throws Exception {
		return reportCache.getContext();
	}

	public String getCacheId() throws Exception {
		return reportCache.getId();
	}

	public String getReportName() throws Exception {
		return reportCache.getReportEntry().getReportName();
	}

	public com.runqian.report4.usermodel.DataSetConfig getDataSetConfig(String dsName) {
		com.runqian.report4.usermodel.DataSetMetaData dsmd = reportCache.getReport().getDataSetMetaData();
		for (int i = 0; i < dsmd.getDataSetConfigCount(); i++) {
			com.runqian.report4.usermodel.DataSetConfig dataSetConfig = dsmd.getDataSetConfig(i);
			// Searches the computed report's dataset configs one by one for an exact name match.
			// Returns the first match or null; a null dsName throws NullPointerException.
			if (dsName.equals(dataSetConfig.getName())) {
				return dataSetConfig;
			}
		}
		return null;
	}

	private List<Map<String, Object>> cachedParams = new ArrayList<Map<String, Object>>();

	/**
	 * 删除导出目录中的统计图图片文件
	 * 
	 * @throws Exception
	 */
	public void resetFCGraph() throws Exception {
		// 导出后应该将图片除掉，避免图片残留在服务器上
		String exportImgPath = PathUtils.getAppPhyPath() + NGRPathUtils.getSWFPath() + "gezFlashPrint/exportImages/";
		// Every entry in the export images directory is deleted, not only chart images. A missing
		// directory lists as null, and then nothing happens.
		File imgDir = new File(exportImgPath);
		File[] images = imgDir.listFiles();
		int imageCount = images == null ? 0 : images.length;
		for (int i = 0; i < imageCount; i++) {
			File f = images[i];
			if (f.exists()) {
				f.delete();
			}
		}
		return;
	}

	/**
	 * Scans every visible cell of rpt for custom graphs of the flash chart class, checking a
	 * merged area only at its first cell, and rewrites each such cell in place. If a matching
	 * exported image exists, its bytes become the cell value and the file is deleted; otherwise
	 * the cell becomes a text notice. Returns true when at least one such cell was found, even if
	 * no image was, and rethrows any Throwable wrapped in Exception.
	 */
	public static boolean hasFCGraph(com.runqian.report4.usermodel.IReport rpt) throws Exception {
		boolean found = false;
		try {
			ReportParser rp = new ReportParser(rpt);
			int rowNum = rpt.getRowCount();
			short colNum = rpt.getColCount();
			// 动态统计图生成到文件系统中的
			String exportImgPath = PathUtils.getAppPhyPath() + NGRPathUtils.getSWFPath()
					+ "gezFlashPrint/exportImages/";
			File imgDir = new File(exportImgPath);
			File[] images = imgDir.listFiles();
			int imageCount = 0;
			if (images != null) {
				imageCount = images.length;
			}
			// Fallback image path, used when no exported file matches a chart's custom parameter.
			String pathStr = PathUtils.getAppPhyPath() + NGRPathUtils.getSWFPath()
					+ "reportcenter/res/flexdesigner/reportFiles/uploadImg/TFRAFE.tmp.jpg";
			for (int row = 1; row <= rowNum; row++) {
				if (rp.isRowVisible(row)) {
					for (short col = 1; col <= colNum; col++) {
						if (rp.isColVisible(col)) {
							// 可计算合并单元格
							if (!rp.isMerged(row, col) || rp.isMergedFirstCell(row, col, false)) {
								final com.runqian.report4.usermodel.INormalCell cell = rpt.getCell(row, col);
								GraphProperty gp = null;
								try {
									// A cell whose graph property cannot be read is reported as a
									// static chart and then skipped.
									gp = cell.getGraphProperty();
								} catch (Exception e) {
									System.out.println("静态统计图!" + e.getMessage());
								}
								if (gp != null) {
									byte graphType = gp.getType();
									if (graphType == -1) {
										// 自定义
										String customClass = gp.getCustomClass();
										if ("com.runqian.report5.flash.FlashChart".equals(customClass)) {
											found = true;
											String customP = cell.getGraphProperty().getCustomParam();
											// 生成的动态统计图是.jpg结尾的文件
											for (int i = 0; i < imageCount; i++) {
												File f = images[i];
												if (f.exists()) {
													String fileName = f.getName();
													// File names are read as 8 leading characters, a
													// Base64 part, an underscore suffix and a
													// 4-character extension. The part before the last
													// underscore is decoded and looked for inside the
													// chart's custom parameter. A name shorter than 12
													// characters, or one without an underscore, throws,
													// and the outer catch then ends the whole scan.
													String matchName = fileName.substring(8, fileName.length() - 4);
													matchName = Base64Util.Base64Decode(
															matchName.substring(0, matchName.lastIndexOf("_")));
													if (customP.indexOf(matchName) != -1) {
														pathStr = f.getPath();
														break;
													}
												}
											}
											if (cell.getExpMap() != null) {
												cell.getExpMap().remove((byte) 40);
											}
											File file = new File(pathStr);
											if (file.exists()) {
												FileInputStream fis = new FileInputStream(file);
												long tmp = file.length();
												byte image[] = new byte[(int) tmp];
												int numRead = 0;
												tmp = fis.read(image);
												for (int offset = 0; offset < image.length
														&& (numRead = fis.read(image, offset, image.length - offset)) >= 0; offset += numRead)
													;
												// Turns the chart into an image cell: type -63 with
												// the file bytes as value, graph cleared and cell
												// written back, after which the image file is
												// deleted.
												cell.setCellType((byte) -63);
												cell.setValue(image);
												cell.setGraphProperty(null);
												rpt.setCell(row, col, cell);
												fis.close();
												file.delete();
											} else {
												// 不可导出
												cell.setCellType((byte) -59);
												cell.setBackColor(-1);
												final String txtTips = "该区域为动态统计图，不支持导出和打印";
												cell.setValue(txtTips);
												cell.setGraphProperty(null);
												rpt.setCell(row, col, cell);
											}
										}
									} else {
										// Built-in graph types are left as they are.
										continue;
									}
								}
							}
						}
					}
				}
			}
		}catch (Throwable e) {
			e.printStackTrace();
			throw new Exception(e);
		}
		return found;
	}

	public static String refreshCache(String reportName, String cacheId) throws Exception {
		// Same as the three-argument form with cloneDataSet set to true.
		return refreshCache(reportName, cacheId, true);
	}

	/**
	 * Moves a cache's calculation state to a new cache in the same report entry and returns the
	 * new id, which callers must use from then on. The context is cloned before the old context is
	 * released and the old cache deleted, because the clone needs the source context intact. A
	 * null context means the cache has expired, and the method throws.
	 */
	public static String refreshCache(String reportName, String cacheId, boolean cloneDataSet) throws Exception {
		CacheManager cacheMgr = CacheManager.getInstance();
		ReportEntry entry = cacheMgr.getRemoteReportEntry(reportName);
		ReportCache cache = entry.getReportCache(cacheId);
		Context src = cache.getContext();
		if (src == null)
			throw new Exception("缓存已失效，请刷新页面！");
		Context newCtx = ContextHelper.clone(src, cloneDataSet); // 克隆上下文
		// The new cache is created with time 0, whereas calc passes the old cache's createTime.
		ReportCache newCache = entry.getReportCache(newCtx, 0L);
		cache.releaseContext();
		entry.deleteReportCache(cacheId); // 删除原缓存
		return newCache.getId();
	}

	public static void interruptCalc(String reportName, String cacheId) throws Exception {
		CacheManager cacheMgr = CacheManager.getInstance();
		// The cache is looked up afresh, so an engine instance is not needed to stop a running
		// calculation.
		ReportCache cache = cacheMgr.getReportCache(reportName, cacheId);
		cache.interrupt();
	}

	/**
	 * 
	 * 方法描述 ：取出已计算的报表，未计算时抛出异常 <br/>
	 * 传入参数：
	 * 
	 * @param listener
	 * @param reportName
	 * @param cacheIde
	 * @param req
	 * @return
	 * @throws Exception 返回类型：IReport
	 */
	public static IReport getReport(final ViewReportListener listener, String reportName, String cacheIde,
			final HttpServletRequest req) throws Exception {
		ReportEngine eng = new ReportEngine(reportName, cacheIde);
		// Page 0 asks for the whole computed report, so this throws if the cache has not been
		// calculated yet.
		return eng.getPage(listener, 0, req);
	}

	public boolean isCalculated() {
		// A cache counts as calculated once its createTime is positive; getPage refuses to run
		// before that.
		return reportCache.createTime() > 0;
	}

	/**
	 * Prepares the cached report definition and computes the report. With needPage true it pages
	 * the report and returns the page count; with needPage false it returns 1 right after the
	 * after-calculation listeners. Each attempt repeats the whole sequence. A ReportError or any
	 * other Throwable is swallowed on the first two attempts and rethrown on the third.
	 */
	public int calc(final ViewReportListener listener, boolean needPage, final HttpServletRequest req) throws Exception {
		int pageCount = 0;
		int tryNum = 3;
		StyleHelper.initStyleConfig();
		for (int j = 0; j < tryNum; j++) {
			try {
				// 再次计算需要重新获取IReport对象

				IReport rd = reportCache.getReportEntry().getReportDefine();
				boolean flag = false;
				IReport ir;
				Context ctx;
				// isLine is true when the definition's report type is 1, and it steers how
				// ViewReportValidate rewrites expressions.
				boolean isLine = rd.getReportType() == 1;
				for (int row = 1; row <= rd.getRowCount(); row++) {
					for (short col = 1; col <= rd.getColCount(); col++) {
						INormalCell inc = rd.getCell(row, col);
						if (inc != null) {
							// 为所有单元格增加排序标识位
							if (inc.getCustomPropertiesMap() == null) {
								IByteMap by = new ByteMap();
								inc.setCustomPropertiesMap(by);
							}
							inc.getCustomPropertiesMap().add((byte) -11, "asc");
							inc.getCustomPropertiesMap().add((byte) -10, "tempIndex");

							// The result holds a writable key only when custom property 127 is set
							// and parses. An empty value means there is no permission rule.
							JSONObject accessParamExp = buildAccessParam(inc.getCustomPropertiesMap());
							InputProperty ip = inc.getInputProperty();
							if (ip != null) {
								// A non-empty permission rule replaces the cell's writable
								// expression before isWritable is checked below, so it decides
								// whether the editor rewrite applies.
								if(accessParamExp.has("writable") && !"".equals(accessParamExp.getString("writable")))
									ip.setWritableExp(accessParamExp.getString("writable"));
								byte editType = ip.getEditStyle();
								// Edit styles above 20 are looked up as registered editors. Only
								// writable cells with a known editor get their auto-calc
								// rewritten.
								if (editType > 20) {
									RegisteredEditStyle editor = RegisteredEditStyles.getInstance()
											.getEditStyle(editType);
									if (ip.isWritable() && editor != null) {
										String rescfg = ((IRegisterableESConfig) ip.getEditConfig()).getConfigString();
										// For each ${name} in the editor config, once per name, a
										// getCellValue(${name},'name',$thisCellValueTemp); call is
										// put in front of the auto-calc expression; the
										// ${name}.toString() form is used when the placeholder is
										// followed by .toString(). For example, config x=${A1}+1
										// splits into x= and A1}+1 and yields
										// getCellValue(${A1},'A1',$thisCellValueTemp);. A
										// placeholder with nothing after its closing brace splits
										// into a single piece and is skipped.
										String[] argTemp = rescfg.split("\\$\\{");
										List<String> argList = new ArrayList<String>();
										boolean bool = false;
										String tmp = "";
										for (int argIndex = 1; argIndex < argTemp.length; argIndex++) {
											String[] temp = argTemp[argIndex].split("}");
											if (temp.length > 1 && !argList.contains(temp[0])) {
												argList.add(temp[0]);
												bool = true;
												if (temp[1].startsWith(".toString()")) {
													tmp += "getCellValue(${" + temp[0] + "}.toString(),'" + temp[0]
															+ "',$thisCellValueTemp);";
												} else {
													tmp += "getCellValue(${" + temp[0] + "},'" + temp[0]
															+ "',$thisCellValueTemp);";
												}
											}
										}
										String ac = ip.getAutoCalc();
										if (ac == null) {
											ac = "";
										}
										if (bool) {
											ac = tmp + ac;
											ip.setAutoCalc(ac);
											inc.setInputProperty(ip);
											rd.setCell(row, col, inc);
										}
									}
								}
								// Every non-empty auto-calc, rewritten or not, has its parameters
								// converted for JavaScript.
								String calcStr = ip.getAutoCalc();
								if (calcStr != null && !"".equals(calcStr)) {
									ip.setAutoCalc(ViewReportValidate.replaceParamForJs(ip.getAutoCalc(), isLine));
									inc.setInputProperty(ip);
								}
								ArrayList vl = ip.getValidityList();
								if (vl != null) {
									// Each validity expression is converted the same way, one at a
									// time.
									for (int i = 0; i < vl.size(); i++) {
										Validity validity = (Validity) vl.get(i);
										validity.setExp(
												ViewReportValidate.replaceParamForJs(validity.getExp(), isLine));
										// Edit style 2 is cast to a drop-down list box. Any cast
										// or parse failure is printed, and the validity keeps the
										// conversion done above.
										if (editType == 2) {
											try {
												DDListBox listBox = (DDListBox) ip.getEditConfig();
												List codeList = listBox.getCodeList();
												List dispList = listBox.getDispList();
												// Only a list with a single item whose code equals
												// its display text is expanded, and only when that
												// text holds a ${start:end} cell range.
												if ((codeList.size() == 1) && (dispList.size() == 1)) {
													String exp = codeList.get(0).toString();

													boolean bool = false;
													String tmp = "";
													if (exp.equals(dispList.get(0).toString())) {
														String[] strs = exp.split("\\$\\{");
														exp = strs[0];
														for (int ii = 1; ii < strs.length; ii++) {
															int temp = strs[ii].indexOf("}");
															if (temp >= 0) {
																String str = strs[ii].substring(0, temp);
																String[] tmpStrs = str.split(":");
																if (tmpStrs.length == 2) {
																	int[] rowNums = new int[2];
																	short[] colNums = new short[2];
																	String validList = "";
																	// Cell names are parsed with letters as the column
																	// in base 26 and digits as the row. A1 gives column
																	// 1, row 1; AB12 gives column 1 * 26 + 2 = 28, row
																	// 12.
																	for (int tmpIndex = 0; tmpIndex < 2; tmpIndex++) {
																		colNums[tmpIndex] = 0;
																		rowNums[tmpIndex] = 0;
																		for (int index = 0; index < tmpStrs[tmpIndex]
																				.length(); index++) {
																			char ch = tmpStrs[tmpIndex].charAt(index);
																			if ((ch >= 'A') && (ch <= 'Z')) {
																				colNums[tmpIndex] = (short) (colNums[tmpIndex]
																						* 26
																						+ ((ch & 0xff) - 'A' + 1));
																			} else if ((ch >= '0') && (ch <= '9')) {
																				rowNums[tmpIndex] = rowNums[tmpIndex]
																						* 10 + ((ch & 0xff) - '0');
																			}
																		}
																	}
																	// The single item is replaced by one item for each
																	// non-null cell value in the rectangle from start to
																	// end, read from the definition. The same values are
																	// also joined with commas.
																	listBox.removeItem(0);
																	for (int tmpR = rowNums[0]; tmpR <= rowNums[1]; tmpR++) {
																		for (short tmpC = colNums[0]; tmpC <= colNums[1]; tmpC++) {
																			INormalCell tmpInc = rd.getCell(tmpR, tmpC);
																			Object tmpO = tmpInc.getValue();
																			if (tmpO != null) {
																				listBox.setItem(tmpO.toString(),
																						tmpO.toString());
																				validList += tmpO + ",";
																			}
																		}
																	}
																	if (validList.length() > 0) {
																		validList = validList.substring(0,
																				validList.length() - 1);
																		exp = validity.getExp();
																		// The getValueArea(${start},${end}) call in the
																		// validity expression is replaced by the
																		// comma-joined values. The 21 is the length of the
																		// call's fixed text: 15 + 4 + 2 characters. For
																		// example, with A1:A3 holding x, y and z, the call
																		// becomes x,y,z.
																		int ti = exp.indexOf("getValueArea(${"
																				+ tmpStrs[0] + "},${" + tmpStrs[1]
																				+ "})");
																		exp = exp.substring(0, ti) + validList
																				+ exp.substring(
																						ti + 21 + tmpStrs[0].length()
																								+ tmpStrs[1].length());
																		validity.setExp(exp);
																		vl.set(i, validity);
																	}
																}
															}
														}
													}
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
									ip.setValidityList(vl);
									inc.setInputProperty(ip);
								}
							}
						}
					}
				}
				if (flag) {
					CacheManager cm = CacheManager.getInstance();
					ReportEntry entrySrc = reportCache.getReportEntry();
					ctx = reportCache.getContext();
					Long createTime = reportCache.createTime();
					String name = entrySrc.getReportName();
					cm.deleteReportEntry(name);
					ReportEntry entry = cm.cacheReportDefine(name, rd);
					reportCache = entry.getReportCache(ctx, createTime.longValue());
				}
				// Gets the computed report from the cache only after the definition edits above
				// are in place.
				ir = reportCache.getReport(false);

				ctx = reportCache.getContext();
				// RunAfterClac
				runAfterCalc(listener, req, ir, ctx);
				if (!needPage) {
					pageCount = 1;
					return pageCount;
				}

				IReport[] irs = null;
				// Paging uses the default pager unless a width or height was set on this engine.
				if (height == 0 && width == 0) {
					irs = reportCache.getPagerCache().getPageBuilder().getAllPages();
				} else {
					irs = reportCache.getPagerCache(width, height).getPageBuilder().getAllPages();
				}
				// RunAfterPaging
				irs = runAfterPaging(listener, req, ctx, irs);
				pageCount = irs.length;
				return pageCount;
			} catch (ReportError re) {
				// Only the last attempt reports the error. A message about producing the data
				// factory becomes an error telling the user to check the data source connection;
				// any other ReportError is wrapped.
				if (j >= (tryNum - 1)) {
					re.printStackTrace();
					if (re.getMessage().contains("产生数据工厂")) {
						throw new FendavikException("calc",
								GEZLoggerManager.LOGLEVEL_ERROR,
								"连接数据库失败,请查看数据源连接是否正常",
								null , "{}");
					} else {
						throw new Exception(re);
					}
				}
				try {
					IReport rd = reportCache.getReportEntry().getReportDefine();
					com.runqian.report4.usermodel.DataSetMetaData dsmd = rd.getDataSetMetaData();
					List<String> dsNames = new ArrayList<String>();
					for (int i = 0; i < dsmd.getDataSetConfigCount(); i++) {
						if (!dsNames.contains(dsmd.getDataSetConfig(0).getDataSourceName())) {
							dsNames.add(dsmd.getDataSetConfig(0).getDataSourceName());
						}
					}
				} catch (Exception e) {
				}
			} catch (Throwable e) {
				e.printStackTrace();
				// Other failures are printed on every attempt and rethrown only on the last one.
				if (j >= (tryNum - 1)) {
					throw new Exception(e);
				}
			}
		}
		return pageCount;
	}

	/**
	 * @Menthod: buildWritableExp
	 * @Param: exp-权限参数配置值
	 * @Description: 将权限配置值转成可编辑表达式值
	 * @return：结果
	 */
	private String buildWritableExp(String exp) {
		// Turns a comma-separated list of permission values into an if expression that is true
		// when @accessParam equals any of them. For example, a,b gives =if
		// (@accessParam=="a"||@accessParam=="b",true,false). Null or empty input gives an empty
		// string.
		String accessParamWritableExp = "";
		if(!"".equals(exp) && exp != null) {
			String[] paramsArr = exp.split(",");
			StringBuilder sb = new StringBuilder();
			sb.append("=if (");
			for(int i = 0; i < paramsArr.length; i++) {
				sb.append("@accessParam==\""+paramsArr[i]);
				if(i < paramsArr.length-1)
					sb.append("\"||");
			}
			sb.append("\",true,false)");
			accessParamWritableExp = sb.toString();
		}
		return accessParamWritableExp;
	}
	
	/**
	 * @Menthod: buildAccessParam
	 * @Param: customPropertiesMap-自定义属性Map
	 * @Description: 构建根据权限条件已变化的exp
	 * @return：结果
	 */
	private JSONObject buildAccessParam(IByteMap customPropertiesMap) {
		JSONObject accessParamObj = new JSONObject();
		String writableExp = "";
		String visiableExp = "";
		// Custom property 127 holds permission settings separated by -_-. Only the first part, a
		// JSON object, is read, and only a select value of 3 turns its exp list into a writable
		// expression.
		if (customPropertiesMap.get((byte) 127) != null) {
			String exp = customPropertiesMap.get((byte) 127).toString();
			try {
				if (!"".equals(exp) && exp != null) {
					String[] arr = exp.split("-_-");
					String writableStr = arr[0];
					if (!"".equals(writableStr) && writableStr != null) {
						JSONObject writableObj = new JSONObject(writableStr);
						if ("3".equals(writableObj.getString("select"))) {
							String writableParam = writableObj.getString("exp");
							writableExp = buildWritableExp(writableParam);
						} 
					}
				} 
				// writable is set, possibly to an empty string, whenever property 127 exists and
				// its JSON parses. A JSONException leaves the key absent, which calc treats as no
				// rule.
				accessParamObj.put("writable", writableExp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return accessParamObj;
	}

	/**
	 * 
	 * 方法描述 ：分页后的后置事件，先执行默认监听，再执行指定监听 <br/>
	 * 传入参数：
	 * 
	 * @param listener
	 * @param req
	 * @param ctx
	 * @param irs 返回类型：IReport[]
	 */
	@SuppressWarnings("unchecked")
	private IReport[] runAfterPaging(final ViewReportListener listener, final HttpServletRequest req,
			final Context ctx, IReport[] irs) {
		// Each request parameter contributes its first value. session and request are added
		// afterwards, so they override any parameters with those names.
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		Enumeration e = req.getParameterNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			paramsMap.put(key, req.getParameter(key));
		}
		paramsMap.put("session", req.getSession());
		paramsMap.put("request", req);

		ViewReportListener defaultListener = new DefaultViewReportListener();

		// 实现分页的后置事件
		irs = defaultListener.AfterPaging(irs, ctx, paramsMap);
		if (listener != null) {
			irs = listener.AfterPaging(irs, ctx, paramsMap);
		}

		return irs;
	}

	@SuppressWarnings("unchecked")
	private void runAfterCalc(final ViewReportListener listener, final HttpServletRequest req, IReport ir,
			final Context ctx) {
		// Builds the same parameter map as runAfterPaging. It calls both AfterClac and AfterCalc
		// on the default listener first, then on the given listener if it is not null.
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		Enumeration e = req.getParameterNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			paramsMap.put(key, req.getParameter(key));
		}
		paramsMap.put("session", req.getSession());
		paramsMap.put("request", req);

		ViewReportListener defaultListener = new DefaultViewReportListener();
		// 实现计算的后置事件
		defaultListener.AfterClac(ir, ctx, paramsMap);
		defaultListener.AfterCalc(ir, ctx, paramsMap);
		if (listener != null) {
			listener.AfterClac(ir, ctx, paramsMap);
			listener.AfterCalc(ir, ctx, paramsMap);
		}
	}

	/**
	 * 
	 * 方法描述 ：默认报表监听器的方式处理 <br/>
	 * 传入参数：
	 * 
	 * @param listener 监听器实例
	 * @param page 填1是第一页，为0时返回整个报表
	 * @param req
	 * @return
	 * @throws Exception 返回类型：IReport
	 */
	public IReport getPage(final ViewReportListener listener, int page, final HttpServletRequest req)
			throws Exception {
		IReport report = null;
		// getPage needs an earlier calc on this cache. Page 0 returns the whole report; page n
		// returns the nth page after the after-paging listeners.
		if (!isCalculated()) {
			throw new Exception("报表未被运算！");
		} else {
			if (page == 0) {
				report = reportCache.getReport(false);
			} else {
				try {
					Context ctx = reportCache.getContext();
					IReport[] irs = null;
					if (height == 0 && width == 0) {
						irs = reportCache.getPagerCache().getPageBuilder().getAllPages();
					} else {
						irs = reportCache.getPagerCache(width, height).getPageBuilder().getAllPages();
					}
					// RunAfterPaging
					irs = runAfterPaging(listener, req, ctx, irs);
					// Pages are numbered from 1. A page number out of range throws, and that is
					// rethrown as an Exception with the same message.
					report = irs[page - 1];
				} catch (Throwable e) {
					e.printStackTrace();
					throw new Exception(e.getMessage());
				}
			}
		}
		return report;
	}

	public float getWidth() {
		return width;
	}

	/**
	 * Set before calc or getPage to page the report at a given size; this must be set together
	 * with the height, because leaving both at 0 selects the default pager.
	 */
	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}
}
