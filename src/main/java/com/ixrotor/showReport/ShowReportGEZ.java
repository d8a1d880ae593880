/*
 * Turns the inherited attrs map of request values into the objects a report page is rendered from.
 * setVRAttribute and createViewReport fill a ViewReport with display options and a resolved server
 * path. loadQueryForm builds a QueryForm from the parameter template and the quick-query JSON.
 * loadReport loads the report definition and its context, and may replace the form's quick query
 * with one stored in the definition. setShowReportAttribute then combines the ViewReport,
 * QueryForm and Report into a ShowReport, and decides between normal, "big" and redirected
 * display. Report types 12, 14 and 10011 load no definition and no quick query; they get URLs to a
 * separate fast-report or pivot-report page instead.
 */
package com.ixrotor.showReport;

import com.raq.common.Logger;
import com.runqian.base4.util.Escape;
import com.runqian.base4.util.StringUtils;
import com.runqian.mis2.access.UserInfo;
import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.mis2.util.ResUtil;
import com.runqian.report4.model.CalcReport;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.engine.ExtCellSet;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.DataSetMetaData;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.runqian.report4.usermodel.SubReportConfig;
import com.runqian.report4.usermodel.SubReportMetaData;
import com.runqian.report4.util.MacroResolver2;
import com.runqian.report4.util.ReportUtils;
import com.runqian.report4.util.StyleConfig;
import com.ixrotor.common.loadresource.SourceUtil;
import com.ixrotor.commonquery.utils.QryUtil;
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request value is read through the inherited getParameterFromRequest(attrs, name, default),
 * so each option below has a fixed fallback when the request leaves it out.
 */
public class ShowReportGEZ extends IShowReport {
	/**
	 * Copies the request options first, because getSaveAsName and resolveServerPath read the
	 * report name, group name and use model that setVRAttribute stores.
	 */
	@Override
	public ViewReport createViewReport() throws Exception {
		ViewReport vr = new ViewReport();
		// 设置显示报表的参数
		setVRAttribute(vr, attrs);

		// 获取表的名字
		vr.setSaveAsName(getParameterFromRequest(attrs, "saveAsName", getSaveAsName(vr)));
		// 判断用什么模式，得到最终取报表的路径
		vr.setServerPath(resolveServerPath(vr));
		// With no rpg parameter but a resolved path, the group name is taken from the path. For
		// example, "/reportFiles/sales/a.rpg" split on main dir "/reportFiles" gives ["",
		// "/sales/a.rpg"], so the group name is "/sales/a.rpg". The main dir acts as a regular
		// expression here. Only the text between its first and second occurrence is kept.
		if("".equals(vr.getReportGroupName()) && vr.getServerPath().length() > 0){
			String[] temp =  vr.getServerPath().split(Context.getMainDir());
			if(temp.length > 1){
				vr.setReportGroupName(temp[1]);
			} else {
				// The main dir is not in the path, so the last path segment is used. A path with
				// no slash is used whole, since lastIndexOf returns -1 and the substring starts at
				// 0.
				vr.setReportGroupName(vr.getServerPath().substring(vr.getServerPath().lastIndexOf("/") + 1));
			}
		}
		return vr;
	}

	/**
	 * Overwrites the path setVRAttribute stored. In "alone" mode only the serverPath parameter
	 * counts. Otherwise res_server_path wins, then serverPath, and last the file is searched for
	 * by report name, or by group name when the report name is empty.
	 */
	private String resolveServerPath(ViewReport vr) {
		String rtnString = "";
		String fileName = vr.getReportName();
		if (fileName == null || "".equals(fileName)) {
			fileName = vr.getReportGroupName();
		}
		String serverPath = getParameterFromRequest(attrs, "serverPath", "");
		if ("alone".equals(vr.getUsemodel())) {
			rtnString = serverPath;
		} else {
			rtnString = getParameterFromRequest(attrs, "res_server_path", "");
			if ("".equals(rtnString)) {
				rtnString = serverPath;
			}
			if (rtnString == null || "".equals(rtnString)) {
				rtnString = findReportPath(fileName);
			}
		}
		return rtnString;
	}

	/**
	 * Opens the file only to test that it exists. It tries mainDir + "/" + name, then "/" + name,
	 * and returns the first one that opened, or "" when neither did or an exception was printed.
	 * Both the stream and the reader are released in finally.
	 */
	private String findReportPath(String fileName) {

		String rtnString = "";
		IDataReader idr = null;
		InputStream is = null;
		try {
			String path = Context.getMainDir() + "/";
			idr = IOManagerUtils.getReader();
			is = idr.getInputStream(path + fileName);
			if (is == null) {
				path = "/"; // 处理特殊情况: mainPath是类似于c:/XX的全路径形式
				is = idr.getInputStream(path + fileName);
			}
			if (is != null) {
				rtnString = path + fileName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (idr != null) {
				idr.close();
			}
		}
		return rtnString;
	}

	/**
	 * Each setter takes the request value or the default shown, so after this call every string
	 * option is set even for an empty request. Some defaults come from configuration through
	 * ReadConfInfo rather than literals.
	 */
	protected void setVRAttribute(ViewReport vr, Map attrs) {

		vr.setAsyncLoad(getParameterFromRequest(attrs, "asyncLoad", "yes"));

		// res_server_path takes priority over serverPath. resolveServerPath applies the same order
		// again later.
		vr.setServerPath(getParameterFromRequest(attrs, "res_server_path", getParameterFromRequest(attrs, "serverPath",
				"")));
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
		// The report name comes from resName and falls back to raq. Scale likewise prefers
		// rq_scale over scale.
		vr.setReportName(getParameterFromRequest(attrs, "resName", getParameterFromRequest(attrs, "raq", "")));
		vr.setScale(getParameterFromRequest(attrs, "rq_scale", getParameterFromRequest(attrs, "scale", "1.0")));
		vr.setNeedPageMark(getParameterFromRequest(attrs, "needPageMark", ReadConfInfo
				.getPropery("conf_needPageMark")));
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
		vr.setAppletJarName(getParameterFromRequest(attrs, "appletJarName",
				"runqianReport4Applet.jar,dmGraphApplet.jar,appletPatch.jar,flex-messaging-core-2.0.jar"));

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
		vr.setSettings(getParameterFromRequest(attrs, "settings", ""));

		vr.setAutoBig_totalCountExp(getParameterFromRequest(attrs, "totalCountExp", ""));
		// Integer.parseInt throws NumberFormatException for a non-numeric pageCount or
		// cachePageNum, and that stops the whole ViewReport build.
		vr.setAutoBig_pageCount(Integer.parseInt(getParameterFromRequest(attrs, "pageCount", "10")));
		vr.setAutoBig_cachePageNum(Integer.parseInt(getParameterFromRequest(attrs, "cachePageNum", "5")));
		vr.setAutoBig_autoMode(getParameterFromRequest(attrs, "autoMode", "yes"));
		vr.setAutoBig_exportExcelOneSheet(getParameterFromRequest(attrs, "exportExcelOneSheet", "no"));
		// Must follow the pageCount setter, because countPerExportPage defaults to that page count
		// (for example "10" when pageCount is absent).
		vr.setAutoBig_countPerExportPage(getParameterFromRequest(attrs, "countPerExportPage", vr.getAutoBig_pageCount()
				+ ""));
		vr.setHiddenReportAfterShow(getParameterFromRequest(attrs, "hiddenReportAfterShow", ReadConfInfo
				.getPropery("conf_hiddenReportAfterShow")));
	}

	/**
	 * Keeps an explicit save-as name. Otherwise the report name is cut at its first dot, so
	 * "sales.v2.raq" gives "sales". The report name must be non-null on this path.
	 */
	protected String getSaveAsName(ViewReport vr) {
		String saveAsName = vr.getSaveAsName();
		if (saveAsName == null || "".equals(saveAsName)) {
			String reportName = vr.getReportName();
			saveAsName = reportName;
			if (reportName.indexOf(".") != -1) {
				saveAsName = reportName.substring(0, reportName.indexOf("."));
			}
		}
		return saveAsName;
	}

	/**
	 * Types other than 12, 14 and 10011 ignore the request and derive the type from the
	 * definition: an IReport with a nonzero input flag is "input", otherwise "report"; a
	 * non-IReport definition is "groupInput" for type 32 and "group" otherwise.
	 */
	protected String getVrType(ShowReport sr, Map attrs) throws JDOMException, IOException {
		String reqVrtype = getParameterFromRequest(attrs, "vrType", "");
		String vrType = reqVrtype;
		int reportType = sr.getReportType();
		if (reportType == 12 || reportType == 14 || reportType == 10011) {
			// 这些类型沿用请求中的vrType
		} else {
			if (sr.getReport().getReportDefine() instanceof IReport) {
				if (((IReport) sr.getReport().getReportDefine()).getInput() != 0) {
					vrType = "input";
				} else {
					vrType = "report";
				}
			} else {
				if (sr.getReportType() == 32) {
					vrType = "groupInput";
				} else {
					vrType = "group";
				}
			}
		}

		return vrType;
	}

	/**
	 * Only non-input reports whose show type is auto or html are checked. The show type is set to
	 * "html" first, because setVrTypeAutoBigOrReport can return "big" only in html mode. When the
	 * result is not "big", the original show type is put back.
	 */
	private void setBigReportType(ShowReport sr) throws JDOMException, IOException {

		String showType = sr.getShowType();
		try {
			IReport rd = (IReport) sr.getReport().getReportDefine();
			if (rd.getInput() == 0) {
				if ("auto".equals(showType) || "html".equals(showType)) {
					sr.setShowType("html");
					String type = setVrTypeAutoBigOrReport(attrs, sr);
					if ("big".equals(type)) {
						String path = sr.getViewReport().getServerPath();
						// Removes the first occurrence of the context main dir from the server
						// path to form the report name, so "/reportFiles/sales/a.raq" becomes
						// "/sales/a.raq". If the main dir is absent, the index is -1 and substring
						// throws; the catch below then restores the show type.
						int index = path.indexOf(sr.getReport().getContext().getMainDir());
						String bigName = path.substring(0, index)
								+ path.substring(index + sr.getReport().getContext().getMainDir().length());
						sr.getViewReport().setReportName(bigName);
						sr.setVrType(type);
					} else {
						sr.setShowType(showType);
					}
				}
			}
		} catch (Exception e) {
			sr.setShowType(showType);
			e.printStackTrace();
		}
	}

	/**
	 * A title without both "[" and "]" is returned as given. Otherwise the result is a fixed label
	 * followed only by the resolved [Cell:XN] values; the other title text is not part of it.
	 */
	protected String autoClacTitle(ShowReport sr) {
		// 自动拼接标题
		String title = getParameterFromRequest(attrs, "title", "查看报表");
		// 自定义标题中包含有[Cell]这样的
		if (title.indexOf("[") != -1 && title.indexOf("]") != -1) {
			String allarr[] = title.split("\\[");
			int i = 1;
			String evestr = "evestr";
			String compartsym = " ";// 中间连接的符号
			int allarrlength = allarr.length;
			// Each piece after the first "[" is one bracketed reference plus any text that follows
			// it. Cell references resolve only when "]" is the piece's last character, because the
			// reference length is measured with that last character removed.
			for (; i < allarrlength; i++) {
				evestr = allarr[i].substring(0, allarr[i].length() - 1);
				if (allarr[i].substring(0, allarr[i].length()).indexOf(":") != -1) {
					// The prefix must be exactly "Cell", case-sensitive. The first character after
					// the colon is the column letter.
					if (allarr[i].substring(0, allarr[i].length()).split(":")[0].equals("Cell")) {
						// 确定格子的列
						char[] cellval = allarr[i].substring(0, allarr[i].length()).split(":")[1].substring(0, 1).toCharArray();
						// The char widens to int, so this gives its character code. For example
						// 'B' is 66, which becomes column 2 below; a lowercase 'b' (98) also
						// becomes 2.
						int intcellval = Integer.valueOf(cellval[0]);
						// 如果输入的26个字母大写
						if (intcellval >= 65 && intcellval <= 90) {
							intcellval = intcellval - 64;
						} else if (intcellval >= 97 && intcellval <= 122) {
							intcellval = intcellval - 96;
						}
						// 确定格子的行
						int numcellval;
						// A two-character reference such as "B3" has a one-digit row (3). Its cell
						// value is appended after the separator, followed by a space.
						if (allarr[i].substring(0, allarr[i].length() - 1).split(":")[1].length() == 2) {
							numcellval = Integer.parseInt((allarr[i].substring(0, allarr[i].length() - 1).split(":")[1])
									.substring(1, 2));
							compartsym = compartsym
									+ ((IReport) sr.getReport().getReportDefine()).getCell(numcellval, (short) intcellval).getValue()
									+ " ";
						}

						else if (allarr[i].substring(0, allarr[i].length() - 1).split(":")[1].length() == 3) {
							// A three-character reference such as "B12" has a two-digit row (12).
							// Unlike the one-digit case, its value is placed in front of the text
							// built so far.
							numcellval = Integer.parseInt((allarr[i].substring(0, allarr[i].length() - 1).split(":")[1])
									.substring(1, 3));
							compartsym = ((IReport) sr.getReport().getReportDefine()).getCell(numcellval, (short) intcellval).getValue()
									+ compartsym;
						}

					}

				} else {
					// References without a colon are looked up directly in attrs by their text,
					// including any trailing "]".
					evestr = String.valueOf(attrs.get(allarr[i].substring(0, allarr[i].length())));
				}
			}
			compartsym = "客户: " + compartsym;
			return compartsym;
		}
		return title;
	}

	/**
	 * Returns "big" only when the row count of the chosen dataset is greater than the cellsNum
	 * parameter (default 10000) and the show type is html. For example, 25000 rows gives "big",
	 * and exactly 10000 gives "report". On "big" the database type, dataset name and count
	 * expression are stored on the ViewReport.
	 */
	protected String setVrTypeAutoBigOrReport(final Map attrs, final ShowReport sr) throws JDOMException, IOException {
		IReport rd = (IReport) sr.getReport().getReportDefine();
		long cellsNum = 0;
		String dbName = "";
		StringBuffer param = new StringBuffer();
		String totalCountExp = sr.getViewReport().getAutoBig_totalCountExp();
		int maxNum = Integer.parseInt(getParameterFromRequest(attrs, "cellsNum", "10000"));
		String dsName = "";
		try {
			dsName = getAutoBigDsName(attrs, rd);
			if (dsName != null && dsName.trim().length() != 0) {
				SQLDataSetConfig sqldsc = null;
				try {
					// The cast requires an SQL dataset. A failure here, a failed count expression,
					// or a non-numeric result all leave cellsNum at 0, which always leads to
					// "report".
					sqldsc = (SQLDataSetConfig) rd.getDataSetMetaData().getDataSetConfig(dsName);
					dbName = sqldsc.getDataSourceName();
					if (totalCountExp == null || "".equals(totalCountExp)) {
						totalCountExp = getAutoBigTotalCountExp(sr.getReport().getContext(), rd, totalCountExp, dbName, param,
								sqldsc);
					}
					Expression ex = new Expression(sr.getReport().getContext(), totalCountExp);
					// The calculated count is converted with toString and parsed as a long. The
					// expression is evaluated in the report's own context, so macros and
					// parameters resolve as they do for the report.
					cellsNum = Long.parseLong((ex.calculate(sr.getReport().getContext(), false)).toString());
				} catch (Exception e) {
					e.printStackTrace();
					cellsNum = 0;
					// 总数计算失败时按普通报表（html）处理
				}
			} else {
				dbName = "";
			}
		} catch (Exception e) {
			// 查询表达式对应的数据集不存在，不能按自适应大数据处理
			return "report";
		}

		if (cellsNum > maxNum && "html".equals(sr.getShowType())) {
			String dbType = getAutoBigDbType(dbName);
			ViewReport viewReport = sr.getViewReport();
			viewReport.setAutoBig_dbType(dbType);
			viewReport.setAutoBig_dsName(dsName);
			viewReport.setAutoBig_totalCountExp(totalCountExp);
			return "big";
		} else {
			return "report";
		}
	}

	/**
	 * Stores the same big-data settings as setVrTypeAutoBigOrReport, but never evaluates the count
	 * and never returns a type. On any failure only the database type and dataset name are
	 * cleared; the stored count expression is left as it was.
	 */
	protected void setVrTypeAutoBigOrReport2(final HttpServletRequest request, final Map attrs, final ShowReport sr)
			throws JDOMException, IOException {
		IReport rd = (IReport) sr.getReport().getReportDefine();
		Context ctx = sr.getReport().getContext();
		String dbName = "";
		StringBuffer param = new StringBuffer();
		String totalCountExp = sr.getViewReport().getAutoBig_totalCountExp();
		String dsName = "";
		try {
			dsName = getAutoBigDsName(attrs, rd);
			if (dsName != null && dsName.trim().length() != 0) {
				SQLDataSetConfig sqldsc = null;
				sqldsc = (SQLDataSetConfig) rd.getDataSetMetaData().getDataSetConfig(dsName);
				dbName = sqldsc.getDataSourceName();
				if (totalCountExp == null || "".equals(totalCountExp)) {
					totalCountExp = getAutoBigTotalCountExp(ctx, rd, totalCountExp, dbName, param, sqldsc);
				}
			} else {
				dbName = "";
			}

		} catch (Exception e) {
			// 查询表达式对应的数据集不存在
			ViewReport viewReport = sr.getViewReport();
			viewReport.setAutoBig_dbType("");
			viewReport.setAutoBig_dsName("");
			return;
		}

		String dbType = getAutoBigDbType(dbName);
		ViewReport viewReport = sr.getViewReport();
		viewReport.setAutoBig_dbType(dbType);
		viewReport.setAutoBig_dsName(dsName);
		viewReport.setAutoBig_totalCountExp(totalCountExp);

	}

	/**
	 * The dsName request value wins, otherwise the first dataset's name is used. The first dataset
	 * config is still fetched when dsName is given, because the default argument is evaluated
	 * first.
	 */
	protected String getAutoBigDsName(final Map attrs, final IReport rd) {
		String dsName = "";
		DataSetMetaData dsmd = rd.getDataSetMetaData();
		DataSetConfig dsc = dsmd.getDataSetConfig(0);
		dsName = getParameterFromRequest(attrs, "dsName", dsc.getName());
		return dsName;
	}

	/*
	 * 拼自适应大文件的参数
	 */
	protected void setContextParams(final Map attrs, Context ctx, final StringBuffer param) {
		// Writes every non-null attr as "name=value;" into param, and also into a fresh map
		// installed as the context's parameter map. Keys are cast to String, so a non-String key
		// throws ClassCastException.
		Iterator<Object> paramNames = attrs.keySet().iterator();
		Map<Object, Object> paramMap = new HashMap<Object, Object>();
		if (paramNames != null) {
			while (paramNames.hasNext()) {
				String paramName = (String) paramNames.next();
				Object value = attrs.get(paramName);
				String paramValue = value == null ? null : value.toString();
				if (paramValue != null) {
					param.append(paramName).append("=").append(paramValue).append(";");
					paramMap.put(paramName, paramValue);
				}
			}
		}
		ctx.setParamMap(paramMap);
	}

	/**
	 * Builds a count expression only when none was given. CalcReport.prepareCalculate runs before
	 * the macros in the dataset SQL are replaced. The SQL is escaped with Escape.add and wrapped
	 * as a subquery inside single quotes.
	 */
	protected String getAutoBigTotalCountExp(Context ctx, IReport rd, String totalCountExp, String dbName,
			StringBuffer param, SQLDataSetConfig sqldsc) throws Exception {
		if (totalCountExp == null || totalCountExp.trim().length() == 0) {
			StringUtils.replace(param.toString(), "/", "_");
			CalcReport.prepareCalculate(rd, ctx);
			totalCountExp = "query2('" + dbName + "', 'select count(*) from ( "
					+ Escape.add(MacroResolver2.replaceMacros(sqldsc.getSQL(), ctx)) + " ) rq_tbl'";
			// Each SQL parameter expression is appended as a further argument. For example,
			// database "demo", SQL "select * from t where a=?" and one parameter arg1 give
			// query2('demo', 'select count(*) from ( select * from t where a=? ) rq_tbl', arg1);
			// with no parameters the call just closes after the quoted SQL.
			int paramCount = sqldsc.getParamCount();
			if (paramCount > 0) {
				for (int i = 0; i < paramCount; i++) {
					totalCountExp += ", " + sqldsc.getParamExp(i);
				}
				totalCountExp += ")";
			} else {
				totalCountExp += " )";
			}
		}
		return totalCountExp;
	}

	/**
	 * Reads the "dataSource" config entry, formatted as "name,type;name,type". It returns the type
	 * of the first entry whose name equals dbName, or "unknow" when none matches. For example,
	 * "db1,typeA;db2,typeB" with "db2" gives "typeB".
	 */
	protected String getAutoBigDbType(String dbName) throws JDOMException, IOException {
		String dbType = "unknow";
		Map<String, String> map = SourceUtil.loadReportConfig();
		String dsMsg = map.get("dataSource");
		String[] dsArray = dsMsg.split(";");
		for (int j = 0; j < dsArray.length; j++) {
			String[] dsInfo = dsArray[j].split(",");
			if (dbName.equals(dsInfo[0])) {
				dbType = dsInfo[1];
				break;
			}
		}
		if (!"".equals(dbType) && !"unknow".equals(dbType)) {
		}
		return dbType;
	}

	/**
	 * Types 12, 10011 and 14 get an empty string. Otherwise the JSON file is chosen in this order:
	 * the passed path, then the resource behind commonQryResId, then the default
	 * "<name>_arg.json". Its text is returned after default values are applied; an error in that
	 * step keeps the raw text.
	 */
	public String getCommonQuery(ViewReport vr, String jsonPath) throws Exception {
		String jsonStr = "";
		if (getReportType() != 12 && getReportType() != 10011
				&& getReportType() != 14) {
			if (jsonPath == null || "".equals(jsonPath)) {
				// 优先从通过参数传递过来的resId获取快捷参数
				String commQryArg = "";
				try {
					// Any Throwable from the resource lookup, such as a non-numeric id, is
					// swallowed, leaving commQryArg empty so the next fallback applies.
					commQryArg = getCommonQryResId(attrs, commQryArg);
				} catch (Throwable e) {
				}
				if (!"".equals(commQryArg)) {
					jsonPath = commQryArg;
				}
			}
			// 未指定时使用v5快捷参数的json文件
			if (jsonPath == null || "".equals(jsonPath)) {
				jsonPath = getV5AutoCommonQry(vr, jsonPath);
			}

			// 从指定位置获取快捷参数并转换成字符串
			jsonStr = readCommonQueryFile(jsonPath);
			try {
				jsonStr = applyDefaultValues(jsonStr);
			} catch (Throwable e) {
			}
		} else {
			jsonStr = "";
		}
		return jsonStr;
	}

	private String applyDefaultValues(String jsonStr) throws Throwable {
		// The same JSON text is passed as both arguments to QryUtil.procDefaultValueAndLock.
		jsonStr = QryUtil.procDefaultValueAndLock(jsonStr, jsonStr);
		return jsonStr;
	}

	/**
	 * Returns commQryArg unchanged when no commonQryResId is given. Otherwise the id is parsed as
	 * an int and resolved to its server path, so a non-numeric id throws NumberFormatException.
	 */
	protected String getCommonQryResId(Map attrs, String commQryArg) throws Throwable {
		String tempResId = getParameterFromRequest(attrs, "commonQryResId", "");
		if (tempResId != null && !"".equals(tempResId)) {
			commQryArg = ResUtil.getResServerPath(Integer.parseInt(tempResId));
		}
		return commQryArg;
	}

	/**
	 * Returns "" for a blank path, a path outside the application directory, a missing file, or a
	 * stream that no reader form can open. Lines are joined without separators, which keeps JSON
	 * intact. After an exception, whatever was read so far is returned.
	 */
	private String readCommonQueryFile(String serverPath) {
		if (serverPath == null || serverPath.trim().length() <= 0) {
			return "";
		}
		String rlt = "";
		IDataReader idr = null;
		InputStream is = null;
		BufferedReader br = null;
		try {
			// 只读取应用目录下的文件
			String relPath = "/" + serverPath.replace(PathUtils.getAppPhyPath(), "");
			// The check runs against the application-relative form of the path. For example,
			// "conf/x.json" becomes "/conf/x.json" and must exist as a file under the
			// application's physical path before any stream is opened.
			if (!ShowReportVR.isUnderAppPath(PathUtils.getAppPhyPath(), relPath) || !new File(PathUtils.getAppPhyPath() + relPath).isFile()) {
				return rlt;
			}
			// The reader is tried with three spellings of the same file: as given, prefixed with
			// the application path, and with the application path removed.
			idr = IOManagerUtils.getReader();
			is = idr.getInputStream(serverPath);
			if (is == null) {
				is = idr.getInputStream(PathUtils.getAppPhyPath() + "/" + serverPath);
			}
			if (is == null) {
				is = idr.getInputStream(serverPath.replace(PathUtils.getAppPhyPath(), ""));
			}
			if (is == null) {
				return rlt;
			}
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				rlt += line;
			}
		} catch (Exception e) {
			Logger.error(e.getMessage());
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					// Closing the BufferedReader also closes the InputStreamReader and the stream
					// beneath it, so the stream is not closed separately.
					br.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
			if (idr != null) {
				idr.close();
			}
		}
		return rlt;
	}

	// 根据NGR报表名得到v5快捷参数文件的路径
	protected String getV5AutoCommonQry(ViewReport vr, String jsonPath) {

		try {
			// The name is the report name, or the group name when that is empty. A server path
			// that contains a slash and a dot overrides both with its file name without extension.
			// For example, "/reportFiles/sales/a.raq" gives "<arg dir>a_arg.json".
			String NGRname = vr.getReportName();
            String serverPath = vr.getServerPath();
            // 报表名为空时使用报表组名
            if(NGRname == null || "".equals(NGRname)){
            	NGRname = vr.getReportGroupName();
            }

            // serverPath中含有文件名时，取其文件名作为报表名
            if (serverPath != null && serverPath.indexOf("/") != -1 && serverPath.indexOf(".") != -1)
            {
                NGRname = serverPath.substring(serverPath.lastIndexOf("/") + 1, serverPath.lastIndexOf("."));
            }
            
    		String tempPath = null;
    		// 快捷参数文件为 <报表名>_arg.json
    		tempPath = NGRPathUtils.getFreedomOrComplexRaqArgFilePath() + NGRname + "_arg.json";
    		jsonPath = tempPath;
    		
		} catch (Exception e) {
			// Any exception gives "", for example a path whose only dot is in a directory name,
			// where the end index falls before the start index.
			jsonPath = "";
		}

		return jsonPath;
	}

	/**
	 * Types 12, 14 and 10011 load nothing and return null. For the others, the definition must be
	 * loaded before the context, because getContext receives it.
	 */
	@Override
	public Report loadReport(QueryForm queryForm, ViewReport viewReport) throws Exception {
		Report report = new Report();
		if (getReportType() == 12 || getReportType() == 14
				|| getReportType() == 10011) {
			return null;
		} else {

			report.setReportDefine(loadReportDefine(viewReport, reportType));
			report.setContext(getContext(viewReport, reportType, queryForm, report.getReportDefine()));
			// 从定义文件的自定义属性中载入快捷参数
			Object reportObject = report.getReportDefine();
			// Only plain IReport definitions (not ExtCellSet) are checked for a "commonQuery"
			// custom property. A non-empty value replaces any quick-query string already on the
			// form. hasCommQry becomes true unless the request gives hasCommQry as something other
			// than "yes".
			if (reportObject instanceof IReport && !(reportObject instanceof ExtCellSet)) {
				IReport ireport = (IReport) reportObject;
				if (ireport != null && ireport.getCustomProperties() != null) {
					String commonQuery = (String) ireport.getCustomProperties().get("commonQuery");
					if (commonQuery != null && !"".equals(commonQuery.toString())) {
						// 设置queryForm
						queryForm.setCommQry(commonQuery);
						String hasCommQry = getParameterFromRequest(attrs, "hasCommQry", "yes");
						if ("yes".equals(hasCommQry)) {
							queryForm.setHasCommQry(true);
						}
					}
				}
			}
			return report;
		}
	}

	private Object loadReportDefine(ViewReport vr, int reportType) throws Exception {
		Object rtnObj = null;
		// The resource id prefers sys_fid over resID. The definition name prefers the group name
		// over the report name.
		String resid = getParameterFromRequest(attrs, "sys_fid", getParameterFromRequest(attrs, "resID", ""));
		String rdName = vr.getReportGroupName();
		// 报表组名为空时使用报表名
		if(rdName == null || "".equals(rdName)){
			rdName = vr.getReportName();
		}
		if ("alone".equals(vr.getUsemodel())) // 独立模式
		{
			// In alone mode, an empty path still goes to getReportInputStream with that empty
			// path. A non-empty path is loaded directly with the report type.
			if (vr.getServerPath() == null || "".equals(vr.getServerPath().trim())) {
				rtnObj = ShowReportUtils.getReportInputStream(vr.getServerPath());
			} else {
				String serverPath = vr.getServerPath();
				rtnObj = ShowReportUtils.getReportDefineWithPath(serverPath, reportType);
			}
		} else // 工程模式
		{
			if (vr.getServerPath() == null || "".equals(vr.getServerPath().trim())) {
				// In project mode without a path, the definition is looked up by id and name, and
				// the server path is recorded as mainDir/name. On FileNotFoundException it is read
				// by bare name instead, and that name becomes the server path.
				try {
					rtnObj = ShowReportUtils.getReportDefine(resid, reportType, rdName,
							ShowReportUtils.getReportPath(vr, reportType));
					vr.setServerPath(Context.getMainDir() + "/" + rdName);
				} catch (FileNotFoundException e) {
					rtnObj = ReportUtils.read(rdName);
					vr.setServerPath(rdName);
				}
			} else {
				rtnObj = ShowReportUtils.getReportDefineWithPath(vr.getServerPath(), reportType);
			}
		}
		// 加载子报表信息
		if (rtnObj instanceof ReportDefine) {
			rtnObj = loadSubReports(rtnObj);
		}

		return rtnObj;
	}

	/**
	 * 加载存在于服务器上的子报表信息
	 */
	private Object loadSubReports(Object rtnObj) throws Exception {
		// Each sub-report URL is turned into an application-relative path. Type 0 URLs are
		// relative to the main dir; other URLs are used as given. The application physical path is
		// stripped and "//" collapsed. For example, "sub/a.raq" with main dir "/reportFiles"
		// becomes "/reportFiles/sub/a.raq". The definition is then loaded as type 18 and stored on
		// the config, and the URL type is set to 3.
		IReport rpt = (ReportDefine) rtnObj;
		SubReportMetaData subRmd = rpt.getSubReportMetaData();
		if (subRmd != null) {
			int subRptLen = subRmd.getSubReportCount();
			// 从工程下获取子报表信息
			for (int i = 0; i < subRptLen; i++) {
				// 子报表配置
				SubReportConfig subRptConfig = subRmd.getSubReportConfig(i);
				// 子报表存在路径
				String srcPath = "";
				if (subRptConfig.getURLType() == 0) // 相对于报表主目录的路径
				{
					srcPath = PathUtils.getAppPhyPath() + Context.getMainDir() + "/" + subRptConfig.getURL();
				} else {
					srcPath = subRptConfig.getURL();
				}
				srcPath = srcPath.replace(PathUtils.getAppPhyPath(), "");
				srcPath = srcPath.replace("//", "/");
				// 重设子报表信息
				IReport subReportDefine = (ReportDefine) ShowReportUtils.getReportDefineWithPath(srcPath,
						18);
				subRptConfig.setSubReportDefine(subReportDefine);
				subRptConfig.setURLType((byte) 3);
			}
		}
		return rtnObj;
	}

	/**
	 * The parameter template is resolved first, because hasParamForm depends on it. A parameter
	 * form exists only when showParam is "true" and either a template or a formFilePath is
	 * present.
	 */
	@Override
	public QueryForm loadQueryForm(ViewReport viewReport) throws Exception {
		QueryForm queryForm = new QueryForm();
		setArgReport(viewReport, queryForm);
		// 快捷参数的显示位置
		String commonQueryLocation = getParameterFromRequest(attrs, "commonQueryLocation", "top");
		// 参数表单模板
		String formFilePath = getParameterFromRequest(attrs, "formFilePath", "");
		// 是否显示组参数
		String showParam = getParameterFromRequest(attrs, "showParam", "true");
		// 快捷参数的存储路径 ---后台传入的快捷参数模式的路径
		String commonQueryPath = getParameterFromRequest(attrs, "commonQueryPath", "");
		// 前台传入的快捷参数的JSON字串
		String commonQueryJson = getParameterFromRequest(attrs, "commonQueryJson", "") ;

		// 是前台传入的参数JSON
		boolean hasCommJson = !"".equals(commonQueryJson);

		// 判断是否含有参数表单
		boolean hasParamForm = "true".equals(showParam)
				&& ((queryForm.getArgReport() != null && !"".equals(queryForm.getArgReport())) || (formFilePath != null && !""
						.equals(formFilePath)));
		// 使用commonQueryPath 取出对应的文件来
		String commonQueryStr = getCommonQuery(viewReport, commonQueryPath);
		// The quick-query text comes from commonQueryPath or its fallbacks. Whether the form has a
		// quick query is judged from that text, and any Throwable counts as no quick query.
		queryForm.setCommQry(commonQueryStr);
		queryForm.setCommonQueryParams(buildCommonQueryParams(attrs));
		// 设置是否含有快捷参数
		try {
			queryForm.setHasCommQry(isHasCommQry(commonQueryStr));
		} catch (Throwable e) {
			queryForm.setHasCommQry(false);
		}
		// 是否显示快捷查询
		queryForm.setShowQuickQuery(isShowQuickQuery(commonQueryStr));
		queryForm.setCommonQueryLocation(commonQueryLocation);
		// The stored form path comes from getFormPath(). The request's formFilePath only affects
		// hasParamForm.
		queryForm.setFormFilePath(getFormPath());
		queryForm.setHasParamForm(hasParamForm);
		// 前台JSON格式的快捷参数串存入
		queryForm.setCommonQueryJson(commonQueryJson);
		// 快捷参数存储路径
		queryForm.setCommonQueryPath(commonQueryPath);
		//是否前台JSON有数据
		queryForm.setHasCommJson(hasCommJson);
		// 设置主参数面板自动收缩、展开；(1)自动收缩 (2)自动展开；
		
		queryForm.setAutoDisplay(getParameterFromRequest(attrs, "autoDisplay", "2"));
		queryForm.setShowParam("true".equals(showParam));
		queryForm.setShowBtn(isShowBtn(queryForm));
		return queryForm;
	}

	
	
	/**
	 * The "request" entry is taken out while attrs is serialized to JSON and put back afterwards,
	 * so the servlet request never enters the string. Type 12 also gets
	 * COMMON_QUERY_BUTTON_USE_DEFAULT set to "false".
	 */
	private String buildCommonQueryParams(Map attrs) throws JSONException {
		HttpServletRequest req = (HttpServletRequest) attrs.get("request");
		attrs.remove("request");
	    String rtnString="";
		JSONObject json = new JSONObject(attrs);
		if (getReportType() == 12) {
			json.put("COMMON_QUERY_BUTTON_USE_DEFAULT", "false");
		}
		
		rtnString=json.toString();
		attrs.put("request", req);
		return rtnString;
	}

	/**
	 * 设置参数模板到queryForm中
	 *
	 * @param viewReport
	 * @param queryForm
	 */
	public void setArgReport(ViewReport viewReport, QueryForm queryForm) {
		// 先取出参数模板
		queryForm.setArgReport(getParameterFromRequest(attrs, "arg", ""));
		// 再取出参数模板设置
		try {
			// Starts from the arg parameter refined by getArgFile. If that is still empty, a
			// "<base>_arg.raq" name is derived and kept only when the file exists under the real
			// application path plus the main dir. For example, server path
			// "/reportFiles/sales/a.raq" with main dir "/reportFiles" gives "/sales/a_arg.raq".
			int reportType = getReportType();
			queryForm.setArgReport(ShowReportUtils.getArgFile(reportType, viewReport.getReportName(), queryForm
					.getArgReport()));
			String arg = queryForm.getArgReport();
			if (arg == null || "".equals(arg)) {
				if (reportType == 12 || reportType == 13
						|| reportType == 14 || reportType == 15
						|| reportType == 17 || reportType == 18
						|| reportType == 10009) {
					// For these single-file types the base is the server path before ".raq".
					// Everything up to and including the first occurrence of the main dir is then
					// cut off.
					String[] temp = viewReport.getServerPath().split("\\.raq");
					arg = temp[0] + "_arg.raq";
					if (arg.contains(Context.getMainDir())) {
						temp = arg.split(Context.getMainDir(), 2);
						if (temp.length > 1) {
							arg = temp[1];
						}
					}
				} else if (reportType == 32 || reportType == 64
						|| reportType == 10010) {
					// Group types derive the name from the group name before ".rpg"; all remaining
					// types use the report name before ".raq".
					String[] temp = viewReport.getReportGroupName().split("\\.rpg");
					arg = temp[0] + "_arg.raq";
				} else {
					String[] temp = viewReport.getReportName().split("\\.raq");
					arg = temp[0] + "_arg.raq";
				}
				// 判断这个_arg.raq在硬盘上要存在，没有的话就是说没有参数模板
				if (new File(PathUtils.getAppRealPath() + Context.getMainDir() + File.separator + arg).exists()) {
					queryForm.setArgReport(arg);
				} else {
					arg = null;
				}
			}

			// Any non-empty template name gets a leading slash, so "sales/a_arg.raq" is stored as
			// "/sales/a_arg.raq". A derived name whose file is missing leaves the form's earlier
			// value as it was.
			if (arg != null && !"".equals(arg) && !arg.startsWith("/")) {
				queryForm.setArgReport("/" + arg);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * The order of these steps matters. The report type and bean name must be set before getVrType
	 * and setShowAttribute read them. An explicit vrType request value overrides the derived one,
	 * although getVrType still runs because it is the default argument.
	 */
	@Override
	public ShowReport setShowReportAttribute(ViewReport vr, QueryForm queryForm, Report report) throws Exception {
		ShowReport sr = new ShowReport();
		sr.setViewReport(vr);
		sr.setQueryForm(queryForm);
		sr.setReport(report);

		sr.setReportId(getParameterFromRequest(attrs, "sys_fid", getParameterFromRequest(attrs, "resID", "")));
		sr.setBtnDisTime(getParameterFromRequest(attrs, "btnDisTime", "30"));
		sr.setConf_showReportClass(getParameterFromRequest(attrs, "showReportListener", ""));
		sr.setSrCssFiles(getParameterFromRequest(attrs, "srCssFiles", ""));
		sr.setJsFiles(getParameterFromRequest(attrs, "jsFiles", null));
		sr.setCssFiles(getParameterFromRequest(attrs, "cssFiles", null));
		sr.setEncodeAllParam(getParameterFromRequest(attrs, "encodeAllParam", "no"));
		// "a,b" gives the list [a, b], while an empty value gives a list holding one empty string.
		sr.setEncodeParamName(Arrays.asList(getParameterFromRequest(attrs, "encodeParamName", "").split(",")));
		sr.setExtendJSP(getParameterFromRequest(attrs, "extendJSP", "no"));

		sr.setHasQrPanel(getParameterFromRequest(attrs, "hasQrPanle", "no"));
		if ("yes".equals(getParameterFromRequest(attrs, "defaultPackupQryPanel", "no"))) {
			sr.setDefaultPackupQryPanel(true);
		} else {
			sr.setDefaultPackupQryPanel(false);
		}
		sr.setSrJsFiles(getParameterFromRequest(attrs, "srJsFiles", ""));
		sr.setReportName(getParameterFromRequest(attrs, "resName", getParameterFromRequest(attrs, "raq", "")));
		sr.setSrExtendButtons(getParameterFromRequest(attrs, "extendButtons", ""));

		sr.setShowType(getParameterFromRequest(attrs, "showType", "auto"));
		sr.setReportParams((String) attrs.get("reportParams"));

		sr.getParamMap().put("reportParams", (String) attrs.get("reportParams"));
		sr.setReportType(getReportType());
		sr.setBeanName(getBeanName(sr));
		sr.getViewReport().setBeanName(sr.getBeanName());
		sr.setVrType(getParameterFromRequest(attrs, "vrType", getVrType(sr, attrs)));
		sr.setTitle(autoClacTitle(sr));

    // 设置主参数面板自动收缩、展开；(1)自动收缩 (2)自动展开；
		sr.setAutoDisplay(getParameterFromRequest(attrs, "autoDisplay", "0"));
		
		setShowAttribute(sr);

		setShowReportFrame(sr);

		setSessionInfo(sr);
		if (sr.getReport() != null) {
			// When a report exists, the context-derived parameter string replaces the raw
			// reportParams value set above.
			String reportParams = setReportParamToContext(sr.getReport().getReportDefine(), sr.getReport().getContext(),
					false);
			sr.setReportParams(reportParams);
		}
		// Runs before the big-data check below, so the name=value string is built only when the
		// request itself set showType html and vrType big.
		setParamsForViewReport(sr);
		// The big-data check applies when the chosen dataset is an SQL dataset or the type is
		// already "big". Any exception, such as the null report of types 12, 14 and 10011, skips
		// it silently.
		try {
			if (sr.getReport().getReportDefine() instanceof IReport) {
				IReport rd = (IReport) sr.getReport().getReportDefine();
				String dsName = getAutoBigDsName(attrs, (IReport) sr.getReport().getReportDefine());
				Object sqldsc = rd.getDataSetMetaData().getDataSetConfig(dsName);
				if ((sqldsc instanceof SQLDataSetConfig) || "big".equals(sr.getVrType())) {
					setBigReportType(sr);
				}
			}
		} catch (Exception e) {

		}
		setRedirectAttributes(sr);

		// A show type still "auto" after the checks becomes "viewReport", and a vrType of "html"
		// forces show type "html".
		if ("auto".equals(sr.getShowType())) {
			sr.setShowType("viewReport");
		}
		if ("html".equals(sr.getVrType())) {
			sr.setShowType("html");
		}
		sr.setAttrMap(attrs);
		return sr;
	}

	/**
	 * Organisations and roles are read from the session attributes sys_Orgs and sys_Roles only
	 * when a request is available. The title is then recomputed the same way as in
	 * setShowReportAttribute.
	 */
	private void setSessionInfo(ShowReport sr) throws Exception {
		HttpServletRequest request = getRequest();
		if (request != null) {
			// 把org和role放入showReport中
			sr.setOrgList(ShowReportUtils.getOrgs(request.getSession().getAttribute("sys_Orgs")));
			sr.setRoleList(ShowReportUtils.getRoles(request.getSession().getAttribute("sys_Roles")));
		}
		sr.setTitle(autoClacTitle(sr));
	}

	/**
	 * In big html mode, every String key is written as "key=value;", with missing values as "".
	 * For example, {year: 2020} gives "year=2020;". All other modes get an empty buffer.
	 */
	private void setParamsForViewReport(ShowReport sr) {
		if (sr.getShowType().equals("html") && sr.getVrType().equals("big")) {
			// 大文件html模式下把所有参数拼成 name=value; 形式放进去
			StringBuffer temp = new StringBuffer();
			Set keys = attrs.keySet();
			for (Object key : keys) {
				if (key instanceof String && key != null) {
					temp.append(key.toString() + "=" + getParameterFromRequest(attrs, key.toString(), "") + ";");
				}
			}
			sr.getViewReport().setParams(temp);
		} else {
			sr.getViewReport().setParams(new StringBuffer());
		}
	}

	/**
	 * Only types 12, 14 and 10011 are redirected, and any exception leaves the ShowReport without
	 * redirect settings. A path without a dot, or alone mode, sends the whole path with the
	 * ShowReport's report id. Otherwise the path is split, so "/reports/fast/r1.json" gives
	 * reportId "r1" and filePath "/reports/fast".
	 */
	private void setRedirectAttributes(ShowReport sr) {
		try {
			if (sr.getReportType() == 12 || sr.getReportType() == 14
					|| sr.getReportType() == 10011) {

				String serverPath = getServerPathForSetSR(sr.getViewReport());

				String reportId = "";
				String filePath = "";

				if (serverPath.indexOf(".") == -1 || "alone".equals(sr.getViewReport().getUsemodel())) {
					reportId = sr.getReportId();
					filePath = serverPath;
				} else {
					if (serverPath != null && !"".equals(serverPath)) {
						reportId = serverPath.substring(serverPath.lastIndexOf("/") + 1, serverPath.lastIndexOf("."));
						filePath = serverPath.substring(0, serverPath.lastIndexOf("/"));
					}
				}
				String userId = "";
				try {

					// Any Throwable while reading the user leaves the user id empty in the URL.
					userId = getUserId();
				} catch (Throwable e) {
				}
				String paramStr = getSRParamStr();
				// Types 12 and 10011 go to the fast-report page and type 14 to the pivot-report
				// page. Both the redirect URL and the frame source carry the same query string.
				if (sr.getReportType() == 12 || sr.getReportType() == 10011) {
					sr.setNeedRedirect(true);
					sr.setRedirectURL("show/ShowFastReport.jsp?reportId=" + reportId + "&filePath=" + filePath
							+ "&userId=" + userId + paramStr);
					sr.setFrameSrc("show/ShowFastReport.jsp?reportId=" + reportId + "&filePath=" + filePath + "&userId="
							+ userId + paramStr + "&from=sr");
				} else if (sr.getReportType() == 14) {
					sr.setNeedRedirect(true);
					sr.setRedirectURL("show/ShowPivotReport.jsp?reportId=" + reportId + "&filePath=" + filePath
							+ "&userId=" + userId + paramStr);
					// from=sr 标明请求来自ShowReport
					sr.setFrameSrc("show/ShowPivotReport.jsp?reportId=" + reportId + "&filePath=" + filePath
							+ "&userId=" + userId + paramStr + "&from=sr");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A CSS file is registered under the bean name and becomes the report's style name; any
	 * Throwable there is ignored. The page callback defaults to autoSetGroupWH for group types and
	 * autoSetReportWH otherwise, unless showPageCallBack is given.
	 */
	protected void setShowAttribute(ShowReport sr) {
		try {
			if (!"".equals(sr.getViewReport().getCssFile()) && sr.getViewReport().getCssFile() != null) {
				StyleConfig.get().setStyleFile(sr.getBeanName(), sr.getViewReport().getCssFile());
				((IReport) sr.getReport().getReportDefine()).setReportStyleName(sr.getBeanName());
			}
		} catch (Throwable t) {
		}
		String autoShowPageCallBack = "autoSetReportWH";
		if ("group".equals(sr.getVrType()) || "groupInput".equals(sr.getVrType())) {
			autoShowPageCallBack = "autoSetGroupWH";
		}
		sr.getViewReport().setShowPageCallBack(getParameterFromRequest(attrs, "showPageCallBack", autoShowPageCallBack));
	}

	/**
	 * Delegates to ShowReportUtils.getBeanName; the ShowReport argument is not consulted here, so
	 * subclasses can override this to choose the name.
	 */
	protected String getBeanName(ShowReport sr) throws Exception {
		return ShowReportUtils.getBeanName();
	}

	/**
	 * Only backslashes change. For example "a\b\c.raq" becomes "a/b/c.raq"; null and empty paths
	 * are returned as they are.
	 */
	protected String getServerPathForSetSR(ViewReport vr) throws SQLException {
		String serverPath = vr.getServerPath();
		// 把路径中的"\"统一换成"/"
		if (serverPath != null && !"".equals(serverPath)) {
			serverPath = serverPath.replace("\\", "/");
		}
		return serverPath;
	}

	/**
	 * Falls back to "test_user" when the session holds no sys_UserInfo. A stored value of another
	 * type throws ClassCastException.
	 */
	protected String getUserId(HttpServletRequest request) throws Throwable {
		String userId = "test_user";
		Object userInfo = request.getSession().getAttribute("sys_UserInfo");
		if (userInfo != null) {
			userId = ((UserInfo) userInfo).getUserId();
		}
		return userId;
	}

	/**
	 * Builds "&name=value" for each attr whose value is a String and whose name is not in the list
	 * below. Non-String values, such as the servlet request, are skipped. For example, {region:
	 * "north", arg: "x"} gives "&region=north". The order follows the map's iteration order.
	 */
	protected String getSRParamStr() {
		String paramStr = "";
		Iterator enu = attrs.keySet().iterator();
		while (enu.hasNext()) {
			String name = (String) enu.next();
			// 过滤掉已单独传递或只用于显示控制的参数
			if (name.equals("reportId") || name.equals("userId") || name.equals("filePath") || name.equals("arg")
					|| name.equals("sys_fid") || name.equals("toolbarLocation") || name.equals("excelFormat")
					|| name.equals("flashPrint") || name.equals("remoteSaveHome") || name.equals("res")
					|| name.equals("cssFiles") || name.equals("saveAsName") || name.equals("needDirectPrint")
					|| name.equals("needSaveAsWord") || name.equals("viewReportListener") || name.equals("scale")
					|| name.equals("schemaId") || name.equals("needSaveAsText") || name.equals("serverpath")
					|| name.equals("needSaveAsPdf") || name.equals("res_server_path") || name.equals("rpg")
					|| name.equals("needScroll") || name.equals("needPrint") || name.equals("needSaveAsExcel")
					|| name.equals("showReportListener") || name.equals("needPageMark") || name.equals("errPage")
					|| name.equals("sys_docType") || name.equals("resType") || name.equals("from")
					|| name.equals("contextPath") || name.equals("basePath") || name.equals("reportParamsId")
					|| name.equals("t_i_m_e") || name.equals("hiddenReportAfterShow") || name.equals("raq")) {
				continue;
			}

			String value = null;
			Object vObject = attrs.get(name);
			if ((vObject != null) && (vObject instanceof String)) {
				value = (String) vObject;
				paramStr += "&" + name + "=" + value;
			}
		}
		return paramStr;
	}
}
