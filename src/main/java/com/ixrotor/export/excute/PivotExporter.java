/*
 * Exports a pivot report to one file per requested format and returns a map from each format code
 * to the path it was written to. export puts config paths into the shared params map, then calls
 * getReport once. getReport loads the report XML with the user's query merged in, prepares the
 * style JSON, the corner image and the cached data on first use, and converts each page of pivot
 * JSON into a report grid through JSON2Rat. Each format then writes that same list of pages,
 * either through a dedicated HTML, MHT or RAT routine or through an ExporterClass. The other
 * members build per-level caches and cell JSON from queries, and every query rebuilds the selects,
 * groups, orders and conditions of one shared PivotReportConfig, so they must run one after
 * another. The params map is shared mutable state: cacheFileDir, excelFormat, isOneSheet, irCount
 * and index are added here and read by later steps.
 */
package com.ixrotor.export.excute;

import com.runqian.report4.model.NormalCell;
import com.runqian.report4.model.ReportDefine2;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.PrintSetup;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.export.ExportUtils;
import com.ixrotor.export.ExporterClass;
import com.ixrotor.export.excute.mht.Html2Mht;
import com.ixrotor.export.excute.mht.Html2MhtUtils;
import com.ixrotor.mis2.resourcetree.ResourceCacheOperator;
import com.ixrotor.mis2.resourcetree.ResourceInfo;
import com.ixrotor.show.cache.pivot.PivotReportCacheDataManager;
import com.ixrotor.show.config.ShowConfig;
import com.ixrotor.show.data.engine.IDataEngine;
import com.ixrotor.show.data.engine.SQLDataSetDataEngine;
import com.ixrotor.show.domain.IndexRecode;
import com.ixrotor.show.domain.Position;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.show.service.pivot.ShowPivotReportService;
import com.ixrotor.show.utils.ArrayUtils;
import com.ixrotor.show.utils.DrawPivotCornerUtil;
import com.ixrotor.show.utils.FileUtils;
import com.ixrotor.show.utils.RAQTo16Color;
import com.ixrotor.show.utils.UnitUtils;
import com.ixrotor.show.utils.XMLUtils;
import com.ixrotor.showReport.utils.ShowReportUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交叉报表数据导出
 * 
 */
public class PivotExporter {
	/**
	 * Maps format codes to file extensions. It is filled by initFormatExtensions at the start of
	 * every export and read by buildFileName, so it must be filled before any file name is built.
	 */
	private Map<String, String> formatExtensions = new HashMap<String, String>();

	/**
	 * Expects exportDocPath, a String[] under formats, reportId and the keys read by getReport in
	 * params. A format's path is put in the result before its file is written, and most write
	 * errors are only printed, so a listed path may point to a missing or partial file. Errors
	 * while building the pages are rethrown as a RuntimeException.
	 */
	public Map<String, String> export(Map<String, Object> params) {
		String exportDocPath = (String) params.get("exportDocPath");

		// 导出目录不存在则创建
		File file = new File(exportDocPath);
		// mkdir creates only the last directory of the path, so the parent must already exist. Its
		// result is not checked.
		if (!file.exists())
			file.mkdir();

		Map<String, String> exportFiles = new HashMap<String, String>();

		// Excel 按 openxml 格式导出
		params.put("excelFormat", "openxml");

		// 获取选中导出的格式集合
		String[] formats = (String[]) params.get("formats");
		// 初始化文件的后缀名
		initFormatExtensions();
		// 配置文件路径
		putConfigPaths(params);

		// All pages are built once, before the format loop, so every format exports the same data
		// without querying again.
		List<IReport> reports = null;
		try {
			reports = getReport(params);
		} catch (Throwable e1) {
			e1.printStackTrace();
			throw new RuntimeException(e1);
		}
		for (String format : formats) {
			// 生成文件路径
			String filePath = buildFileName(exportDocPath, params, format);

			exportFiles.put(format, filePath);
			// These codes match initFormatExtensions: 4 is html, 5 is mht and 6 is rat. Every
			// other code goes through an ExporterClass chosen by createExporter.
			if ("4".equals(format)) {
				exportHtml(params, reports, filePath);
			} else if ("5".equals(format)) {
				exportMht(params, reports, filePath);
			} else if ("6".equals(format)) {
				exportRaq(params, reports, filePath);
			} else {
				exportWithExporter(params, reports, format, filePath);
			}
		}

		return exportFiles;

	}

	/**
	 * 拼接文件名
	 * <p>
	 * yyyy-MM-dd_HH_mm_ss
	 * 
	 * @param exportDocPath
	 * @param params
	 * @param format
	 * @return
	 */
	private String buildFileName(String exportDocPath, Map<String, Object> params, String format) {
		// Uses the resource name when the resource cache knows reportId and falls back to the raw
		// id. The timestamp is only accurate to the second, so formats exported in the same second
		// differ only by their extension.
		String reportId = (String) params.get("reportId");
		ResourceCacheOperator rcOperator = new ResourceCacheOperator();
		ResourceInfo resourceInfo = rcOperator.getResource(reportId);
		String fileName = null;
		if (resourceInfo != null) {
			fileName = resourceInfo.getResName() + "_" + new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(new Date()) + "."
					+ formatExtensions.get(format);
		} else {
			fileName = reportId + "_" + new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(new Date()) + "." + formatExtensions.get(format);
		}

		// Joins the parts with "/" and does not check whether exportDocPath already ends with a
		// separator.
		return exportDocPath + "/" + fileName;
	}

	/**
	 * 导出html格式
	 * 
	 * @param params
	 * @param reports
	 * @param saveUrl
	 * @return
	 */
	private boolean exportHtml(Map<String, Object> params, List<IReport> reports, String saveUrl) {
		// 遍历导出报表
		for (IReport report : reports) {
			// Each page is written against the same saveUrl, and its position in the list is
			// passed as the page index. A failure on one page is printed and the loop moves on, so
			// the method returns true even if pages failed.
			try {
				ExportUtils.exportPageToHTML(saveUrl, report, "UTF-8", reports.indexOf(report));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * 导出mht格式，先导出html，再转为mht
	 * 
	 * @param params
	 * @param reports
	 * @param saveUrl
	 * @return
	 */
	private boolean exportMht(Map<String, Object> params, List<IReport> reports, String saveUrl) {
		// 生成html临时文件
		String htmlUrl = saveUrl.replaceAll("\\.mht$", ".html");
		// 文本内容
		String webContent = null;
		Html2Mht h2t = null;
		for (IReport report : reports) {
			try {
				ExportUtils.exportPageToHTML(htmlUrl, report, "GBK", reports.indexOf(report));
			} catch (Throwable e) {
				e.printStackTrace();
			}
			String strUrl = "file://" + htmlUrl;
			webContent = Html2MhtUtils.getHtmlText(strUrl, "GBK");
			// 内容为空时记录警告
			if (webContent == null) {
				// A null content only logs a warning. The converter is still built and generateMHT
				// still runs with null content.
				Logger.warn("推送内容为空！");
			}
			h2t = new Html2Mht(webContent, strUrl, "GBK", saveUrl);
			h2t.generateMHT();
		}
		return true;
	}

	/**
	 * 导出rat格式，只需写出即可 (each page as a rat file, ExportUtils.exportPageToRat)
	 * 
	 * @param params
	 * @param reports
	 * @param saveUrl
	 * @return
	 */
	private boolean exportRaq(Map<String, Object> params, List<IReport> reports, String saveUrl) {
		// Writes each page with its list position as the index. Exceptions are printed and
		// skipped, so the result is always true.
		for (IReport report : reports) {
			int i = reports.indexOf(report);
			try {
				ExportUtils.exportPageToRat(saveUrl, report, i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * 将预定义路径名添加到参数中
	 * 
	 * @param params
	 */
	private void putConfigPaths(Map<String, Object> params) {
		// cacheFileDir is prefixed with rootPath by plain string concatenation, while the pivot
		// report and style directories are stored as configured and resolved later. This must run
		// before getReport, because getCacheDataManager, generateCornerImage and setCornerImage
		// all read cacheFileDir.
		String cacheFileDir = ShowConfig.getConfigValue("cacheFileDir");
		// a folder of the web app, under rootPath like the style files
		params.put("cacheFileDir", params.get("rootPath") + cacheFileDir);
		String pivotReportDir = ShowConfig.getConfigValue("pivotReportDir");
		params.put("pivotReportDir", pivotReportDir);
		String pivotReportStyleDir = ShowConfig.getConfigValue("pivotReportStyleDir");
		params.put("pivotReportStyleDir", pivotReportStyleDir);
	}

	/**
	 * Drives an ExporterClass in a fixed order: exportStart with the open stream, then doExport
	 * once per page, then exportEnd. It returns false if the start or the end fails. The method
	 * never closes out itself and leaves that to the exporter.
	 */
	private boolean exportWithExporter(Map<String, Object> params, List<IReport> reports, String format, String saveUrl) {
		// 创建导出类
		ExporterClass exporter = createExporter(format);

		OutputStream out = null;
		try {
			// If the file can't be opened, out stays null, the start check below fails and the
			// method returns false.
			out = new FileOutputStream(saveUrl);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		int pageCount = reports.size();
		// isOneSheet and irCount are set only when there is exactly one page. With several pages
		// these keys are left as they already are in params.
		if (pageCount == 1) {
			// 是否是一页
			params.put("isOneSheet", true);
			// 页数
			params.put("irCount", pageCount + "");
		}
		// Thanks to short-circuiting, exportStart is not called when the stream could not be
		// opened. The exception is thrown and caught at once only to print a stack trace before
		// returning false.
		if (out == null || !exporter.exportStart(params, out)) {
			try {
				throw new Exception("导出类启动失败");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		// 遍历导出报表
		for (IReport report : reports) {
			// index is overwritten before each doExport, so the exporter always sees the position
			// of the page it is currently handed.
			int i = reports.indexOf(report);
			params.put("index", i);
			exporter.doExport(report, params);
		}

		// 输出导出文件
		if (!exporter.exportEnd(params)) {
			try {
				throw new Exception("导出失败");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}

	/**
	 * 通过format创建响应的导出类
	 * 
	 * @param format
	 * @return
	 */
	private ExporterClass createExporter(String format) {
		// Code 0 gives Excel, 1 PDF, 2 Word, 3 text and 7 CSV. Any other code returns null.
		ExporterClass exporter = null;

		if ("0".equals(format))
			exporter = new ExcelExporter();
		else if ("2".equals(format))
			exporter = new WordExporter();
		else if ("3".equals(format))
			exporter = new TextExporter();
		else if ("7".equals(format))
			exporter = new CsvExporter();
		else if ("1".equals(format))
			exporter = new PdfExporter();
		return exporter;
	}

	/**
	 * 根据参数（含数据），生成多个report
	 * 
	 * @param params
	 * @return report list
	 * @throws Throwable
	 */
	public List<IReport> getReport(Map params) throws Throwable {
		// Builds one IReport per page of perPageCount rows. The cache manager is recreated from
		// the report XML on every call, and the one-time setup runs only when the cache has no
		// config JSON yet.
		List<IReport> reports = new ArrayList<IReport>();
		HttpServletRequest req = (HttpServletRequest) params.get("request");
		PivotReportCacheDataManager cacheDataManager = getCacheDataManager(params);
		// perPageCount must be present as an Integer; a missing value fails when it is unboxed.
		int perPageCount = (Integer) params.get("perPageCount"); // 获取每页行数
		JSONObject configJSON = cacheDataManager.getReportConfigJSON();
		PivotReportConfig rc = cacheDataManager.getReportConfig();
		// 若报表配置信息null，则进行初始化
		if (configJSON == null) {
			// The order matters here. The config JSON loads the style file, whose corner css draws
			// the corner image. The data is then prepared, and the JSON is stored last, so the
			// next call skips this block. setCornerImage below reads the image file drawn here.
			configJSON = buildConfigJSON(rc, params);
			// 生成角位
			generateCornerImage(cacheDataManager, params, configJSON.getJSONObject("css"));
			// 准备缓存数据（数据由服务的多维处理器提供，索引文件缓存已不再使用）
			new ShowPivotReportService().initData(cacheDataManager, (String) params.get("reportId"));
			// 将configJson放入缓存
			cacheDataManager.setReportConfigJSON(configJSON);
		}
		int pointer = 0;
		// Fetches pages of perPageCount rows and stops after the first page shorter than that.
		// With 120 rows and 50 per page, the pointer goes 0, 50, 100, giving 3 reports. When the
		// total is an exact multiple, the one more page it fetches has no rows and ends the loop.
		while (true) {
			String reportId = (String) params.get("reportId");
			ShowPivotReportService sprs = new ShowPivotReportService();
			// 获得报表数据Json
			JSONObject report = sprs.getData(reportId, cacheDataManager, pointer, 0, perPageCount, 0);
			// An empty page ends the loop before any conversion, so an empty page is never added
			// to the result.
			if (report.getJSONArray("rowData").length() == 0)
				break;
			// 将获取到的data,json，转为raq格式
			IReport rat = JSON2Rat(report, configJSON);
			// 替换角位图片
			rat = setCornerImage(params, rat);
			reports.add(rat);
			// The page size is measured on rowData, the row headers, not on the data cells.
			int rowCount = report.getJSONArray("rowData").length();
			pointer = pointer + perPageCount;
			if (rowCount < perPageCount)
				break;
		}

		return reports;
	}

	/**
	 * Chooses how much to cache up front. If the product of the maximum row and column counts is
	 * under the configured maxCellCount, every level pair is cached; otherwise only the top level
	 * is. When either count is zero, nothing is cached.
	 */
	private void prepareCacheData(PivotReportCacheDataManager cacheDataManager) throws Exception {
		PivotReportConfig config = cacheDataManager.getReportConfig();
		int maxRowCount = config.getMaxRowCount(); // 行维合计行数
		int maxColCount = config.getMaxColCount(); // 列维合计列数
		if (maxRowCount * maxColCount == 0)
			return;
		// The cast to long before multiplying keeps the product from overflowing int. For example,
		// 50000 rows times 50000 columns is 2.5 billion, which is past the int range. maxCellCount
		// must parse as a long.
		if (new Long((long) maxRowCount * maxColCount) < Long.parseLong(ShowConfig.getConfigValue("maxCellCount"))) // 缓存所有级次
			this.cacheAllLevels(cacheDataManager);
		else
			// 缓存第一级
			this.cacheTopLevel(cacheDataManager);
	}

	/**
	 * Caches only level 0 of both axes. It reads the top row and column values and appends one
	 * grand-total entry to each. It then reads the cell data, both sets of totals and the grand
	 * total. Finally it writes three cache files: plain statistics, the first row dimension's
	 * statistic and the first column dimension's statistic.
	 */
	private void cacheTopLevel(PivotReportCacheDataManager cacheDataManager) throws Exception {
		PivotReportConfig config = cacheDataManager.getReportConfig();
		// 获取当前级次（0）行维值
		Object[][] orgiRowData = this.queryRowDimValues(config, 0, 0, 0, "");
		// 合计列
		orgiRowData = ArrayUtils.concat(orgiRowData, this.buildTotalRow(config.getRowDims(), 0, config));
		// Appends one state entry marked -2 at the end of the row state list for the appended
		// total row. getCellStyle later gives -2 cells the sumHeader style.
		cacheDataManager.insertRowState(0, cacheDataManager.getRowState().size(), 1, (byte) -2);

		// 获取当前级次（0）列维值
		Object[][] orgiColData = this.queryColDimValues(config, 0, 0, 0, "");
		// 合计行
		orgiColData = ArrayUtils.concat(orgiColData, this.buildTotalRow(config.getColDims(), 0, config));
		cacheDataManager.insertColState(0, cacheDataManager.getColState().size(), 1, (byte) -2);

		// 获取数据
		Object[][] orgiData = this.queryData(config, 0, 0, 0, 0, "");
		// 获取行维汇总值
		Object[][] orgiRowTotalData = this.queryColTotals(config, 0, 0, 0, ""); //列维值份数汇总值
		// 获取列维汇总值
		Object[][] orgiColTotalData = this.queryRowTotals(config, 0, 0, 0, ""); //行维值份数汇总值
		// 获取总计值
		Object[][] orgiTotalData = this.fetchGrandTotal(cacheDataManager);

		// 合计行列位置
		int rowStatPosition = 2;
		// Position 2 puts each subtotal after its group's members and position 1 before them, as
		// addRowStatRecords and addColStatRecords show.
		int colStatPosition = 2;

		// 添加行维缓存索引记录
		cacheDataManager.addRowIndexRecode(0, 0, orgiRowData.length - 1, rowStatPosition);
		cacheDataManager.addColIndexRecode(0, 0, orgiColData.length - 1, colStatPosition);
		Object[][] data = this.assembleStatData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
		cacheDataManager.writeStatCacheFile(data, 0, 0);

		// 行维字段统计值缓存
		String rowDimStat = (String) config.getRowDimStats().get(config.getRowDims().get(0));
		// Reruns the level-0 query with every statistic field replaced by the configured statistic
		// for the first row dimension. The totals from above are reused unchanged.
		orgiData = this.queryData(config, 0, 0, 0, 0, "", rowDimStat);
		data = this.assembleStatData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
		cacheDataManager.writeRowDimCacheFile(data, 0, 0);

		// 列维字段统计值缓存
		String colDimStat = (String) config.getColDimStats().get(config.getColDims().get(0));
		orgiData = this.queryData(config, 0, 0, 0, 0, "", colDimStat);
		data = this.assembleStatData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
		cacheDataManager.writeColDimCacheFile(data, 0, 0);

	}

	/**
	 * Queries with no groups and every dimension selected as "empty", so the result is a header
	 * row followed by a single aggregate row. The first row dimension and the first column
	 * dimension cells of that row are then relabelled, so the row matches the total row and total
	 * column keys built by buildTotalRow.
	 */
	private Object[][] fetchGrandTotal(PivotReportCacheDataManager cacheDataManager) throws Exception {
		PivotReportConfig config = cacheDataManager.getReportConfig();
		config.initQueryConfig();
		Map<String, String> selects = config.getSelects();
		List<String> groups = config.getGroups();
		Map<String, String> statMap = config.getStatMap();

		// 行字段汇总
		for (int i = 0; i < config.getRowDims().size(); i++) {
			selects.put(config.getRowDims().get(i), "empty");
		}

		// 列字段汇总
		for (int i = 0; i < config.getColDims().size(); i++) {
			selects.put(config.getColDims().get(i), "empty");
		}
		selects.putAll(statMap);

		IDataEngine engine = new SQLDataSetDataEngine();
		Object[][] rlt = engine.fetch(config);

		// Both first dimensions must appear by name in the header row, or the -1 index fails when
		// the labels are written.
		int firstRowDimIndex = this.getColIndexByName(rlt[0], (String) config.getRowDims().get(0));
		int firstColDimIndex = this.getColIndexByName(rlt[0], (String) config.getColDims().get(0));

		rlt[1][firstRowDimIndex] = (String) config.getFieldAliasMap().get(rlt[0][firstRowDimIndex]) + " 总计";
		rlt[1][firstColDimIndex] = (String) config.getFieldAliasMap().get(rlt[0][firstColDimIndex]) + " 总计";
		return rlt;
	}

	/**
	 * Visits every pair of row level and column level and writes a statistics cache file for each.
	 * The totals needed for a pair are queried only where they belong: row totals at column level
	 * 0, column totals at row level 0, and the grand total only at (0,0). Every other pair gets
	 * empty arrays, which assembleStatData skips. Index records are kept in step with the row and
	 * column state lists.
	 */
	private void cacheAllLevels(PivotReportCacheDataManager cacheDataManager) throws Exception {
		// 获得报表对象
		PivotReportConfig config = cacheDataManager.getReportConfig();
		int rowStatPosition = 2;
		int colStatPosition = 2;
		//解析表头，遍历表头
		for (int rowLevel = 0; rowLevel < config.getRowDims().size(); ++rowLevel) {
			Object[][] orgiRowData = (Object[][]) null;
			Object[][] orgiColData = (Object[][]) null;
			//行列汇总缓存
			Object[][] orgiData = (Object[][]) null; //每个格子的分组数据
			Object[][] orgiRowTotalData = (Object[][]) null;//一个格子统计项的行汇总
			Object[][] orgiColTotalData = (Object[][]) null;//一个格子统计项的列汇总
			Object[][] orgiTotalData = (Object[][]) null;//一个格子的全部汇总
			//行表头列表情况
			orgiRowData = this.queryRowDimValues(config, rowLevel, 0, 0, "");// 查找出行表头数据
			// Only the top level gets the appended total row, and its -2 state entry is inserted
			// once.
			if (rowLevel == 0) {
				orgiRowData = ArrayUtils.concat(orgiRowData, this.buildTotalRow(config.getRowDims(), rowLevel, config));
				cacheDataManager.insertRowState(0, cacheDataManager.getRowState().size(), 1, (byte) -2);
			}

			for (int colLevel = 0; colLevel < config.getColDims().size(); ++colLevel) {
				// 列数据
				orgiColData = (Object[][]) null;
				orgiColTotalData = (Object[][]) null;

				orgiColData = this.queryColDimValues(config, colLevel, 0, 0, "");
				// The total column and its -2 state entry also belong only to the top column
				// level. The guard on rowLevel keeps the column state entry from being inserted
				// again on every row pass.
				if (colLevel == 0) {
					orgiColTotalData = this.queryRowTotals(config, rowLevel, 0, 0, "");// 格子行汇总
					orgiColData = ArrayUtils.concat(orgiColData, this.buildTotalRow(config.getColDims(), colLevel, config));
					if (rowLevel == 0)
						cacheDataManager.insertColState(0, cacheDataManager.getColState().size(), 1, (byte) -2);
				} else {
					// A zero-length array makes assembleStatData's merge loop for these totals end
					// at once, because its index starts at 1.
					orgiColTotalData = new Object[0][];
				}

				if (rowLevel == 0)
					orgiRowTotalData = this.queryColTotals(config, colLevel, 0, 0, "");//格子列汇总
				else {
					orgiRowTotalData = new Object[0][];
				}

				if ((rowLevel == 0) && (colLevel == 0))
					orgiTotalData = this.fetchGrandTotal(cacheDataManager);//格子全部汇总
				else {
					orgiTotalData = new Object[0][];
				}

				orgiData = this.queryData(config, rowLevel, colLevel, 0, 0, "");
				Object[][] data = this.assembleStatData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
				//data为当前格子组实际情况
				cacheDataManager.writeStatCacheFile(data, rowLevel, colLevel);//写统计值缓存文件

				// The dimension statistic caches are skipped at the deepest level of each axis, so
				// the last level gets only its plain statistics file.
				if (rowLevel < config.getRowDims().size() - 1) // 行维字段统计缓存
				{
					String stat = (String) config.getRowDimStats().get(config.getRowDims().get(rowLevel));
					orgiData = this.queryData(config, rowLevel, colLevel, 0, 0, "", stat);
					data = this.assembleStatData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
					cacheDataManager.writeRowDimCacheFile(data, rowLevel, colLevel);
				}
				if (colLevel < config.getColDims().size() - 1) // 列维字段统计缓存
				{
					String stat = (String) config.getColDimStats().get(config.getColDims().get(colLevel));
					orgiData = this.queryData(config, rowLevel, colLevel, 0, 0, "", stat);
					data = this.assembleStatData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
					cacheDataManager.writeColDimCacheFile(data, rowLevel, colLevel);
				}
				// 列索引记录
				if (rowLevel != 0)
					continue;
				// Reached only on the first row-level pass, because column groups do not depend on
				// the row level. Level 0 is recorded as one block; deeper levels are split into
				// parent groups by addColStatRecords.
				if (colLevel == 0) {
					cacheDataManager.addColIndexRecode(colLevel, 0, orgiColData.length - 1, colStatPosition);
				} else {
					this.addColStatRecords(cacheDataManager, orgiColData, colLevel, colStatPosition);
				}
			}
			// 行索引记录
			if (rowLevel == 0) {
				// Row index records are written after every column level for this row level has
				// been cached.
				cacheDataManager.addRowIndexRecode(rowLevel, 0, orgiRowData.length - 1, rowStatPosition);
			} else {
				this.addRowStatRecords(cacheDataManager, orgiRowData, rowLevel, rowStatPosition);
			}
		}
	}

	/**
	 * Groups the column values of one level by their parent prefix, the first colLevel values, and
	 * rewrites the column state list group by group. Row 0 of orgiColData is the header and is
	 * skipped.
	 */
	private void addColStatRecords(PivotReportCacheDataManager cacheDataManager, Object[][] orgiColData, int colLevel, int colStatPosition) {
		int begin = 0;
		int count = 1;

		Object[] v1 = (Object[]) null;
		Object[] v2 = (Object[]) null;

		// Compares each row with the next one. Equal prefixes extend the current group; a
		// different prefix, or the null next value at the last row, closes it. For example, with
		// prefixes A, A, B the first group has begin 0 and count 2, and B follows as a group of 1.
		for (int i = 1; (i < orgiColData.length) && (begin >= 0); ++i) {
			v1 = ArrayUtils.subArray(orgiColData[i], 0, colLevel);
			if (i < orgiColData.length - 1)
				v2 = ArrayUtils.subArray(orgiColData[(i + 1)], 0, colLevel);
			else {
				v2 = (Object[]) null;
			}
			if (ArrayUtils.equals(v1, v2)) {
				count++;
			} else {
				// At the end of a group, its index record is stored. The parent's single state
				// entry at begin is then replaced by count entries for this level plus one -1
				// subtotal entry, placed before or after the group according to colStatPosition.
				cacheDataManager.addColIndexRecode(colLevel, begin, count, colStatPosition);

				cacheDataManager.getColState().remove(begin);
				if (colStatPosition == 1) {
					cacheDataManager.insertColState(colLevel, begin, count);
					cacheDataManager.insertColState(0, begin, 1, (byte) -1);
					// 移动
					begin = getNextRowNo(begin + count + 1, cacheDataManager.getColState());
				} else if (colStatPosition == 2) {
					// With position 2 and the example above, the entries fill slots 0 and 1 and
					// the subtotal takes slot 2. The search for the next group then starts at slot
					// 3, past the subtotal, and skips negative entries. A result of -1 ends the
					// loop.
					cacheDataManager.insertColState(colLevel, begin, count);
					cacheDataManager.insertColState(0, begin + count, 1, (byte) -1);
					// 移动
					begin = getNextRowNo(begin + count + 1, cacheDataManager.getColState());
				}
				count = 1;
			}
		}
	}


	
	/**
	 * Mirrors addColStatRecords for the row axis. It groups row values by their first rowLevel
	 * values, stores one index record per group, and replaces the parent's row state entry with
	 * the children plus a -1 subtotal entry.
	 */
	private void addRowStatRecords(PivotReportCacheDataManager cacheDataManager, Object[][] orgiRowData, int rowLevel, int rowStatPosition) {
		int begin = 0;
		int count = 1;

		Object[] v1 = (Object[]) null;
		Object[] v2 = (Object[]) null;

		for (int i = 1; (i < orgiRowData.length) && (begin >= 0); ++i) {
			v1 = ArrayUtils.subArray(orgiRowData[i], 0, rowLevel);
			if (i < orgiRowData.length - 1)
				v2 = ArrayUtils.subArray(orgiRowData[(i + 1)], 0, rowLevel);
			else {
				v2 = (Object[]) null;
			}
			if (ArrayUtils.equals(v1, v2)) {
				count++;
			} else {
				cacheDataManager.addRowIndexRecode(rowLevel, begin, count, rowStatPosition);

				cacheDataManager.getRowState().remove(begin);
				if (rowStatPosition == 1) {
					cacheDataManager.insertRowState(rowLevel, begin, count);
					cacheDataManager.insertRowState(0, begin, 1, (byte) -1);
					// 移动
					begin = getNextRowNo(begin + count + 1, cacheDataManager.getRowState());
				} else if (rowStatPosition == 2) {
					cacheDataManager.insertRowState(rowLevel, begin, count);
					cacheDataManager.insertRowState(0, begin + count, 1, (byte) -1);
					// 移动
					begin = getNextRowNo(begin + count + 1, cacheDataManager.getRowState());
				}
				count = 1;
			}
		}
	}

	/**
	 * Returns the first position at or after index whose first byte is non-negative, which skips
	 * the -1 and -2 subtotal and total marks. It returns -1 when none is left, which the grouping
	 * loops treat as the end.
	 */
	protected int getNextRowNo(int index, List<Byte[]> rowState) {
		for (int i = index; i < rowState.size(); ++i) {
			if (rowState.get(i)[0].byteValue() >= 0)
				return i;
		}

		return -1;
	}

	/**
	 * Draws the corner image to cacheFileDir/reportId_userId.jpg, after deleting any old file at
	 * that path, and stores a corner URL in the config. setCornerImage later reads the same path,
	 * so the two must build it the same way.
	 */
	private void generateCornerImage(PivotReportCacheDataManager cacheDataManager, Map params, JSONObject css) throws JSONException, NumberFormatException, IOException {
		PivotReportConfig config = cacheDataManager.getReportConfig();
		String reportId = (String) params.get("reportId");
		String userId = (String) params.get("userId");
		String cacheFileDir = ((String) params.get("cacheFileDir")).replace("\\", "/");
		if (!cacheFileDir.endsWith("/"))
			cacheFileDir = cacheFileDir + "/";
		String imgurl = cacheFileDir + reportId + "_" + userId + "." + "jpg";

		FileUtils.deleteFile(new File(imgurl));

		JSONObject cornerCss = css.getJSONObject("corner");

		// 宽度：行维个数（多统计项时加一列）
		int rowDimCount = config.getRowDims().size();
		if (config.getStatMap().size() > 1) {
			rowDimCount++;
		}
		// The width is one column per row dimension, plus one for the stat-name column when there
		// are several statistics. For example, 2 row dimensions, 3 statistics and colWidth "80"
		// give 3 × 80 = 240. The height is the column dimensions times rowHeight, so 2 × 25 = 50.
		// Both sizes must parse as plain numbers.
		int imageWidth = rowDimCount * Float.valueOf(config.getColWidth()).intValue();
		// 高度：列维个数
		int imageHeight = config.getColDims().size() * Float.valueOf(config.getRowHeight()).intValue();

		String[] textArr = null;
		// With exactly one row dimension, one column dimension and one statistic, the statistic's
		// alias is drawn as a third label. Otherwise only the first row and first column dimension
		// aliases are drawn.
		if ((config.getRowDims().size() == 1) && (config.getColDims().size() == 1) && (config.getStatMap().size() == 1)) {
			textArr = new String[3];

			textArr[0] = ((String) config.getFieldAliasMap().get(config.getRowDims().get(0)));
			textArr[1] = ((String) config.getFieldAliasMap().get(config.getColDims().get(0)));
			textArr[2] = ((String) config.getFieldAliasMap().get(((String) new ArrayList(config.getStatMap().keySet()).get(0))) + " ");
		} else {
			textArr = new String[2];
			textArr[0] = ((String) config.getFieldAliasMap().get(config.getRowDims().get(0)));
			textArr[1] = ((String) config.getFieldAliasMap().get(config.getColDims().get(0)));
		}

		DrawPivotCornerUtil.graphicsCorner(imageWidth, imageHeight, textArr, imgurl, cornerCss);

		// This URL is built from the raw cacheFileDir parameter, not from the normalized path used
		// for the file above.
		String cornerUrl = params.get("cacheFileDir").toString() + "/" + reportId + "_" + userId + "." + "jpg";
		config.setCornerUrl(cornerUrl);
	}

	/**
	 * Lays four JSON blocks into one 1-based report grid. The corner goes top-left, the column
	 * headers to its right, the row headers below it and the data bottom-right. Cells are filled
	 * first and then merged, and placeholders are cleared last. cornerData and colData must each
	 * have at least one row.
	 */
	protected IReport JSON2Rat(JSONObject report, JSONObject config) throws Exception {
		// 角位
		JSONArray cornerData = report.getJSONArray("cornerData");
		// 行维表头
		JSONArray rowData = report.getJSONArray("rowData");
		// 列维表头
		JSONArray colData = report.getJSONArray("colData");
		// 数据
		JSONArray data = report.getJSONArray("data");

		// For example, a 2×3 corner, column header rows 4 cells wide and 10 row header rows give a
		// 12×7 grid. The column headers start at column 4 and the row headers at row 3.
		int rowNum = cornerData.length() + rowData.length();

		int colNum = (cornerData.getJSONArray(0).length() + colData.getJSONArray(0).length());

		ReportDefine2 rd = new ReportDefine2(rowNum, colNum);

		PrintSetup ps = new PrintSetup();
		rd.setPrintSetup(ps);
		rd.setUnit((byte) 0);

		// 角位
		this.fillReportCell(rd, 1, 1, cornerData, config);

		// 列维区域
		this.fillReportCell(rd, 1, cornerData.getJSONArray(0).length() + 1, colData, config);

		// 行维区域
		this.fillReportCell(rd, cornerData.length() + 1, 1, rowData, config);

		// 数据区域
		this.fillReportCell(rd, cornerData.length() + 1, cornerData.getJSONArray(0).length() + 1, data, config);

		// 角位合并
		this.markMergedArea(rd, 1, 1, cornerData.length(), cornerData.getJSONArray(0).length());

		// 列维区域合并
		this.mergeReportColCell(rd, 1, cornerData.getJSONArray(0).length() + 1, colData.length(), colData.getJSONArray(0).length());
		// 行维区域合并
		this.mergeReportRowCell(rd, cornerData.length() + 1, 1, rowData.length(), rowData.getJSONArray(0).length());

		// The EMPTY_STRING placeholder is cleared only after merging. While the merges run, such
		// cells are not blank, so they are not absorbed into a neighbour the way empty values are.
		for (int i = 1; i <= rd.getRowCount(); ++i) {
			// 去除空值占位符
			for (short j = 1; j <= rd.getColCount(); ++j) {
				INormalCell normalCell = rd.getCell(i, j);

				if (normalCell.getValue() != null)
					normalCell.setValue(normalCell.getValue().toString().replace("EMPTY_STRING", ""));
			}
		}

		return rd;
	}

	/**
	 * Collects everything JSON2Rat, fillReportCell, getCellStyle and generateCornerImage read
	 * later: title, foot, the css from the style file, colWidth, rowHeight, the dimension lists
	 * and the statistic count.
	 */
	private JSONObject buildConfigJSON(PivotReportConfig rc, Map params) throws Exception {
		JSONObject configJSON = new JSONObject();
		configJSON.put("title", rc.getTitle());

		configJSON.put("foot", rc.getFoot());

		configJSON.put("css", this.loadStyleJSON(rc, params));

		configJSON.put("colWidth", rc.getColWidth());

		configJSON.put("rowHeight", rc.getRowHeight());

		configJSON.put("rowDims", rc.getRowDims());

		configJSON.put("colDims", rc.getColDims());

		configJSON.put("statCount", rc.getStatMap().size());

		return configJSON;
	}

	/**
	 * Reads rootPath + style dir + style name + ".xml" and turns nine named child elements into
	 * css blocks keyed for getCellStyle. A JSONException is logged and the blocks filled so far
	 * are returned.
	 */
	private JSONObject loadStyleJSON(PivotReportConfig config, Map params) {
		String styleFilePath = ((String) params.get("pivotReportStyleDir")).replace("\\", "/");
		String rootPath = params.get("rootPath").toString();
		if (!styleFilePath.endsWith("/")) {
			styleFilePath = styleFilePath + "/";
		}
		String styleFileName = rootPath + styleFilePath + config.getStyle() + ".xml";

		Document styleDoc = XMLUtils.getDoc(styleFileName);
		Element root = styleDoc.getRootElement();

		JSONObject jo = new JSONObject();
		try {
			jo.put("title", element2JSON(root.getChild("Title")));
			jo.put("corner", element2JSON(root.getChild("Corner")));
			jo.put("colHeader", element2JSON(root.getChild("ColHeader")));
			jo.put("rowHeader", element2JSON(root.getChild("RowHeader")));
			jo.put("sumHeader", element2JSON(root.getChild("SumHeader")));
			jo.put("subSumHeader", element2JSON(root.getChild("SubSumHeader")));
			jo.put("data1", element2JSON(root.getChild("Data1")));
			jo.put("data2", element2JSON(root.getChild("Data2")));
			jo.put("foot", element2JSON(root.getChild("Foot")));
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.debug(e.getMessage());
		}

		return jo;
	}

	protected JSONObject element2JSON(Element element) throws JSONException {
		JSONObject result = new JSONObject();
		// Only the attributes are copied, as string values; child elements and text are ignored.
		List<Attribute> attrNameList = element.getAttributes();
		for (Attribute attr : attrNameList) {
			result.put(attr.getName(), attr.getValue());
		}
		return result;
	}

	/**
	 * 设置行合并
	 * 
	 * @param rd
	 * @param rowBegin
	 * @param colBegin
	 * @param rowCount
	 * @param colCount
	 */
	protected void mergeReportRowCell(ReportDefine2 rd, int rowBegin, int colBegin, int rowCount, int colCount) {
		// Merges the row header block in two passes. The first pass runs across each row: a next
		// cell that is blank or equal to the current cell joins its area and takes its value, so
		// ["East", "", ""] becomes one area three columns wide. The second pass runs down each
		// column, in the same way, but only from cells whose area does not already span columns.
		for (int row = rowBegin; row < rowBegin + rowCount; ++row) {
			for (int col = colBegin; col < colBegin + colCount - 1; ++col) {
				INormalCell currCell = rd.getCell(row, (short) col);
				INormalCell nextCell = rd.getCell(row, (short) (col + 1));
				Area area = currCell.getMergedArea();
				if (area == null) {
					area = new Area(row, (short) col, row, (short) col);
				}
				// The shared Area object grows with each joined cell, and copying the value
				// forward lets the chain go on past several blanks.
				if (((nextCell.getValue() == null) || (nextCell.getValue().toString().trim().equals("")) || (currCell.getValue().equals(nextCell.getValue())))) {
					area.setEndCol((short) (area.getEndCol() + 1));
					nextCell.setValue(currCell.getValue());
					currCell.setMergedArea(area);
					nextCell.setMergedArea(area);
				}
			}

		}

		for (int col = colBegin; col < colBegin + colCount; ++col) {
			for (int row = rowBegin; row < rowBegin + rowCount - 1; ++row) {
				INormalCell currCell = rd.getCell(row, (short) col);
				INormalCell nextCell = rd.getCell(row + 1, (short) col);
				Area area = currCell.getMergedArea();
				if (area == null) {
					area = new Area(row, (short) col, row, (short) col);
				}
				// The check beginCol >= endCol stops an area that already spans columns from also
				// growing downward.
				if ((((nextCell.getValue() == null) || (nextCell.getValue().toString().trim().equals("")) || (currCell.getValue().equals(nextCell.getValue())))) && (area.getBeginCol() >= area.getEndCol())) {
					area.setEndRow(area.getEndRow() + 1);
					nextCell.setValue(currCell.getValue());
					currCell.setMergedArea(area);
					nextCell.setMergedArea(area);
				}
			}
		}
	}

	/**
	 * 合并角位单元格
	 * 
	 * @param rd
	 * @param rowBegin
	 * @param colBegin
	 * @param rowCount
	 * @param colCount
	 */
	private void markMergedArea(ReportDefine2 rd, int rowBegin, int colBegin, int rowCount, int colCount) {
		// The end coordinates are passed as counts. These equal the last row and column only
		// because JSON2Rat always starts the corner at (1,1). All corner cells share this one
		// area, so the image in cell (1,1) covers the whole corner.
		Area area = new Area(rowBegin, (short) colBegin, rowCount, (short) colCount);
		// 合并角位
		for (int row = rowBegin; row < rowBegin + rowCount; ++row)
			for (int col = colBegin; col < colBegin + colCount; ++col) {
				INormalCell cell = rd.getCell(row, (short) col);
				cell.setMergedArea(area);
			}
	}

	/**
	 * Merges the column header block downward first, where a blank or equal cell below joins the
	 * area without copying values. It then merges across, but only between equal, non-null,
	 * non-empty values. For example, a top row "East", "East", "West" merges the two East cells.
	 */
	protected void mergeReportColCell(ReportDefine2 rd, int rowBegin, int colBegin, int rowCount, int colCount) {
		for (int col = colBegin; col < colBegin + colCount; ++col) {
			for (int row = rowBegin; row < rowBegin + rowCount - 1; ++row) {
				INormalCell currCell = rd.getCell(row, (short) col);
				INormalCell nextCell = rd.getCell(row + 1, (short) col);
				Area area = currCell.getMergedArea();
				if (area == null) {
					area = new Area(row, (short) col, row, (short) col);
				}
				if (((nextCell.getValue() == null) || (nextCell.getValue().toString().trim().equals("")) || (currCell.getValue().equals(nextCell.getValue())))) {
					area.setEndRow(area.getEndRow() + 1);
					currCell.setMergedArea(area);
					nextCell.setMergedArea(area);
				}
			}
		}
		for (int row = rowBegin; row < rowBegin + rowCount; ++row) {
			for (int col = colBegin; col < colBegin + colCount - 1; ++col) {
				INormalCell currCell = rd.getCell(row, (short) col);
				INormalCell nextCell = rd.getCell(row, (short) (col + 1));
				Area area = currCell.getMergedArea();
				if (area == null) {
					area = new Area(row, (short) col, row, (short) col);
				}
				// The area only widens when it currently ends at this column, so an area that has
				// already grown downward is not widened again.
				if ((nextCell.getValue() != null) && (currCell.getValue() != null) && (!"".equals(currCell.getValue())) && (!"".equals(nextCell.getValue())) && (currCell.getValue().equals(nextCell.getValue()))) {
					if (area.getEndCol() == col) {
						area.setEndCol((short) (area.getEndCol() + 1));
					}
					nextCell.setValue(currCell.getValue());
					currCell.setMergedArea(area);
					nextCell.setMergedArea(area);
				}
			}
		}
	}

	/**
	 * Puts the bytes of the corner image from generateCornerImage into cell (1,1) with cell type
	 * -63. If the file can't be read, the error is printed and the cell keeps its earlier value.
	 */
	private IReport setCornerImage(Map params, IReport rat) {
		String reportId = (String) params.get("reportId");
		String userId = (String) params.get("userId");
		String cacheFileDir = ((String) params.get("cacheFileDir")).replace("\\", "/");
		if (!cacheFileDir.endsWith("/"))
			cacheFileDir = cacheFileDir + "/";
		INormalCell cell = rat.getCell(1, (short) 1);
		String imgurl = cacheFileDir + reportId + "_" + userId + "." + "jpg";
		cell.setCellType((byte) -63);
		try {
			cell.setValue(readFileBytes(imgurl));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rat;
	}

	/**
	 * Writes one JSON block into the grid with its top-left cell at row x and column y, both
	 * 1-based. Each cell gets fixed borders, the value "v", the display value "fv" and the style
	 * chosen by getCellStyle. Cell-level backColor and foreColor are applied after the css, so
	 * they override it.
	 */
	protected void fillReportCell(ReportDefine2 rd, int x, int y, JSONArray data, JSONObject config) throws Exception {
		float rowHeight = getWidthOrHeight(config.getString("rowHeight"));
		float colWidth = getWidthOrHeight(config.getString("colWidth"));
		for (int i = 0; i < data.length(); ++i) {
			JSONArray rowJSON = data.getJSONArray(i);

			// Every row in the block gets the configured height. Column widths are set again for
			// each row, with the same value each time.
			rd.getRowCell(x + i).setRowHeight(rowHeight);

			for (int j = 0; j < rowJSON.length(); ++j) {
				rd.getColCell((short) (y + j)).setColWidth(colWidth);
				//init single cell
				JSONObject cellJSON = rowJSON.getJSONObject(j);

				// i is the row position within the block; for data cells it selects the
				// alternating data1 or data2 style.
				JSONObject style = getCellStyle(config, cellJSON, i);

				INormalCell cell = new NormalCell();
				cell.setVisible(true);
				cell.setUnderline(false);
				cell.setModified(false);
				cell.setTBStyle((byte) 83);
				cell.setTBWidth(1.0F);
				cell.setBBStyle((byte) 83);
				cell.setBBWidth(1.0F);
				cell.setLBStyle((byte) 83);
				cell.setLBWidth(1.0F);
				cell.setRBStyle((byte) 83);
				cell.setRBWidth(1.0F);
				cell.setDiagonalStyle((byte) 80);
				cell.setDiagonalWidth(1.0F);

				if (cellJSON.has("v"))
					cell.setValue(cellJSON.getString("v"));

				if (style.has("color")) {
					cell.setForeColor(RAQTo16Color.getRAQColorNum((String) style.get("color")));
				}

				if (style.has("backgroundColor")) {
					cell.setBackColor(RAQTo16Color.getRAQColorNum((String) style.get("backgroundColor")));
				}

				if (style.has("textAlign")) {
					cell.setHAlign(setHAlign(style.getString("textAlign")));
				}

				if (style.has("verticalAlign")) {
					cell.setVAlign(setVAlign(style.getString("verticalAlign")));
				}

				if (style.has("indent")) {
					cell.setIndent(Float.parseFloat(style.getString("indent")));
				}

				if (style.has("fontFamily")) {
					cell.setFontName(style.getString("fontFamily"));

				}

				if (style.has("fontSize")) {
					cell.setFontSize(Short.parseShort(style.getString("fontSize")));
				}

				// Any fontWeight other than "normal", such as "bold" or "700", turns on bold.
				// fontStyle is treated the same way for italic. fontSize must be a plain integer
				// for parseShort, and indent must be a plain number.
				if (style.has("fontWeight")) {
					cell.setBold(!"normal".equals((String) style.get("fontWeight")));
				}

				if (style.has("fontStyle")) {
					cell.setItalic(!"normal".equals((String) style.get("fontStyle")));
				}

				if (style.has("borderColor")) {
					int color = RAQTo16Color.getRAQColorNum(style.getString("borderColor"));
					cell.setTBColor(color);
					cell.setBBColor(color);
					cell.setLBColor(color);
					cell.setRBColor(color);
					cell.setDiagonalColor(color);
				}

				if (cellJSON.has("backColor")) {
					cell.setBackColor(RAQTo16Color.getRAQColorNum(cellJSON.getString("backColor")));
				}

				if (cellJSON.has("foreColor")) {
					cell.setForeColor(RAQTo16Color.getRAQColorNum(cellJSON.getString("foreColor")));
				}

				if (cellJSON.has("fv"))
					cell.setDispValue(cellJSON.getString("fv"));
				rd.setCell(x + i, (short) (y + j), cell);
			}
		}
	}

	/**
	 * Cuts the text at its last "px", so "25px" and "25" both give 25.0. Any other non-number
	 * throws a NumberFormatException.
	 */
	protected float getWidthOrHeight(String str) {
		if (str.indexOf("px") >= 0) {
			str = str.substring(0, str.lastIndexOf("px"));
		}
		return Float.valueOf(str).floatValue();
	}

	/**
	 * "center" and "left" each get their own code. Any other value, including "right", null or an
	 * unknown word, gets the third code.
	 */
	protected byte setHAlign(String hAlign) {
		if ("center".equals(hAlign))
			return -47;
		if ("left".equals(hAlign))
			return -48;
		return -46;
	}

	/**
	 * "middle" and "top" each get their own code. Any other value, including "bottom" or null,
	 * gets the third code.
	 */
	protected byte setVAlign(String vAlign) {
		if ("middle".equals(vAlign))
			return -31;
		if ("top".equals(vAlign))
			return -32;
		return -30;
	}

	/**
	 * Chooses a css block from the cell's area "a", where 0 is the corner, 1 column headers, 2 row
	 * headers and 3 data. An "s" state of -1 overrides with the subtotal style and -2 with the
	 * total style. Data rows alternate data1 and data2 by even or odd i, so a data cell at i = 4
	 * with s = -2 gets sumHeader. An unknown area keeps the corner style.
	 */
	protected JSONObject getCellStyle(JSONObject config, JSONObject cellJSON, int i) throws JSONException {
		JSONObject cornerStyle = config.getJSONObject("css").getJSONObject("corner");
		JSONObject colHeaderStryle = config.getJSONObject("css").getJSONObject("colHeader");
		JSONObject rowHeaderStyle = config.getJSONObject("css").getJSONObject("rowHeader");
		JSONObject subSumHeaderStyle = config.getJSONObject("css").getJSONObject("subSumHeader");
		JSONObject sumHeaderStyle = config.getJSONObject("css").getJSONObject("sumHeader");
		JSONObject data1Style = config.getJSONObject("css").getJSONObject("data1");
		JSONObject data2Style = config.getJSONObject("css").getJSONObject("data2");

		JSONObject style = cornerStyle;
		if (cellJSON.getInt("a") == 0) {
			style = cornerStyle;
		} else if (cellJSON.getInt("a") == 1) {
			style = colHeaderStryle;
			if ((cellJSON.has("s")) && (cellJSON.getInt("s") == -1))
				style = subSumHeaderStyle;
			else if ((cellJSON.has("s")) && (cellJSON.getInt("s") == -2))
				style = sumHeaderStyle;
		} else if (cellJSON.getInt("a") == 2) {
			style = rowHeaderStyle;
			if ((cellJSON.has("s")) && (cellJSON.getInt("s") == -1))
				style = subSumHeaderStyle;
			else if ((cellJSON.has("s")) && (cellJSON.getInt("s") == -2))
				style = sumHeaderStyle;
		} else if (cellJSON.getInt("a") == 3) {
			style = i % 2 == 0 ? data1Style : data2Style;
			if ((cellJSON.has("s")) && (cellJSON.getInt("s") == -1))
				style = subSumHeaderStyle;
			else if ((cellJSON.has("s")) && (cellJSON.getInt("s") == -2)) {
				style = sumHeaderStyle;
			}

		}

		return style;
	}

	/**
	 * Sizes the buffer from the file length and keeps reading until it is full or the stream ends.
	 * If the file shrinks meanwhile, the tail stays zero. The stream is closed in finally, even
	 * when a read fails.
	 */
	private byte[] readFileBytes(String imgurl) throws IOException {
		File file = new File(imgurl);
		FileInputStream fis = new FileInputStream(file);
		byte[] image = new byte[(int) file.length()];
		try {
			int numRead = 0;
			int offset = 0;
			while (((offset < image.length) && (numRead = fis.read(image, offset, image.length - offset)) >= 0)) {
				offset += numRead;
			}
		} finally {
			fis.close();
		}
		return image;
	}

	/**
	 * Clamps the window to the state lists. A negative or out-of-range begin becomes 0, a
	 * non-positive length means everything, and the end is cut at the list size. For example, 100
	 * row states with begin 90 and length 50 give length 10. It then builds the four JSON blocks
	 * that JSON2Rat expects.
	 */
	private JSONObject getReportJSON(PivotReportCacheDataManager cacheDataManager, int rowBegin, int colBegin, int rowLength, int colLength) throws Exception, JSONException {
		if ((rowBegin < 0) || (rowBegin >= cacheDataManager.getRowState().size())) {
			rowBegin = 0;
		}

		if ((colBegin < 0) || (colBegin >= cacheDataManager.getColState().size())) {
			colBegin = 0;
		}

		if ((rowLength <= 0) || (rowLength > cacheDataManager.getRowState().size())) {
			rowLength = cacheDataManager.getRowState().size();
		}

		if ((colLength <= 0) || (colLength > cacheDataManager.getColState().size())) {
			colLength = cacheDataManager.getColState().size();
		}

		if (rowBegin + rowLength >= cacheDataManager.getRowState().size()) {
			rowLength = cacheDataManager.getRowState().size() - rowBegin;
		}

		if (colBegin + colLength >= cacheDataManager.getColState().size()) {
			colLength = cacheDataManager.getColState().size() - colBegin;
		}

		PivotReportConfig reportConfig = cacheDataManager.getReportConfig();

		// orgiData has a header row of field names followed by flat records holding row dimension
		// values, column dimension values and statistics.
		Object[][] orgiData = cacheDataManager.getData(rowBegin, colBegin, rowLength, colLength);

		// 构造单元格值

		// 角位单元格
		Object[][] cornerData = this.buildCornerData(reportConfig);

		// 行维字段值
		Object[][] rowData = this.consecutiveRowDimValues(orgiData, reportConfig.getRowDims());

		// 列维字段值
		Object[][] colData = this.distinctColDimValues(orgiData, reportConfig.getColDims());

		// 中心数据
		Object[][] data = this.buildDataMatrix(reportConfig, orgiData, rowData, colData);

		// 组装JSON

		JSONObject rlt = new JSONObject();

		// The corner cells carry no "s" state, which is why getCellStyle checks has("s") before
		// reading it.
		JSONArray cornerJSON = this.toJsonArray(cornerData, cacheDataManager, (byte) 0, 0, 0);

		JSONArray rowDataJSON = this.toJsonArray(rowData, cacheDataManager, (byte) 2, rowBegin, 0);
		this.applyCellFormatting(rowDataJSON, reportConfig, (byte) 2);
		rowDataJSON = addSumTotalSign(rowDataJSON);

		JSONArray colDataJSON = this.toJsonArray(colData, cacheDataManager, (byte) 1, colBegin, 0);
		this.applyCellFormatting(colDataJSON, reportConfig, (byte) 1);
		colDataJSON = addSumTotalSign(colDataJSON);
		// Subtotal labels and link and format lookups are applied while each JSON row is still one
		// column's dimension values, so index j is the dimension level. The transpose then turns
		// this into one row per header level.
		colDataJSON = transposeJSON(colDataJSON);

		JSONArray dataJSON = this.toJsonArray(data, cacheDataManager, (byte) 3, rowBegin, colBegin);
		// Data rows are split one per statistic before formatting, because applyAlarm and
		// applyDisplayFormat pick the statistic by row index modulo the statistic count.
		dataJSON = expandDataStats(dataJSON, reportConfig.getStatMap());
		this.applyCellFormatting(dataJSON, reportConfig, (byte) 3);

		// With several statistics, the corner gains a column and each row header row repeats once
		// per statistic, so the headers line up with the rows from expandDataStats.
		if (reportConfig.getStatMap().size() > 1) {
			cornerJSON = appendCornerStat(cornerJSON);
			rowDataJSON = expandRowStats(rowDataJSON, reportConfig.getStatMap());
		}

		rlt.put("cornerData", cornerJSON);
		rlt.put("rowData", rowDataJSON);
		rlt.put("colData", colDataJSON);
		rlt.put("data", dataJSON);

		return rlt;
	}

	/**
	 * Turns each row header row into one row per statistic, each ending with a new cell whose
	 * value is the statistic key and whose area and state come from the row's last cell. For
	 * example, 3 rows and 2 statistics give 6 rows, each one cell wider. The original cell objects
	 * are put into each copy, not copied.
	 */
	private JSONArray expandRowStats(JSONArray rowDataJSON, Map<String, String> statMap) throws JSONException {
		Set<String> statNames = statMap.keySet();

		JSONArray newRowDataJSON = new JSONArray();
		for (int i = 0; i < rowDataJSON.length(); ++i) {
			JSONArray row = rowDataJSON.getJSONArray(i);
			JSONObject lastCell = row.getJSONObject(row.length() - 1);

			for (String statName : statNames) {
				JSONArray newRow = new JSONArray();
				for (int j = 0; j < row.length(); ++j) {
					// The order follows statMap's key set, the same order buildDataMatrix uses for
					// the values that expandDataStats splits, so row i*n+c in both blocks belongs
					// to statistic c.
					newRow.put(row.get(j));
				}
				JSONObject stat = new JSONObject();
				stat.put("v", statName);
				stat.put("a", lastCell.getInt("a"));
				stat.put("s", lastCell.getInt("s"));
				newRow.put(stat);

				newRowDataJSON.put(newRow);
			}

		}

		return newRowDataJSON;
	}

	/**
	 * Appends the last cell of each corner row to that row again, widening the corner by one
	 * column above the statistic-name column.
	 */
	private JSONArray appendCornerStat(JSONArray cornerJSON) throws JSONException {
		for (int i = 0; i < cornerJSON.length(); ++i) {
			JSONArray row = cornerJSON.getJSONArray(i);
			row.put(row.get(row.length() - 1));
		}

		return cornerJSON;
	}

	/**
	 * Each data cell's "v" must be the Object[] built by buildDataMatrix. Row r becomes statCount
	 * rows, and row c takes value c of every cell. For example, a cell holding ["10", "20"] gives
	 * "10" in the first copy and "20" in the second.
	 */
	private JSONArray expandDataStats(JSONArray dataJSON, Map<String, String> statMap) throws JSONException {
		int statCount = statMap.size();

		JSONArray newDataJSON = new JSONArray();

		for (int i = 0; i < dataJSON.length(); ++i) {
			JSONArray row = dataJSON.getJSONArray(i);
			for (int c = 0; c < statCount; ++c) {
				JSONArray newRow = new JSONArray();
				for (int j = 0; j < row.length(); ++j) {
					JSONObject cell = row.getJSONObject(j);

					Object[] cellValue = (Object[]) cell.get("v");
					JSONObject newCell = new JSONObject();
					newCell.put("v", cellValue[c]);
					newCell.put("s", cell.getInt("s"));
					newCell.put("a", cell.getInt("a"));
					newRow.put(newCell);
				}
				newDataJSON.put(newRow);
			}
		}
		return newDataJSON;
	}

	/**
	 * Turns one row per column into one row per header level. For example, 5 columns with 2 levels
	 * become 2 rows of 5 cells. Every input row must be at least as long as the first.
	 */
	private JSONArray transposeJSON(JSONArray colData) throws JSONException {
		if (colData.length() <= 0)
			return colData;

		JSONArray rlt = new JSONArray();
		int rowCount = colData.getJSONArray(0).length();
		int colCount = colData.length();
		for (int i = 0; i < rowCount; ++i) {
			JSONArray row = new JSONArray();

			for (int j = 0; j < colCount; ++j) {
				row.put(colData.getJSONArray(j).getJSONObject(i));
			}

			rlt.put(row);
		}

		return rlt;
	}

	/**
	 * Wraps each value in a cell object with area "a" and value "v". The state "s" comes from the
	 * row state list for row headers and data, or from the column state list for column headers,
	 * at offset rowIndex + i. Corner cells get no state.
	 */
	private JSONArray toJsonArray(Object[][] data, PivotReportCacheDataManager cacheDataManager, byte area, int rowIndex, int colIndex) throws JSONException {
		JSONArray rlt = new JSONArray();

		List<Byte[]> state = (List<Byte[]>) null;
		List<Byte[]> state2 = (List<Byte[]>) null;
		if (area == 2)
			state = cacheDataManager.getRowState();
		else if (area == 1)
			state = cacheDataManager.getColState();
		else if (area == 3) {
			state = cacheDataManager.getRowState();
			state2 = cacheDataManager.getColState();
		}

		for (int i = 0; i < data.length; ++i) {
			JSONArray row = new JSONArray();
			for (int j = 0; j < data[i].length; ++j) {
				JSONObject cell = new JSONObject();
				cell.put("a", area);
				Object value = data[i][j];
				cell.put("v", value);

				if (state != null) {
					// If a state entry is shorter than the row, cells past its end reuse its last
					// byte.
					if (j < state.get(rowIndex + i).length) {
						cell.put("s", (state.get(rowIndex + i))[j]);
					} else
						cell.put("s", (state.get(rowIndex + i))[(state.get(rowIndex + i).length - 1)]);
					// For data cells, a negative first byte in the column's state overrides the
					// row state, so every cell in a subtotal or total column is marked.
					if ((state2 != null) && (state2.get(colIndex + j))[0].byteValue() < 0) {
						cell.put("s", (state2.get(colIndex + j))[0]);
					}
				}
				row.put(cell);
			}
			rlt.put(row);
		}

		return rlt;
	}

	private Object[][] buildCornerData(PivotReportConfig config) {
		List<String> rowDims = config.getRowDims();// 行维
		List<String> colDims = config.getColDims();// 列维
		// The corner has one row per column dimension and one column per row dimension, each
		// holding the corner URL. This makes it exactly as deep and as wide as the header blocks.
		Object[][] rlt = new Object[colDims.size()][rowDims.size()];
		for (int i = 0; i < rlt.length; ++i)
			for (int j = 0; j < rlt[i].length; ++j)
				rlt[i][j] = config.getCornerUrl();
		return rlt;
	}

	/**
	 * Collects the distinct column dimension tuples in order of first appearance, skipping the
	 * header row. Each tuple is compared against every tuple already kept.
	 */
	private Object[][] distinctColDimValues(Object[][] orgiData, List<String> colDims) {
		List<Object[]> rlt = new ArrayList<Object[]>();
		int[] indexArr = this.getColIndexArrByName(orgiData[0], colDims); //列维
		for (int i = 1; i < orgiData.length; ++i) {
			Object[] dimValue = ArrayUtils.subArray(orgiData[i], indexArr);

			boolean flag = true;
			for (int j = 0; j < rlt.size(); ++j) {
				if (ArrayUtils.equals((Object[]) rlt.get(j), dimValue)) {
					flag = false;
					break;
				}
			}
			if (flag) {
				rlt.add(dimValue);
			}

		}
		return (Object[][]) rlt.toArray(new Object[rlt.size()][]);
	}

	protected int[] getColIndexArrByName(Object[] names, List<String> fields) {
		int[] rlt = new int[fields.size()];
		for (int i = 0; i < fields.size(); ++i) {
			rlt[i] = this.getColIndexByName(names, (String) fields.get(i));
		}
		return rlt;
	}

	/**
	 * Returns -1 when key is missing. Every header entry must be non-null, because equals is
	 * called on it.
	 */
	protected int getColIndexByName(Object[] names, String key) {
		for (int i = 0; i < names.length; ++i) {
			if (names[i].equals(key)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Drops only adjacent repeats, so the rows must already be sorted by the row dimensions, which
	 * the query orders set. For example, tuples A, A, B, A give A, B, A.
	 */
	private Object[][] consecutiveRowDimValues(Object[][] orgiData, List<String> rowDims) {
		List<Object[]> rlt = new ArrayList<Object[]>();
		int[] indexArr = this.getColIndexArrByName(orgiData[0], rowDims); //获取rowDims的字段列索引
		for (int i = 1; i < orgiData.length; ++i) {
			Object[] dimValue = ArrayUtils.subArray(orgiData[i], indexArr); //获得该行的行表头

			if ((rlt.size() > 0 && ArrayUtils.equals(rlt.get(rlt.size() - 1), dimValue))) {
				continue;
			}
			rlt.add(dimValue);
		}
		return (Object[][]) rlt.toArray(new Object[rlt.size()][]);
	}

	private Object[][] buildDataMatrix(PivotReportConfig reportConfig, Object[][] orgiData, Object[][] rowData, Object[][] colData) {
		int[] rowDimIndexArr = this.getColIndexArrByName(orgiData[0], reportConfig.getRowDims());
		int[] colDimIndexArr = this.getColIndexArrByName(orgiData[0], reportConfig.getColDims());
		int[] statIndexArr = this.getColIndexArrByName(orgiData[0], new ArrayList(reportConfig.getStatMap().keySet()));
		// Every cell starts as an array of empty strings, one per statistic, so combinations with
		// no record still have a value for each statistic.
		Object[][] data = new Object[rowData.length][colData.length];
		for (int i = 0; i < data.length; ++i) {
			for (int j = 0; j < data[i].length; ++j) {
				Object[] dataij = new Object[statIndexArr.length];
				for (int k = 0; k < dataij.length; ++k) {
					dataij[k] = "";
				}
				data[i][j] = dataij;
			}
		}

		for (int i = 1; i < orgiData.length; ++i) {
			Object[] row = orgiData[i];
			Object[] rowValue = ArrayUtils.subArray(row, rowDimIndexArr);
			Object[] colValue = ArrayUtils.subArray(row, colDimIndexArr);

			int x = ArrayUtils.indexOf(rowData, rowValue);

			int y = ArrayUtils.indexOf(colData, colValue);

			// Records whose row or column tuple is not found are skipped. A later record with the
			// same tuples overwrites an earlier one.
			if ((x < 0) || (y < 0))
				continue;
			data[x][y] = ArrayUtils.subArray(row, statIndexArr);
		}

		return data;
	}

	/**
	 * For rows whose first cell has state -1, appends " 合计" to the last non-blank value before the
	 * first blank cell, or to the final cell if none is blank. For example, ["East", "", ""]
	 * becomes ["East 合计", "", ""]. The display value "fv" is changed too when present.
	 */
	protected JSONArray addSumTotalSign(JSONArray json) throws JSONException {
		for (int i = 0; i < json.length(); ++i) {
			JSONArray row = json.getJSONArray(i);
			JSONObject cell = row.getJSONObject(0);
			if (cell.getInt("s") == -1) {
				for (int j = 0; j < row.length(); ++j) {
					cell = row.getJSONObject(j);
					if ((cell.getString("v") == null) || (cell.getString("v").trim().equals(""))) {
						JSONObject preCell = row.getJSONObject(j - 1);
						preCell.put("v", preCell.getString("v") + " 合计");
						if (preCell.has("fv"))
							preCell.put("fv", preCell.getString("fv") + " 合计");

						break;
					}
					if (j != row.length() - 1)
						continue;
					cell.put("v", cell.getString("v") + " 合计");
					if (!cell.has("fv"))
						continue;
					cell.put("fv", cell.getString("fv") + " 合计");
				}
			}
		}

		return json;
	}

	/**
	 * 遍历表格数据，检测是否命中告警条件，匹配显示格式、超链接格式，将格式赋值给内存中的单元格
	 * 
	 * @param ja
	 * @param reportConfig
	 */
	private void applyCellFormatting(JSONArray ja, PivotReportConfig reportConfig, byte cellType) {
		// Runs the alarm, link and display-format passes in that order, all changing the cells in
		// place. A JSONException stops the remaining passes and is only printed.
		try {
			ja = applyAlarm(ja, reportConfig, cellType);
			ja = applyHref(ja, reportConfig, cellType);
			ja = applyDisplayFormat(ja, reportConfig, cellType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 告警条件检测
	 * 
	 * @param ja
	 * @param reportConfig
	 * @throws JSONException
	 */
	private JSONArray applyAlarm(JSONArray ja, PivotReportConfig reportConfig, byte cellType) throws JSONException {
		// Applies only to data cells; other cell types are returned untouched. Row i uses the
		// alarm rule of statistic i % statCount, so with 2 statistics row 5 uses rule 1. Matching
		// cells must be non-empty and have a non-negative state. Their colors are stored under "c"
		// and "bc", with "0x" rewritten to "#", so "0xFF0000" becomes "#FF0000".
		Map<Integer, JSONObject> alarmMap = reportConfig.getAlarmMap();
		JSONArray rowArray;
		int state;
		int alarMapNum;
		String value;
		String foreColor;
		String backColor;
		for (int i = 0; i < ja.length(); i++) {
			alarMapNum = 0;

			if (cellType == 3) { // 数据单元格
				rowArray = ja.getJSONArray(i);
				alarMapNum = i % reportConfig.getStatMap().size();
				for (int j = 0; j < rowArray.length(); j++) {
					if (alarmMap.get(alarMapNum) != null) {
						state = rowArray.getJSONObject(j).getInt("s");
						value = rowArray.getJSONObject(j).getString("v");

						if ((value != null) && (!"".equals(value)) && (state >= 0) && (UnitUtils.getIsAlarm(value, ((JSONObject) alarmMap.get(alarMapNum)).getString("exp")))) {
							foreColor = ((JSONObject) alarmMap.get(alarMapNum)).getString("foreColor").replaceAll("0x", "#");

							backColor = ((JSONObject) alarmMap.get(alarMapNum)).getString("backColor").replaceAll("0x", "#");

							rowArray.getJSONObject(j).put("c", foreColor);
							rowArray.getJSONObject(j).put("bc", backColor);
						}
					}

				}
			}
		}
		return ja;
	}

	/**
	 * 链接条件检测
	 * 
	 * @param ja
	 * @param reportConfig
	 * @throws JSONException
	 */
	private JSONArray applyHref(JSONArray ja, PivotReportConfig reportConfig, byte cellType) throws JSONException {
		Map<String, String> hrefMap = reportConfig.getHrefMap();
		Map<String, String> hrefExpMap = reportConfig.getHrefExpMap();
		Map<String, String> hrefTargetMap = reportConfig.getHrefTargetMap();
		String type = "";// 标识链接单元格是属于行维度还是列维度，两种方式都是判断行列的索引
		if (cellType == 3) {
			// 数据单元格不设置超链接
			return ja;
		} else if (cellType == 1) {
			type = "c";
		} else {
			type = "r";
		}
		for (int i = 0; i < ja.length(); i++) {
			JSONArray rowArray = ja.getJSONArray(i);
			for (int j = 0; j < rowArray.length(); j++) {

				// The key is "c" or "r" plus j. Because headers are formatted before the
				// transpose, j is the dimension level on both axes.
				String href = (String) hrefMap.get(type + j); // 获得超链接

				String hrefExp = (String) hrefExpMap.get(type + j); // 获得超链接超链接表达式

				String hrefTarget = (String) hrefTargetMap.get(type + j); // 超链接打开方式
				int state = rowArray.getJSONObject(j).getInt("s");

				if ((href != null) && (!"".equals(href.trim())) && (state >= 0)) {

					href = UnitUtils.getHref(href, hrefExp, reportConfig.getMainDataSourceName(), reportConfig.getMainDatasetName(), reportConfig.getTitle(), rowArray.getJSONObject(j).getString("v"), null);

					rowArray.getJSONObject(j).put("h", href);
				}
				// Every header cell gets an "ht" target, even cells without a link, with "1" as
				// the default.
				if ((hrefTarget != null) && (!"".equals(hrefTarget.trim())))
					rowArray.getJSONObject(j).put("ht", hrefTarget);
				else {
					rowArray.getJSONObject(j).put("ht", "1");// 默认打开方式
				}
			}
		}
		return ja;
	}

	/**
	 * 显示格式条件检测
	 * 
	 * @param ja
	 * @param frc
	 * @throws JSONException
	 */
	private JSONArray applyDisplayFormat(JSONArray ja, PivotReportConfig frc, byte cellType) throws JSONException {
		// Data cells look up a format by statistic, using "s" plus i % statCount, and never use an
		// expression. Header cells look up both an expression and a format by "c" or "r" plus j.
		// The format runs after the expression, so when both produce a value, the format's "fv"
		// replaces the expression's.
		String type = "";// 标识单元格是属于统计项、行维度还是列维度
		if (cellType == 3) {
			// 数据单元格按统计项匹配
			type = "s";
		} else if (cellType == 1) {
			type = "c";
		} else {
			type = "r";
		}
		String cellValue = null;
		Map<String, String> dispExpMap = frc.getDispExpMap();

		Map<String, String> formatMap = frc.getDispFormatMap();

		String expAndType = null;
		String formatAndType = null;

		for (int i = 0; i < ja.length(); i++) {
			JSONArray rowArray = ja.getJSONArray(i);

			for (int j = 0; j < rowArray.length(); j++) {
				if (cellType == 3) {
					formatAndType = formatMap.get(type + i % frc.getStatMap().size());
				} else {
					expAndType = (String) dispExpMap.get(type + j);
					formatAndType = formatMap.get(type + j);
				}

				String fValue;
				if ((expAndType != null) && (!"".equals(expAndType))) {
					// The expression entry has the form expression, then "-_-", then a byte type.
					// The part after the separator must parse as a byte.
					fValue = UnitUtils.getExpValue(rowArray.getJSONObject(j).getString("v"), expAndType.substring(0, expAndType.indexOf("-_-")), Byte.valueOf(expAndType.substring(expAndType.indexOf("-_-") + 3)), frc.getMainDataSourceName());

					if (fValue != null)
						rowArray.getJSONObject(j).put("fv", fValue);
				}
				if ((formatAndType != null) && (!"".equals(formatAndType.trim()))) {
					cellValue = rowArray.getJSONObject(j).getString("v");
					// The format entry is split at its first underscore, so "#,##0_1" gives the
					// format "#,##0" and the type 1.
					fValue = UnitUtils.getFormatValue(cellValue, formatAndType.substring(0, formatAndType.indexOf("_")), Byte.valueOf(formatAndType.substring(formatAndType.indexOf("_") + 1)));

					// "fv" is set only when formatting changes the value, which leaves an
					// unchanged cell without a separate display value.
					if ((fValue != null) && (!fValue.equals(cellValue))) {
						rowArray.getJSONObject(j).put("fv", fValue);
					}
				}
			}
		}

		return ja;
	}

	/**
	 * Builds a filter such as "1=1&region=East&city=Paris" from the cached values of one row
	 * group. An index of -1 gives just "1=1", which getConditionList keeps as a single term.
	 */
	private String rowLevelCondition(PivotReportCacheDataManager cacheDataManager, int rowLevel, int index) {
		String cond = "1=1";
		if (index == -1) {
			return cond;
		}
		String fileName = cacheDataManager.getStatFileNameByLevel(rowLevel, 0);
		// The level-0 column statistics file stores one record per row and column pair, so the row
		// index is multiplied by the number of columns. With a maximum column index of 4, row 3
		// starts at record 15.
		Object[][] data = cacheDataManager.getRowData(fileName, index * (cacheDataManager.getColIndexRecodeManager().getMaxIndex(0) + 1));

		PivotReportConfig config = cacheDataManager.getReportConfig();
		List<String> rowDims = config.getRowDims();

		for (int i = 0; i <= rowLevel; ++i) {
			cond = cond + "&" + (String) rowDims.get(i) + "=" + data[0][i];
		}
		return cond;
	}

	/**
	 * Expands the row header at state position no from level to level + 1. It reuses cached
	 * children when an index record exists; otherwise it queries and caches them under the
	 * parent's filter. Column levels deeper than 0 are filled in as far as the cache needs, and
	 * the parent's state entry is then replaced by the children and a subtotal entry.
	 */
	private void expandRowGroup(PivotReportCacheDataManager cacheDataManager, int no, int level) throws Exception {
		PivotReportConfig config = cacheDataManager.getReportConfig();
		Position pos = cacheDataManager.getRowIndexRecodeManager().getPosition(no);
		String condition = rowLevelCondition(cacheDataManager, pos.getLevel(), pos.getIndex());
		// 行汇总位置
		int statPosition = 2;

		Object[][] orgiRowData = (Object[][]) null;

		int count = 0;
		IndexRecode rowir = cacheDataManager.getRowIndexRecode(no, level + 1);
		// Cached children are unfolded and read back from the dimension cache. Otherwise the
		// children are queried, recorded, and their level-0 column statistics and dimension
		// statistic caches are written.
		if (rowir != null) {
			count = cacheDataManager.getRowIndexRecodeManager().unfold(rowir.getLevel(), rowir.getParentIndex(), 2);

			// 获得行表头，有表头可以直接定位数据
			orgiRowData = cacheDataManager.getRowDimData(rowir.getLevel(), rowir.getStart(), rowir.getSize());
		} else {
			orgiRowData = this.queryRowDimValues(config, level + 1, 0, 0, condition);
			count = orgiRowData.length - 1;
			int rowStatPosition = 2;
			cacheDataManager.addRowIndexRecode(level + 1, no, orgiRowData.length - 1, rowStatPosition);
			// 首先建立offset=0列
			int colLevel = 0;

			Object[][] orgiColData = this.queryColDimValues(config, colLevel, 0, 0, "");// 获得列数据
			orgiColData = ArrayUtils.concat(orgiColData, this.buildTotalRow(config.getColDims(), colLevel, config));
			// 获得数据
			Object[][] orgiData = this.queryData(config, level + 1, colLevel, 0, 0, condition);// 获得该行的实际数据
			Object[][] orgiRowTotalData = new Object[0][];
			Object[][] orgiColTotalData = this.queryRowTotals(config, level + 1, 0, 0, condition);// 获得列汇总数据
			Object[][] orgiTotalData = new Object[0][];
			// 组装数据
			Object[][] data = this.assembleStatData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
			// 写统计值文件
			cacheDataManager.writeStatCacheFile(data, level + 1, colLevel);

			// 行维字段统计值缓存
			String rowDimStat = (String) config.getRowDimStats().get(config.getRowDims().get(level + 1));
			orgiData = this.queryData(config, level + 1, colLevel, 0, 0, condition, rowDimStat);
			data = this.assembleStatData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
			cacheDataManager.writeRowDimCacheFile(data, level + 1, colLevel);

			// 列维字段统计值缓存
			String colDimStat = (String) config.getColDimStats().get(config.getColDims().get(colLevel));
			orgiData = this.queryData(config, level + 1, colLevel, 0, 0, condition, colDimStat);
			data = this.assembleStatData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
			cacheDataManager.writeColDimCacheFile(data, level + 1, colLevel);
		}
		int maxRowIndex = cacheDataManager.getRowIndexRecodeManager().getMaxIndex(level + 1);
		for (int colLevel = 1; colLevel < config.getColDims().size(); ++colLevel) {
			int maxColIndex = cacheDataManager.getColIndexRecodeManager().getMaxIndex(colLevel);

			long cacheFileMaxIndex = cacheDataManager.getCacheFileMaxIndex(level + 1, colLevel);
			// Compares the cells needed at this column level, rows times columns, with what the
			// cache file already holds.
			if (((maxRowIndex + 1) * (maxColIndex + 1) > cacheFileMaxIndex + 1L)) {
				long needCount = ((maxRowIndex + 1) * (maxColIndex + 1) - (cacheFileMaxIndex + 1L));

				// Integer division turns the missing cell count into a column budget per child
				// row. For example, 60 missing cells over 6 rows gives 10. count must not be zero.
				long toQueryCount = needCount / count;

				List<IndexRecode> irList = cacheDataManager.getColIndexRecodeManager().getIndexRecodeList(colLevel);
				// Sorting by start descending and then picking from the end takes groups in
				// ascending start order until their total size would pass the budget.
				irList = sortIndexRecodes(irList);

				irList = selectIndexRecodes(irList, toQueryCount);
				for (IndexRecode ir : irList) {
					int parentIndex = ir.getParentIndex();
					String colCondition = this.colLevelCondition(cacheDataManager, colLevel - 1, parentIndex);
					Object[][] orgiColData = this.queryColDimValues(config, colLevel, 0, 0, colCondition);
					Object[][] orgiData = this.queryData(config, level + 1, colLevel, 0, 0, condition + "&" + colCondition);

					// Each totals array holds only the header row. assembleStatData's total loops
					// start at 1, and the grand total needs two rows, so no totals are merged for
					// these groups.
					Object[][] orgiRowTotalData = new Object[1][];
					orgiRowTotalData[0] = orgiData[0];
					Object[][] orgiColTotalData = new Object[1][];
					orgiColTotalData[0] = orgiData[0];
					Object[][] orgiTotalData = new Object[1][];
					orgiTotalData[0] = orgiData[0];

					Object[][] data = this.assembleStatData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);

					cacheDataManager.mergeStatCacheFile(data, level + 1, colLevel, level + 1 + 1);

					// 行维字段统计值缓存
					String rowDimStat = (String) config.getRowDimStats().get(config.getRowDims().get(level + 1));
					orgiData = this.queryData(config, level + 1, colLevel, 0, 0, condition + "&" + colCondition, rowDimStat);
					data = this.assembleStatData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
					cacheDataManager.mergeRowDimCacheFile(data, level + 1, colLevel, level + 1 + 1);

					// 列维字段统计值缓存
					String colDimStat = (String) config.getColDimStats().get(config.getColDims().get(colLevel));
					orgiData = this.queryData(config, level + 1, colLevel, 0, 0, condition + "&" + colCondition, colDimStat);
					data = this.assembleStatData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
					cacheDataManager.mergeColDimCacheFile(data, level + 1, colLevel, level + 1 + 1);
				}

			}

		}

		// 移动没用的位置
		cacheDataManager.getRowState().remove(no);

		// Replaces the parent's state entry with count child entries and one -1 subtotal entry,
		// placed before or after them by statPosition, the same layout used by addRowStatRecords.
		if (statPosition == 1) {
			cacheDataManager.insertRowState(level + 1, no, count);
			cacheDataManager.insertRowState(0, no, 1, (byte) -1);
		} else if (statPosition == 2) {
			cacheDataManager.insertRowState(level + 1, no, count);
			cacheDataManager.insertRowState(0, no + count, 1, (byte) -1);
		}
	}

	/**
	 * 获得数据
	 * 
	 * @param config
	 * @param rowLevel
	 * @param colLevel
	 * @param begin
	 * @param length
	 * @return
	 * @throws Exception
	 */
	private Object[][] queryData(PivotReportConfig config, int rowLevel, int colLevel, int begin, int length, String condition) throws Exception {
		// Same as the longer queryData with no statistic override.
		return this.queryData(config, rowLevel, colLevel, begin, length, condition, null);
	}

	/**
	 * Dimensions up to the given level on each axis are grouped, selected and ordered; deeper ones
	 * are put in selects as "empty". Statistic fields keep their configured aggregation unless
	 * stat is given, in which case every statistic field uses stat instead.
	 */
	private Object[][] queryData(PivotReportConfig config, int rowLevel, int colLevel, int begin, int length, String condition, String stat) throws Exception {
		List<String> rowDims = config.getRowDims();
		List<String> colDims = config.getColDims();
		Map<String, String> statMap = config.getStatMap();

		Map<String, String> orderMap = config.getOrderMap();

		config.initQueryConfig();

		// 行字段
		for (int i = 0; i < rowDims.size(); i++) {
			if (i <= rowLevel) {
				config.getGroups().add(rowDims.get(i));
				config.getSelects().put(rowDims.get(i), null);
			} else {
				config.getSelects().put(rowDims.get(i), "empty");
			}
		}

		// 列字段
		for (int i = 0; i < colDims.size(); i++) {
			if (i <= colLevel) {
				config.getGroups().add(colDims.get(i));
				config.getSelects().put(colDims.get(i), null);
			} else {
				config.getSelects().put(colDims.get(i), "empty");
			}
		}

		// 统计字段
		if ((stat != null) && (!"".equals(stat))) {
			Set<String> stats = statMap.keySet();
			for (String key : stats)
				config.getSelects().put(key, stat);
		} else {
			config.getSelects().putAll(statMap);
		}

		// 排序
		for (int i = 0; (i <= rowLevel) && (i < config.getRowDims().size()); ++i) {
			// Orders are set only for the grouped dimensions, using the configured direction of
			// each.
			String dim = (String) config.getRowDims().get(i);
			config.getOrders().put(dim, (String) orderMap.get(dim));
		}
		for (int i = 0; (i <= colLevel) && (i < config.getColDims().size()); ++i) {
			String dim = (String) config.getColDims().get(i);
			config.getOrders().put(dim, orderMap.get(dim));
		}

		config.setBegin(begin);
		config.setLength(length);
		config.setConditions(getConditionList(condition));

		IDataEngine engine = new SQLDataSetDataEngine();

		Object[][] orgiData = engine.fetch(config);

		return orgiData;
	}

	/**
	 * Parts without "=" are kept as written. A value of "null", in any case, becomes an "is null"
	 * test, and single quotes in values are doubled.
	 */
	protected ArrayList<String> getConditionList(String condition) {
		if ((condition == null) || ("".equals(condition.trim())))
			return null;
		ArrayList<String> result = new ArrayList<String>();
		// Splits on "&" and then "=". "1=1&region=East" becomes ["1='1'", "region='East'"], and a
		// blank condition returns null, meaning no filter.
		String[] conditionArr = condition.split("&");
		String[] condArr;
		for (int i = 0; i < conditionArr.length; ++i)
			if ((conditionArr[i] != null) && (!"".equals(conditionArr[i]))) {
				condArr = conditionArr[i].split("=");
				String condStr = null;
				if (condArr.length > 1) {
					if ((condArr[1] == null) || ("null".equalsIgnoreCase(condArr[1].trim()))) {
						condStr = condArr[0] + " is null";
					} else {
						// 转义单引号
						condStr = condArr[0] + "='" + condArr[1].replace("'", "''") + "'";
					}

					result.add(condStr);
				} else {
					result.add(conditionArr[i]);
				}
			}
		return result;
	}

	/**
	 * Reads one record from the level-0 row, colLevel column statistics file. Each cached record
	 * starts with all row dimension values followed by the column dimension values, which is why
	 * column level i sits at offset rowDims.size() + i.
	 */
	private String colLevelCondition(PivotReportCacheDataManager cacheDataManager, int colLevel, int index) {
		String cond = "1=1";
		if (index == -1) {
			return cond;
		}

		String fileName = cacheDataManager.getStatFileNameByLevel(0, colLevel);

		Object[][] data = cacheDataManager.getRowData(fileName, index);

		PivotReportConfig config = cacheDataManager.getReportConfig();
		List<String> rowDims = config.getRowDims();
		List<String> colDims = config.getColDims();

		for (int i = 0; i <= colLevel; ++i) {
			cond = cond + "&" + (String) colDims.get(i) + "=" + data[0][(rowDims.size() + i)];
		}

		return cond;
	}

	/**
	 * Walks the list from its end and adds records while their running size stays within
	 * toQueryCount. For example, sizes 3, 4 and 5 with a budget of 8 take the first two (3, then
	 * 7) and stop at 12.
	 */
	private List<IndexRecode> selectIndexRecodes(List<IndexRecode> irList, long toQueryCount) {
		List<IndexRecode> colIrList = new ArrayList<IndexRecode>();

		int i = irList.size() - 1;
		for (int colCount = 0; i >= 0; --i) {
			IndexRecode colir = irList.get(i);
			colCount += colir.getSize();
			if (colCount > toQueryCount) {
				break;
			}
			colIrList.add(colir);
		}

		return colIrList;
	}

	/**
	 * A bubble sort that leaves the records ordered by start descending, and changes the list in
	 * place as well as returning it.
	 */
	private List<IndexRecode> sortIndexRecodes(List<IndexRecode> irList) {
		IndexRecode tempIr = null;
		for (int i = 0; i < irList.size() - 1; ++i) {
			int j = 0;
			while (j < irList.size() - i - 1) {
				if (irList.get(j).getStart() < irList.get(j + 1).getStart()) {
					tempIr = (IndexRecode) irList.get(j);
					irList.set(j, irList.get(j + 1));
					irList.set(j + 1, tempIr);
				}
				++j;
			}
		}

		return irList;
	}

	/**
	 * 
	 * @param orgiData
	 * @param orgiRowTotalData
	 * @param orgiColTotalData
	 * @param orgiTotalData
	 * @param orgiRowData
	 * @param orgiColData
	 * @return
	 */
	private Object[][] assembleStatData(Object[][] orgiData, Object[][] orgiRowTotalData, Object[][] orgiColTotalData, Object[][] orgiTotalData, Object[][] orgiRowData, Object[][] orgiColData) {
		// Builds one record per pair of a row value and a column value, both without headers, in
		// row-major order. Each record holds the row values, then the column values, then
		// statistics that start as "". Data and totals are then copied in by matching keys. For
		// example, 4 row entries and 3 column entries, each including the appended total, give 12
		// records.
		Object[][] rlt = new Object[(orgiRowData.length - 1) * (orgiColData.length - 1)][orgiData[0].length];

		for (int i = 0; i < rlt.length; i++)
			for (int j = 0; j < rlt[i].length; j++)
				rlt[i][j] = "";
		// 填充数据行列表头值
		int p = 0;
		// Record p holds row tuple i and column tuple j, with p = (i-1)*(C-1) + (j-1), where C is
		// the column count including the header. The appended total row and total column therefore
		// come last.
		int rowDimLen = orgiRowData.length;
		for (int i = 1; i < rowDimLen; ++i) {
			int colDimLen = orgiColData.length;
			for (int j = 1; j < colDimLen; ++j) {
				System.arraycopy(orgiRowData[i], 0, rlt[p], 0, orgiRowData[i].length);
				System.arraycopy(orgiColData[j], 0, rlt[p], orgiRowData[i].length, orgiColData[j].length);
				p++;
			}
		}

		// 数据
		int i = 1;
		int p1 = 0;
		// The merge makes a single forward pass and advances the source only on a match. So
		// orgiData must list its keys in the same order as the grid. A source row whose key never
		// appears further on stops all later rows from matching.
		int keyLen = orgiRowData[0].length + orgiColData[0].length;
		int valueLen = orgiData[0].length - keyLen;
		while ((i < orgiData.length) && (p1 < rlt.length)) {
			Object[] key1 = ArrayUtils.subArray(orgiData[i], 0, keyLen);
			Object[] key2 = ArrayUtils.subArray(rlt[p1], 0, keyLen);

			if (ArrayUtils.equals(key1, key2)) {
				System.arraycopy(orgiData[i], keyLen, rlt[p1], keyLen, valueLen);
				i++;
			}
			p1++;
		}

		// 行维汇总
		int i1 = 1;
		int p1firstIndex = 0;
		int keyLen1 = orgiRowData[0].length + orgiColData[0].length;
		int valueLen1 = orgiData[0].length - keyLen1;
		while ((i1 < orgiRowTotalData.length) && (p1firstIndex < rlt.length)) {
			Object[] key1 = ArrayUtils.subArray(orgiRowTotalData[i1], 0, keyLen1);
			Object[] key2 = ArrayUtils.subArray(rlt[p1firstIndex], 0, keyLen1);

			if (ArrayUtils.equals(key1, key2)) {
				System.arraycopy(orgiRowTotalData[i1], keyLen1, rlt[p1firstIndex], keyLen1, valueLen1);
				i1++;
			}
			p1firstIndex++;
		}

		// 列维汇总
		int i2 = 1;
		int p2 = 0;
		int keyLen2 = orgiRowData[0].length + orgiColData[0].length;
		int valueLen2 = orgiData[0].length - keyLen2;
		while ((i2 < orgiColTotalData.length) && (p2 < rlt.length)) {
			Object[] key1 = ArrayUtils.subArray(orgiColTotalData[i2], 0, keyLen2);
			Object[] key2 = ArrayUtils.subArray(rlt[p2], 0, keyLen2);

			if (ArrayUtils.equals(key1, key2)) {
				System.arraycopy(orgiColTotalData[i2], keyLen2, rlt[p2], keyLen2, valueLen2);
				i2++;
			}
			p2++;
		}

		// 总计
		if (orgiTotalData.length >= 2) {
			// The grand total goes into the last record, where the total row and the total column
			// meet.
			int keyLen3 = orgiRowData[0].length + orgiColData[0].length;
			int valueLen3 = orgiData[0].length - keyLen3;
			System.arraycopy(orgiTotalData[1], keyLen3, rlt[(rlt.length - 1)], keyLen3, valueLen3);
		}

		return rlt;
	}

	/**
	 * 格子的行汇总
	 * 
	 * @param config
	 * @param rowLevel
	 * @param begin
	 * @param length
	 * @return
	 * @throws Exception
	 */
	private Object[][] queryRowTotals(PivotReportConfig config, int rowLevel, int begin, int length, String condition) throws Exception {
		// Groups by row dimensions up to rowLevel with every column dimension as "empty", giving
		// one total per row value.
		config.initQueryConfig();
		Map<String, String> selects = config.getSelects();
		List<String> groups = config.getGroups();
		Map<String, String> statMap = config.getStatMap();

		// 行维字段
		for (int i = 0; i < config.getRowDims().size(); i++) {
			if (i <= rowLevel) {
				groups.add((String) config.getRowDims().get(i));
				selects.put((String) config.getRowDims().get(i), null);
			} else {
				selects.put((String) config.getRowDims().get(i), "empty");
			}
		}

		// 列维字段
		for (int i = 0; i < config.getColDims().size(); i++) {
			selects.put((String) config.getColDims().get(i), "empty");
		}

		// 统计字段
		selects.putAll(statMap);

		// 排序
		for (int i = 0; i <= rowLevel; ++i) {
			String dim = (String) config.getRowDims().get(i);
			config.getOrders().put(dim, (String) config.getOrderMap().get(dim));
		}

		config.setConditions(getConditionList(condition));

		IDataEngine engine = new SQLDataSetDataEngine();

		Object[][] rlt = engine.fetch(config);

		// 修改总计
		int firstDimIndex = this.getColIndexByName(rlt[0], (String) config.getColDims().get(0));
		// The first column dimension value is relabelled as its alias plus " 总计", so these rows
		// match the total column that buildTotalRow appends.
		for (int i = 1; i < rlt.length; ++i) {
			rlt[i][firstDimIndex] = ((String) config.getFieldAliasMap().get(rlt[0][firstDimIndex]) + " 总计");
		}

		return rlt;
	}

	/**
	 * 行字段汇总值
	 * 
	 * @param dims
	 * @param level
	 * @return
	 */
	private Object[][] buildTotalRow(List<String> dims, int level, PivotReportConfig config) {
		// Returns a single row whose first value is the first dimension's alias plus " 总计" and
		// whose other values are "". For example, [region, city] with the alias Region gives
		// ["Region 总计", ""]. The level argument does not change the result.
		Object[][] rlt = new Object[1][dims.size()];
		for (int j = 0; j < rlt[0].length; j++) {
			if (j <= 0)
				rlt[0][j] = ((String) config.getFieldAliasMap().get(dims.get(0)) + " 总计");
			else
				rlt[0][j] = "";
		}
		return rlt;
	}

	/**
	 * 列维数据
	 * 
	 * @param config
	 * @param level
	 * @param begin
	 * @param length
	 * @return
	 * @throws Exception
	 */
	private Object[][] queryColDimValues(PivotReportConfig config, int colLevel, int begin, int length, String condition) throws Exception {
		// Returns the header row and the distinct column values down to colLevel. Deeper column
		// dimensions are selected as "empty", and orders are set for all column dimensions.
		List<String> colDims = config.getColDims();
		Map<String, String> orderMap = config.getOrderMap();

		config.initQueryConfig();

		// 分组
		for (int i = 0; i < config.getColDims().size(); i++) {
			if (i <= colLevel) {
				config.getGroups().add((String) colDims.get(i));
				config.getSelects().put((String) colDims.get(i), null);
			} else {
				config.getSelects().put((String) colDims.get(i), "empty");
			}
			String dim = (String) config.getColDims().get(i);
			config.getOrders().put(dim, (String) orderMap.get(dim));
		}

		config.setBegin(begin);
		config.setLength(length);
		config.setConditions(getConditionList(condition));

		IDataEngine engine = new SQLDataSetDataEngine();

		Object[][] orgiData = engine.fetch(config);

		return orgiData;
	}

	/**
	 * 获得行数据
	 * 
	 * @param rowLevel
	 * @param begin
	 * @param length
	 * @return
	 * @throws Exception
	 */
	private Object[][] queryRowDimValues(PivotReportConfig config, int rowLevel, int begin, int length, String condition) throws Exception {
		// The row-axis twin of queryColDimValues, down to rowLevel, with orders set for every row
		// dimension.
		List<String> rowDims = config.getRowDims();
		Map<String, String> orderMap = config.getOrderMap();

		config.initQueryConfig();

		// 行维字段值
		Object[][] orgiData;
		for (int i = 0; i < config.getRowDims().size(); ++i) {
			if (i <= rowLevel) {
				config.getGroups().add((String) rowDims.get(i));
				config.getSelects().put((String) rowDims.get(i), null);
			} else {
				config.getSelects().put((String) rowDims.get(i), "empty");
			}
			String dim = (String) config.getRowDims().get(i);
			config.getOrders().put(dim, (String) orderMap.get(dim));
		}

		config.setBegin(begin);
		config.setLength(length);
		config.setConditions(getConditionList(condition));

		IDataEngine engine = new SQLDataSetDataEngine();

		orgiData = engine.fetch(config);

		return orgiData;
	}

	/**
	 * 根据参数获取缓存管理器
	 * 
	 * @param params
	 * @return
	 */
	public PivotReportCacheDataManager getCacheDataManager(Map params) {
		// Creates a new cache manager from the report XML with the query merged in, under
		// cacheFileDir. It must run after putConfigPaths has set cacheFileDir.
		String reportId = (String) params.get("reportId");
		String reportPath = (String) params.get("fastReportDir");
		String userId = (String) params.get("userId");
		String cacheFileDir = (String) params.get("cacheFileDir");
		//读取报表xml文件
		Document doc = this.loadReportDocument(params);
		Map<String, Object> customMap = new HashMap<String, Object>();
		PivotReportCacheDataManager result = new PivotReportCacheDataManager(doc, cacheFileDir, reportId, userId, customMap);

		return result;
	}

	private Document loadReportDocument(Map params) {
		String reportId = (String) params.get("reportId");
		String reportPath = (String) params.get("pivotReportDir");
		String serverPath = (String) params.get("serverPath");
		JSONObject query = null;
		try {
			// If query is not valid JSON, the error is printed and the query stays null, so
			// addCommonQueryToDoc leaves the document unchanged.
			query = new JSONObject(params.get("query").toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Document doc = ShowReportUtils.getFastPivotDocument(reportId, reportPath, serverPath);
		// 加入超级查询
		addCommonQueryToDoc(query, doc);
		return doc;
	}

	/**
	 * Strips table prefixes from each "sql" entry's value, then replaces the commonQueryCondition
	 * element with the Base64 of the whole query JSON. A null or empty query leaves the document
	 * as it was.
	 */
	protected void addCommonQueryToDoc(JSONObject query, Document doc) {
		if ((query == null) || (query.length() <= 0)) {
			return;
		}
		try {
			if (query.has("sql")) {
				JSONArray sqlJSON = query.getJSONArray("sql");
				for (int i = 0; i < sqlJSON.length(); ++i) {
					JSONObject jsonObjMcro = (JSONObject) sqlJSON.get(i);
					String value = jsonObjMcro.getString("value");
					value = removePrefix(value, doc);
					jsonObjMcro.put("value", value);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// removeChild drops one existing element with this name before the new one is added.
		doc.getRootElement().removeChild("commonQueryCondition");
		Element root = doc.getRootElement();
		Element commonQuery = new Element("commonQueryCondition");
		commonQuery.setText(Base64Util.Base64Encode(query.toString()));
		root.addContent(commonQuery);
	}

	/**
	 * Uses the first dataset, under datasets when that element exists and directly under the root
	 * otherwise. Every "tableName." is removed from the value for each of its tables, so
	 * "orders.amount > 100" becomes "amount > 100".
	 */
	protected String removePrefix(String value, Document doc) {
		Element root = doc.getRootElement();
		Element datasets = root.getChild("datasets");
		Element dataset = null;
		if (datasets != null) {
			dataset = datasets.getChild("dataset");
		} else {
			dataset = root.getChild("dataset");
		}
		List<Element> tableList = dataset.getChildren("table");
		for (Element table : tableList) {
			String tableName = table.getAttributeValue("name");
			value = value.replace(tableName + ".", "");
		}
		return value;
	}

	/**
	 * Normalizes backslashes, ensures a trailing slash and loads reportPath/reportId.xml.
	 */
	protected Document getReportXml(String reportPath, String reportId) {
		reportPath = reportPath.replace("\\", "/");
		if (!reportPath.endsWith("/"))
			reportPath = reportPath + "/";
		String fileName = reportPath + reportId + ".xml";
		return XMLUtils.getDocument(fileName);
	}

	/**
	 * 格子的列汇总
	 * @param config
	 * @param colLevel
	 * @param begin
	 * @param length
	 * @return
	 * @throws Exception
	 */
	private Object[][] queryColTotals(PivotReportConfig config, int colLevel, int begin, int length, String condition) throws Exception {
		// The column-axis twin of queryRowTotals. Every row dimension is "empty", and the first
		// row dimension value is relabelled with its alias plus " 总计" so these rows match the
		// total row appended by buildTotalRow.
		config.initQueryConfig();
		Map<String, String> selects = config.getSelects();
		List<String> groups = config.getGroups();
		Map<String, String> statMap = config.getStatMap();

		// 行维汇总
		for (int i = 0; i < config.getRowDims().size(); i++) {
			selects.put((String) config.getRowDims().get(i), "empty");
		}

		// 列维字段汇总
		for (int i = 0; i < config.getColDims().size(); i++) {
			if (i <= colLevel) {
				groups.add((String) config.getColDims().get(i));
				selects.put((String) config.getColDims().get(i), null);
			} else {
				selects.put((String) config.getColDims().get(i), "empty");
			}
		}

		selects.putAll(statMap);
		// 排序
		for (int i = 0; i <= colLevel; ++i) {
			String dim = (String) config.getColDims().get(i);
			config.getOrders().put(dim, (String) config.getOrderMap().get(dim));
		}

		config.setConditions(getConditionList(condition));

		IDataEngine engine = new SQLDataSetDataEngine();

		Object[][] rlt = engine.fetch(config);

		// 修改总计
		int firstDimIndex = this.getColIndexByName(rlt[0], (String) config.getRowDims().get(0));
		for (int i = 1; i < rlt.length; ++i) {
			rlt[i][firstDimIndex] = ((String) config.getFieldAliasMap().get(rlt[0][firstDimIndex]) + " 总计");
		}

		return rlt;
	}

	/**
	 * 初始化formatExtensions
	 */
	private void initFormatExtensions() {
		// Repeated calls only overwrite the same eight entries, so running this on every export
		// does no harm.
		formatExtensions.put("0", "xlsx"); // excel
		formatExtensions.put("1", "pdf");
		formatExtensions.put("2", "docx"); // word
		formatExtensions.put("3", "txt");
		formatExtensions.put("4", "html");
		formatExtensions.put("5", "mht");
		formatExtensions.put("6", "rat");
		formatExtensions.put("7", "csv");
	}

}
