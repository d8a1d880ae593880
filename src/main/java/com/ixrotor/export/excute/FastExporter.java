/*
 * Exports a grouped report to one file per requested format code. export first fills extensionMap
 * and the path keys in params. getReport then builds a config document and a cache data manager,
 * caches query results level by level, and cuts them into pages of perPageCount rows. Each page
 * becomes JSON cells for four blocks (corner, row headers, column headers, data) and then an
 * IReport grid. The page list is handed to an HTML, MHT or rat writer, or to an ExporterClass. One
 * params map is shared and changed throughout, carrying paths, paging, sheet flags and the current
 * page index.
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
import com.ixrotor.show.cache.fast.FastReportCacheDataManager;
import com.ixrotor.show.config.ShowConfig;
import com.ixrotor.show.data.engine.IDataEngine;
import com.ixrotor.show.data.engine.SQLDataSetDataEngine;
import com.ixrotor.show.domain.Node;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.service.IUpdateConfigDoc;
import com.ixrotor.show.service.fast.CustomUpdateConfigDoc;
import com.ixrotor.show.utils.ArrayUtils;
import com.ixrotor.show.utils.RAQTo16Color;
import com.ixrotor.show.utils.UnitUtils;
import com.ixrotor.show.utils.XMLUtils;
import com.ixrotor.showReport.utils.ShowReportUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快速报表导出
 *
 */
public class FastExporter {

    /**
     * Maps each format code to the file extension used in output names; initExtensions fills it on
     * every export call.
     */
    private Map<String, String> extensionMap = new HashMap<String, String>();
    private Map<String, String> cacheMap = new HashMap<String, String>();

    /**
     * Returns a map from each requested format code to the path written for it, or an empty map if
     * the pages cannot be built. params must hold exportDocPath, formats (a String[]),
     * perPageCount (an Integer), reportId, userId, rootPath, serverPath and query. The other keys
     * read later are added here.
     */
    public Map<String, String> export(Map<String, Object> params) {
        String exportDocPath = (String) params.get("exportDocPath");
        File file = new File(exportDocPath);
        // mkdir creates only the last path element, so the parent of exportDocPath must already
        // exist.
        if (!file.exists()) {
            file.mkdir();
        }
        Map<String, String> exportFiles = new HashMap<String, String>();

        // Forced for every run, which matches the xlsx extension that initExtensions gives code
        // "0".
        params.put("excelFormat", "openxml");

        // Must run before buildFilePath, which looks up each format's extension in extensionMap.
        initExtensions();

        // Must precede getReport: getCacheDataManager reads cacheFileDir and fastReportDir, and
        // getReportCss reads fastReportStyleDir from params.
        addPath(params);

        List<IReport> reports = null;
        try {
            // Any Throwable while building pages ends the export with no files listed.
            reports = getReport(params);
        } catch (Throwable e1) {
            e1.printStackTrace();
            return exportFiles;
        }

        String[] fs = (String[]) (String[]) params.get("formats");

        // The same page list serves every format. Codes 4, 5 and 6 have dedicated writers here;
        // every other code goes through createExporter.
        for (String format : fs) {
            String filePath = buildFilePath(exportDocPath, params, format);
            // The path is recorded before writing, so it is returned even when that format's
            // writer fails.
            exportFiles.put(format, filePath);

            if ("4".equals(format)) {
                exportHtml(params, reports, filePath);
            } else if ("5".equals(format)) {
                exportMht(params, reports, filePath);
            } else if ("6".equals(format)) {
                exportRat(params, reports, filePath);
            } else {
                exportReport(params, reports, format, filePath);
            }
        }
        return exportFiles;
    }

    /**
     * The name is the cached resource name, or the reportId when the resource cache has no entry,
     * followed by "_", a timestamp to the second, ".", and the format's extension. Two exports of
     * one report and format in the same second therefore get the same path.
     */
    private String buildFilePath(String exportDocPath, Map<String, Object> params, String format) {
        String reportId = (String) params.get("reportId");
        ResourceCacheOperator rcOperator = new ResourceCacheOperator();
        ResourceInfo resourceInfo = rcOperator.getResource(reportId);
        String fileName = null;
        if (resourceInfo != null) {
            fileName = resourceInfo.getResName() + "_"
                    + new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(new Date()) + "."
                    + (String) this.extensionMap.get(format);
        } else {
            fileName = reportId + "_" + new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(new Date())
                    + "." + (String) this.extensionMap.get(format);
        }
        return exportDocPath + "/" + fileName;
    }

    /**
     * Writes the reports in GBK at scale 1.0 to saveUrl, one page after another. Failures are
     * printed per report, and true is returned regardless.
     */
    private boolean exportHtml(Map<String, Object> params, List<IReport> reports, String saveUrl) {
        for (IReport report : reports) {
            String reportCacheUrl = saveUrl;
            try {
                // indexOf gives the position of the first element equal to report, which is the
                // loop position as long as no two pages compare equal. All pages target the one
                // saveUrl, and the index tells the exporter which page this is.
                ExportUtils.exportPageToHTML(reportCacheUrl, report, "GBK", reports.indexOf(report));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private boolean exportMht(Map<String, Object> params, List<IReport> reports, String saveUrl) {
        // The regex is anchored at the end, so ".../x.mht" becomes ".../x.html", and a path not
        // ending in ".mht" is left unchanged.
        String htmlUrl = saveUrl.replaceAll("\\.mht$", ".html");
        for (IReport report : reports) {
            String reportCacheUrl = htmlUrl;
            try {
                ExportUtils.exportPageToHTML(reportCacheUrl, report, "GBK", reports.indexOf(report));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            String strUrl = "file://" + reportCacheUrl;
            String charset = "GBK";
            String webContent = Html2MhtUtils.getHtmlText(strUrl, charset);
            // A null read is only logged; conversion still proceeds with the null content.
            if (webContent == null) {
                Logger.warn("推送内容为空！");
            }
            Html2Mht h2t = new Html2Mht(webContent, strUrl, charset, saveUrl);
            h2t.generateMHT();
        }
        return true;
    }

    /**
     * Writes each page as a rat file (ExportUtils.exportPageToRat). Failures are printed per
     * report, and true is returned regardless.
     */
    private boolean exportRat(Map<String, Object> params, List<IReport> reports, String saveUrl) {
        for (IReport report : reports) {
            // Position of the first equal element, used as the page number passed to the rat
            // writer.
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
     * Copies three configured directories into params. Only cacheFileDir is prefixed with rootPath
     * here, by plain string concatenation, so one of the two parts must supply the separator.
     * getReportCss adds rootPath to the style directory itself.
     */
    public void addPath(Map<String, Object> params) {
        String cacheFileDir = ShowConfig.getConfigValue("cacheFileDir");
        // a folder of the web app, under rootPath like the style files
        params.put("cacheFileDir", params.get("rootPath") + cacheFileDir);

        String fastReportDir = ShowConfig.getConfigValue("fastReportDir");
        params.put("fastReportDir", fastReportDir);

        String fastReportStyleDir = ShowConfig.getConfigValue("fastReportStyleDir");
        params.put("fastReportStyleDir", fastReportStyleDir);
    }

    /**
     * Drives the ExporterClass lifecycle over one output stream: exportStart once, doExport once
     * per page, then exportEnd. The same params map is returned, now holding the flags set here.
     */
    public Map<String, Object> exportReport(Map<String, Object> params, List<IReport> reports,
                                            String format, String saveUrl) {
        // Returns null for any code other than 0, 1, 2, 3 and 7.
        ExporterClass exporter = createExporter(format);
        OutputStream out = null;
        try {
            out = new FileOutputStream(saveUrl);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        int pageCount = reports.size();
        // Only a single-page export gets isOneSheet true and irCount "1"; with more pages neither
        // key is set by this method.
        if (pageCount == 1) {
            params.put("isOneSheet", Boolean.valueOf(true));
            params.put("irCount", pageCount + "");
        }

        // If the stream did not open or exportStart returns false, an exception is built only so
        // its stack trace is printed, and no page is written.
        if (out == null || !exporter.exportStart(params, out)) {
            try {
                throw new Exception("导出类启动失败");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return params;
        }

        for (IReport report : reports) {
            int i = reports.indexOf(report);
            // Set before each doExport, so the exporter sees the page's zero-based position in
            // params.
            params.put("index", Integer.valueOf(i));
            exporter.doExport(report, params);
        }

        // A false from exportEnd is only printed, and params is still returned.
        if (!exporter.exportEnd(params)) {
            try {
                throw new Exception("导出失败");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return params;
    }

    /**
     * Format codes map as 0 Excel, 1 PDF, 2 Word, 3 text and 7 CSV. Codes 4, 5 and 6 never arrive
     * here from export.
     */
    private ExporterClass createExporter(String format) {
        ExporterClass exporter = null;
        if ("0".equals(format)) {
            exporter = new ExcelExporter();
        } else if ("2".equals(format)) {
            exporter = new WordExporter();
        } else if ("3".equals(format)) {
            exporter = new TextExporter();
        } else if ("7".equals(format)) {
            exporter = new CsvExporter();
        } else if ("1".equals(format)) {
            exporter = new PdfExporter();
        }
        return exporter;
    }

    /**
     * Builds the cache manager and, on first use, its config JSON and cache files. It then pages
     * through the data at pointers 0, perPageCount, 2×perPageCount and so on, converting each page
     * to an IReport. The loop ends after the first page whose rowData has fewer than perPageCount
     * rows. For example, perPageCount 50 over 120 rows yields pages of 50, 50 and 20 rows. When
     * the total is an exact multiple, a later page must come back short before the loop stops.
     */
    public List<IReport> getReport(Map<String, Object> params) throws Throwable {
        List<IReport> reports = new ArrayList<IReport>();
        FastReportCacheDataManager cacheDataManager = getCacheDataManager(params);
        int perPageCount = ((Integer) params.get("perPageCount")).intValue();
        FastReportConfig frc = cacheDataManager.getReportConfig();
        JSONObject configJSON = cacheDataManager.getReportConfigJSON();
        if (configJSON == null) {
            configJSON = buildConfigJson(frc, params);

            // The cache is filled before the JSON is stored on the manager, and getReportPage
            // below reads from that cache.
            prepareCache(cacheDataManager);

            cacheDataManager.setReportConfigJSON(configJSON);
        }
        // Never changes; the break below is the only exit.
        boolean b = true;
        for (int pointer = 0; b; pointer += perPageCount) {

            JSONObject report = getReportPage(cacheDataManager, pointer, perPageCount, 0);
            IReport rat = JSON2Rat(report, configJSON);
            reports.add(rat);

            // Number of data rows on this page, since rowData holds one row-header row per data
            // row.
            int rowCount = report.getJSONArray("rowData").length();
            if (rowCount < perPageCount)
                break;
        }

        return reports;
    }

    /**
     * Fills the cache only when the report has group fields and a non-zero configured size. A size
     * below the maxCellCount setting caches every group level; a larger one caches only the top
     * level. For example, 1000 rows by 20 columns gives 20000 cells, so against a limit of 50000
     * the grouped cache is written.
     */
    private void prepareCache(FastReportCacheDataManager cacheDataManager) throws Exception {
        FastReportConfig config = cacheDataManager.getReportConfig();
        if (config.getGroupFields().size() <= 0)
            return;

        int maxRowCount = config.getMaxRowCount();
        int maxColCount = config.getMaxColCount();
        if (maxRowCount * maxColCount == 0) {
            return;
        }

        // The cast applies to maxRowCount before the multiplication, so the product is computed in
        // long.
        boolean bool = new Long((long) maxRowCount * maxColCount) < Long.parseLong(ShowConfig.getConfigValue("maxCellCount"));
        // Row state must be initialised before either cache writer inserts or removes state
        // entries.
        cacheDataManager.initRowState();
        if (bool)
            writeGroupedCache(cacheDataManager);
        else
            writeFlatCache(cacheDataManager);
    }

    /**
     * 只缓存第一层数据
     */
    private void writeFlatCache(FastReportCacheDataManager cacheDataManager) throws Exception {
        FastReportConfig config = cacheDataManager.getReportConfig();
        int statPosition = config.getStatPosition();
        // Row 0 of every fetched result holds column names, and the data rows follow it.
        Object[][] orgiData = fetchRows(config, 0, 0, 0, "");
        // Any non-zero statPosition appends the grand-total row. getTotalData labels row 1 of its
        // result as that total.
        if (statPosition != 0) {
            Object[][] orgiTotalData = getTotalData(cacheDataManager);
            orgiData = ArrayUtils.concat(orgiData, ArrayUtils.subArray(orgiTotalData, 1, 1));
            // Adds one state entry with marker -2 at the end; getCellStyle maps s == -2 to the
            // sumHeader style.
            cacheDataManager.insertRowState(-1, cacheDataManager.getRowState().size(), 1, (byte) -2);
        }
        // Records level 0 as starting at row 0 with length - 1 data rows, which excludes the
        // header row.
        cacheDataManager.addRowIndexRecode(0, 0, orgiData.length - 1, 0);
        cacheDataManager.writeCacheFile(orgiData, 0);
    }

    /**
     * 按分组层级逐层缓存数据
     */
    private void writeGroupedCache(FastReportCacheDataManager cacheDataManager) throws Exception {
        // Caches each group level in turn, plus one detail level when details are shown. A level
        // equal to the group field count makes fetchRows run its ungrouped detail query.
        FastReportConfig config = cacheDataManager.getReportConfig();
        int statPosition = config.getStatPosition();
        int levelCount = config.getGroupFields().size();

        if (config.isShowDetails())
            levelCount++;

        for (int level = 0; level < levelCount; level++) {

            Object[][] orgiData = fetchRows(config, level, 0, 0, "");

            // Only level 0 carries the grand total. statPosition 1 and 2 append it identically
            // here and differ only in where computeRowStates places subtotal markers.
            if (level == 0) {
                if (statPosition == 0)
                    cacheDataManager.addRowIndexRecode(0, 0, orgiData.length - 1, statPosition);
                else if (statPosition == 1) {

                    Object[][] orgiTotalData = getTotalData(cacheDataManager);
                    orgiData = ArrayUtils.concat(orgiData, ArrayUtils.subArray(orgiTotalData, 1, 1));
                    cacheDataManager.insertRowState(-1, cacheDataManager.getRowState().size(), 1, (byte) -2);
                    cacheDataManager.addRowIndexRecode(0, 0, orgiData.length - 1, statPosition);
                } else if (statPosition == 2) {

                    Object[][] orgiTotalData = getTotalData(cacheDataManager);
                    orgiData = ArrayUtils.concat(orgiData, ArrayUtils.subArray(orgiTotalData, 1, 1));
                    cacheDataManager.insertRowState(-1, cacheDataManager.getRowState().size(), 1, (byte) -2);
                    cacheDataManager.addRowIndexRecode(0, 0, orgiData.length - 1, statPosition);
                }
            } else if (level > 0) {
                // Deeper levels expand the parent level's row states into one entry per child row
                // and add subtotal markers.
                computeRowStates(cacheDataManager, orgiData, level, statPosition);
            }

            // Each level's rows go to that level's own cache slot, header row included.
            cacheDataManager.writeCacheFile(orgiData, level);
        }
    }

    /**
     * Walks the data rows of one level (row 0 is the header) and groups consecutive rows whose
     * first level columns match, so each run holds the children of one parent row. At each run end
     * it records the run, replaces the parent's state entry at begin with count entries for this
     * level, and adds a -1 subtotal marker. With statPosition 1 the marker goes before the run and
     * with 2 after it. For example, rows keyed A, A, B at level 1 give runs of 2 and 1.
     */
    private void computeRowStates(FastReportCacheDataManager cacheDataManager, Object[][] orgiData, int level,
                                  int statPosition) {
        int begin = 0;

        if (statPosition == 1) {
            // With statPosition 1 the walk starts at state position level - 1 instead of 0.
            begin = level - 1;
        }
        int count = 1;

        Object[] v1 = null;
        Object[] v2 = null;
        // Also stops once begin is -1, which getNextRowNo returns when no later non-marker state
        // exists.
        for (int i = 1; i < orgiData.length && begin >= 0; i++) {
            v1 = ArrayUtils.subArray(orgiData[i], 0, level);
            // The last row is compared with null, so the final run is always closed and recorded.
            if (i < orgiData.length - 1)
                v2 = ArrayUtils.subArray(orgiData[(i + 1)], 0, level);
            else {
                v2 = null;
            }
            if (ArrayUtils.equals(v1, v2)) {
                count++;
            } else {
                cacheDataManager.addRowIndexRecode(level, begin, count, statPosition);
                cacheDataManager.getRowState().remove(begin);
                if (statPosition == 0) {
                    cacheDataManager.insertRowState(level, begin, count);
                    // Without subtotals the next parent sits directly after the inserted run.
                    begin += count;
                } else if (statPosition == 1) {
                    cacheDataManager.insertRowState(level, begin, count);
                    cacheDataManager.insertRowState(0, begin, 1, (byte) -1);
                    // Skips the run and its marker, then any further negative markers, to reach
                    // the next real parent row.
                    begin = getNextRowNo(begin + count + 1, cacheDataManager.getRowState());
                } else if (statPosition == 2) {
                    cacheDataManager.insertRowState(level, begin, count);
                    cacheDataManager.insertRowState(0, begin + count, 1, (byte) -1);
                    begin = getNextRowNo(begin + count + 1, cacheDataManager.getRowState());
                }
                count = 1;
            }
        }
    }

    /**
     * Returns the first position at or after index whose leading state byte is zero or more,
     * skipping the negative subtotal and total markers, or -1 if none remains.
     */
    protected int getNextRowNo(int index, List<Byte[]> rowState) {
        for (int i = index; i < rowState.size(); i++) {
            if (rowState.get(i)[0].byteValue() >= 0)
                return i;
        }
        return -1;
    }

    /**
     * Runs the grand-total query once per manager and caches the result; later calls return the
     * stored array. It returns zero rows, without caching them, when there are no group fields.
     */
    private Object[][] getTotalData(FastReportCacheDataManager cacheDataManager) throws Exception {
        Object[][] rlt = cacheDataManager.getRowTotalData();
        if (rlt != null) {
            return rlt;
        }
        FastReportConfig config = cacheDataManager.getReportConfig();
        config.initQueryConfig();

        Map<String, String> selects = config.getSelects();
        List<String> groups = config.getGroups();
        Map<String, String> statMap = config.getStatMap();

        if (config.getGroupFields().size() <= 0) {
            return new Object[0][0];
        }
        for (int i = 0; i < config.getGroupFields().size(); i++) {
            // Group columns are selected as "empty" so that only the statistic columns carry
            // values in the total row.
            selects.put((String) config.getGroupFields().get(i), "empty");
        }
        selects.putAll(statMap);

        groups.add((String) config.getGroupFields().get(0));

        List<String> gs = config.getGroups();
        // The fetch runs with an empty group list so the statistics aggregate over all rows. The
        // previous list, including the field just added, is put back afterwards.
        config.setGroups(new ArrayList<String>());

        IDataEngine engine = new SQLDataSetDataEngine();
        rlt = engine.fetch(config);
        config.setGroups(gs);
        // Requires a header row plus at least one result row. The first data cell becomes the
        // column 0 header followed by " 总计".
        rlt[1][0] = (rlt[0][0] + " 总计");
        cacheDataManager.setRowTotalData(rlt);
        return rlt;
    }


    /**
     * Lays the four JSON blocks into one 1-based grid with the corner at the top left, column
     * headers at the top right, row headers at the bottom left and data at the bottom right. For
     * example, a 2×3 corner, 2×5 column header and 10 row-header rows give a 12×8 grid with data
     * starting at row 3, column 4. The header blocks are then merged, and the EMPTY_STRING marker
     * text is cleared from every value.
     */
    protected IReport JSON2Rat(JSONObject report, JSONObject config) throws Exception {
        JSONArray cornerData = report.getJSONArray("cornerData");
        JSONArray rowData = report.getJSONArray("rowData");
        JSONArray colData = report.getJSONArray("colData");
        JSONArray data = report.getJSONArray("data");

        // buildConfigJson stores the PrintSetup object itself under pageConfig, so it is cast back
        // here rather than parsed.
        PrintSetup ps = (PrintSetup) config.get("pageConfig");


        int rowNum = cornerData.length() + rowData.length();
        int conerColNum = 0;
        if (cornerData.length() > 0 && cornerData.getJSONArray(0) != null) {
            conerColNum = cornerData.getJSONArray(0).length();
        }
        // The column count comes from the first column-header row, so colData must have at least
        // one row.
        int colNum = conerColNum + colData.getJSONArray(0).length();
        ReportDefine2 rd = new ReportDefine2(rowNum, colNum);
        rd.setPrintSetup(ps);
        rd.setUnit((byte) 0);

        fillReportCell(rd, 1, 1, cornerData, config);

        fillReportCell(rd, 1, cornerData.getJSONArray(0).length() + 1, colData, config);
        fillReportCell(rd, cornerData.length() + 1, 1, rowData, config);
        fillReportCell(rd, cornerData.length() + 1, cornerData.getJSONArray(0).length() + 1, data, config);

        mergeReportCell(rd, 1, 1, cornerData.length(), cornerData.getJSONArray(0).length());
        mergeReportCell(rd, 1, cornerData.getJSONArray(0).length() + 1, colData.length(),
                colData.getJSONArray(0).length());
        // The row-header block is merged only when the page has data rows; the data block is never
        // merged.
        if (rowData.length() > 0) {
            mergeReportCell(rd, cornerData.length() + 1, 1, rowData.length(), rowData.getJSONArray(0).length());
        }
        for (int i = 1; i <= rd.getRowCount(); i++) {
            for (short j = 1; j <= rd.getColCount(); j++) {
                INormalCell normalCell = rd.getCell(i, j);
                if (normalCell.getValue() != null)
                    normalCell.setValue(normalCell.getValue().toString().replace("EMPTY_STRING", ""));
            }
        }
        return rd;
    }

    /**
     * Merges a rectangular block in two passes, first across each row and then down each column. A
     * cell joins its right or lower neighbour when that neighbour is null, blank or equal in
     * value, and the neighbour takes the current value so the run can keep growing. For example,
     * the row "Sales", "" becomes one two-column area holding "Sales".
     */
    protected void mergeReportCell(ReportDefine2 rd, int rowBegin, int colBegin, int rowCount, int colCount) {
        for (int row = rowBegin; row < rowBegin + rowCount; row++) {
            for (int col = colBegin; col < colBegin + colCount - 1; col++) {
                INormalCell currCell = rd.getCell(row, (short) col);
                INormalCell nextCell = rd.getCell(row, (short) (col + 1));
                Area area = currCell.getMergedArea();
                if (area == null) {
                    area = new Area(row, (short) col, row, (short) col);
                }
                if ((nextCell.getValue() == null) || (nextCell.getValue().toString().trim().equals(""))
                        || (currCell.getValue().equals(nextCell.getValue()))) {
                    // Both cells share one Area object, so widening it here widens the area
                    // recorded on every cell already in the run.
                    area.setEndCol((short) (area.getEndCol() + 1));
                    nextCell.setValue(currCell.getValue());
                    currCell.setMergedArea(area);
                    nextCell.setMergedArea(area);
                }
            }
        }
        for (int col = colBegin; col < colBegin + colCount; col++) {
            for (int row = rowBegin; row < rowBegin + rowCount - 1; row++) {
                INormalCell currCell = rd.getCell(row, (short) col);
                INormalCell nextCell = rd.getCell(row + 1, (short) col);
                Area area = currCell.getMergedArea();
                if (area == null) {
                    area = new Area(row, (short) col, row, (short) col);
                }
                if ((nextCell.getValue() == null) || (nextCell.getValue().toString().trim().equals(""))
                        || (currCell.getValue().equals(nextCell.getValue()))) {
                    // Only an area whose bottom edge is this row grows. An area already taller
                    // than this row, such as one reached through a neighbour, keeps its extent.
                    if (area.getEndRow() == row) {
                        area.setEndRow(area.getEndRow() + 1);
                    }
                    nextCell.setValue(currCell.getValue());
                    currCell.setMergedArea(area);
                    nextCell.setMergedArea(area);
                }
            }
        }
    }

    /**
     * Writes a block of JSON cells into rd starting at row x, column y. Every touched row and
     * column gets the configured height and width, and every cell gets the same fixed border and
     * diagonal settings. Styling comes first from the area style chosen by getCellStyle and then
     * from per-cell keys.
     */
    protected void fillReportCell(ReportDefine2 rd, int x, int y, JSONArray data, JSONObject config) throws Exception {
        // Both config values pass through getWidthOrHeight, so they may carry a "px" suffix.
        float rowHeight = getWidthOrHeight(config.getString("rowHeight"));
        float colWidth = getWidthOrHeight(config.getString("colWidth"));

        for (int i = 0; i < data.length(); i++) {
            JSONArray rowJSON = data.getJSONArray(i);
            rd.getRowCell(x + i).setRowHeight(rowHeight);
            for (int j = 0; j < rowJSON.length(); j++) {
                rd.getColCell((short) (y + j)).setColWidth(colWidth);
                JSONObject cellJSON = rowJSON.getJSONObject(j);
                // The block-relative row index i drives the alternating data-row styles.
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

                if (cellJSON.has("v")) {
                    cell.setValue(cellJSON.getString("v"));
                }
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
                if (style.has("fontWeight")) {
                    // Any fontWeight other than "normal" counts as bold; fontStyle is treated the
                    // same way for italic.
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
                // Cell-level colours, such as keys that applyAlarms may set, are applied after the
                // area style and so override it.
                if (cellJSON.has("backColor")) {
                    cell.setBackColor(RAQTo16Color.getRAQColorNum(cellJSON.getString("backColor")));
                }

                if (cellJSON.has("foreColor")) {
                    cell.setForeColor(RAQTo16Color.getRAQColorNum(cellJSON.getString("foreColor")));
                }

                // The formatted display value is kept apart from the raw value v, which stays the
                // cell value used in merging.
                if (cellJSON.has("fv")) {
                    cell.setDispValue(cellJSON.getString("fv"));
                }
                rd.setCell(x + i, (short) (y + j), cell);
            }
        }
    }

    /**
     * Picks the style by the cell's area code a: 0 corner, 1 column header, 2 row header, 3 data.
     * Data rows alternate data1 on even and data2 on odd block rows. For areas 1 to 3, a state s
     * of -1 selects subSumHeader and -2 selects sumHeader. Any other area code falls back to the
     * corner style.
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
            if ((cellJSON.has("s")) && (cellJSON.getInt("s") == -1)) {
                style = subSumHeaderStyle;
            } else if ((cellJSON.has("s")) && (cellJSON.getInt("s") == -2)) {
                style = sumHeaderStyle;
            }
        } else if (cellJSON.getInt("a") == 2) {
            style = rowHeaderStyle;
            if ((cellJSON.has("s")) && (cellJSON.getInt("s") == -1)) {
                style = subSumHeaderStyle;
            } else if ((cellJSON.has("s")) && (cellJSON.getInt("s") == -2)) {
                style = sumHeaderStyle;
            }
        } else if (cellJSON.getInt("a") == 3) {
            style = i % 2 == 0 ? data1Style : data2Style;
            if ((cellJSON.has("s")) && (cellJSON.getInt("s") == -1)) {
                style = subSumHeaderStyle;
            } else if ((cellJSON.has("s")) && (cellJSON.getInt("s") == -2)) {
                style = sumHeaderStyle;
            }
        }
        return style;
    }

    /**
     * Strips a "px" suffix and parses the rest, so "24px" and "24" both give 24.0. Text that does
     * not parse throws NumberFormatException.
     */
    protected float getWidthOrHeight(String str) {
        if (str.indexOf("px") >= 0) {
            str = str.substring(0, str.lastIndexOf("px"));
        }
        return Float.valueOf(str).floatValue();
    }

    /**
     * Maps "center" and "left" to their own alignment codes, and any other value, including null,
     * to a third code.
     */
    protected byte setHAlign(String hAlign) {
        if ("center".equals(hAlign)) {
            return -47;
        }
        if ("left".equals(hAlign)) {
            return -48;
        }
        return -46;
    }

    /**
     * Maps "middle" and "top" to their own codes, and anything else to a third code.
     */
    protected byte setVAlign(String vAlign) {
        if ("middle".equals(vAlign)) {
            return -31;
        }
        if ("top".equals(vAlign)) {
            return -32;
        }
        return -30;
    }

    /**
     * Reads the single row at index on the given level and turns its group values into a condition
     * string in the format getConditionList parses.
     */
    private String buildGroupCondition(FastReportCacheDataManager cacheDataManager, int level, int index)
            throws JSONException, Exception {
        String cond = "";
        JSONObject data = getReportPage(cacheDataManager, index, 1, level);
        JSONArray row = data.getJSONArray("rowData");

        if ((row == null) || (row.length() < 0)) {
            return cond;
        }
        row = row.getJSONArray(0);
        cond = buildConditionFromRow(cacheDataManager, row, level);
        return cond;
    }

    /**
     * Joins group fields 0 to level, capped at the group count, as field=value pairs separated by
     * "&". For example, level 1 with values East and Ningbo gives "region=East&city=Ningbo". A
     * field whose cell cannot be read is printed and left out.
     */
    private String buildConditionFromRow(FastReportCacheDataManager cacheDataManager, JSONArray row, int level) {
        List<String> groupFileds = cacheDataManager.getReportConfig().getGroupFields();
        String cond = "";
        for (int i = 0; (i <= level) && (i < groupFileds.size()); i++) {
            try {
                cond = cond + (String) groupFileds.get(i) + "=" + row.getJSONObject(i).getString("v") + "&";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (cond.endsWith("&")) {
            cond = cond.substring(0, cond.lastIndexOf("&"));
        }
        return cond;
    }

    /**
     * Builds one page as four JSON blocks. Cached rows are read from begin onward, and the column
     * names in row 0 are used to split out group columns as row headers and select columns as
     * data. Corner and column headers are built from config. Row-header and data cells are then
     * decorated, and subtotal rows get their label.
     */
    private JSONObject getReportPage(FastReportCacheDataManager cacheDataManager, int begin, int length, int level)
            throws JSONException, Exception {
        FastReportConfig config = cacheDataManager.getReportConfig();
        int statPos = config.getStatPosition();

        Object[][] orgiData = cacheDataManager.getData(begin, length);

        // A result of at most one row holds no data beyond the header. Only a report without group
        // fields falls back to querying this page directly and caching it.
        if ((orgiData == null || orgiData.length <= 1) && config.getGroupFields().size() <= 0) {
            orgiData = fetchRows(config, 0, begin, length, "");
            int maxIndex = cacheDataManager.getRowIndexRecodeManager().getMaxIndex(level);
            // The fetched page is recorded right after the highest index already recorded for this
            // level.
            cacheDataManager.addRowIndexRecode(level, maxIndex + 1, orgiData.length - 1, 0);
            cacheDataManager.writeCacheFile(orgiData, level);
        }

        Object[][] cornerData = buildCornerData(config);
        Object[][] rowData = selectColumns(orgiData, config.getGroupFields());
        Object[][] colData = buildColHeaderData(config);
        Object[][] data = selectColumns(orgiData, config.getSelectFields());

        JSONArray cornerJSON = toJsonCells(cornerData, cacheDataManager, (byte) 0, begin);

        JSONArray rowDataJSON = toJsonCells(rowData, cacheDataManager, (byte) 2, begin);
        // decorateCells changes the array in place, so rowDataJSON already holds the links and
        // display values afterwards.
        decorateCells(rowDataJSON, cacheDataManager, (byte) 2);

        if ((config.getGroupFields().size() > 0) && (!"0".equals(statPos))) {
            rowDataJSON = addSumTotalSign(rowDataJSON);
        }

        JSONArray colDataJSON = toJsonCells(colData, cacheDataManager, (byte) 1, begin);

        JSONArray dataJSON = toJsonCells(data, cacheDataManager, (byte) 3, begin);
        decorateCells(dataJSON, cacheDataManager, (byte) 3);

        JSONObject rlt = new JSONObject();
        rlt.put("cornerData", cornerJSON);
        rlt.put("rowData", rowDataJSON);
        rlt.put("colData", colDataJSON);
        rlt.put("data", dataJSON);

        return rlt;
    }

    /**
     * In each row whose first cell has s == -1, appends " 合计" to the last non-blank cell before
     * the first blank one, or to the last cell when none is blank. The fv display value, if
     * present, gets the same suffix. For example, the cells "East", "", "" become "East 合计", "",
     * "". Every row's first cell must carry an s value.
     */
    protected JSONArray addSumTotalSign(JSONArray json) throws JSONException {
        for (int i = 0; i < json.length(); i++) {
            JSONArray row = json.getJSONArray(i);
            JSONObject cell = row.getJSONObject(0);
            if (cell.getInt("s") == -1) {
                int j = 0;
                while (j < row.length()) {
                    cell = row.getJSONObject(j);
                    if ((cell.getString("v") == null) || (cell.getString("v").trim().equals(""))) {
                        JSONObject preCell = row.getJSONObject(j - 1);
                        preCell.put("v", preCell.getString("v") + " 合计");
                        if (preCell.has("fv")) {
                            preCell.put("fv", preCell.getString("fv") + " 合计");
                        }
                        break;
                    }
                    if (j == row.length() - 1) {
                        cell.put("v", cell.getString("v") + " 合计");
                        if (cell.has("fv")) {
                            cell.put("fv", cell.getString("fv") + " 合计");
                        }
                    }

                    j++;
                }
            }
        }

        return json;
    }

    /**
     * The header is as tall as the deepest select-field node plus one and as wide as the select
     * field count. After filling from the field tree, raw names are swapped for their display
     * names.
     */
    private Object[][] buildColHeaderData(FastReportConfig config) {
        int rowCount = getMaxLevel(config.getComplexSelectFields()) + 1;
        int colCount = config.getSelectFields().size();
        String[][] data = new String[rowCount][colCount];

        List<Node> selectFields = config.getComplexSelectFields();
        fillComplexHeader(data, selectFields, 0, 0);

        replaceDispValues(data, config);

        return data;
    }

    /**
     * A leaf writes its value into its column from row down to the last header row, so it spans
     * the rows below a shallower branch. A branch writes its value in its first column and "" in
     * its other columns, then recurses one row down. For example, [Region, Sales(Q1, Q2)] gives
     * rows "Region, Sales, ''" and "Region, Q1, Q2", which mergeReportCell later joins across and
     * down.
     */
    private void fillComplexHeader(String[][] data, List<Node> selectFields, int row, int col) {
        for (Node node : selectFields) {
            if (node.getChildren().size() == 0) {
                for (int i = row; i < data.length; i++) {
                    data[i][col] = node.getValue();
                }
            } else {
                for (int j = 0; j < node.getColCount(); j++) {
                    if (j == 0)
                        data[row][(col + j)] = node.getValue();
                    else
                        data[row][(col + j)] = "";
                }
                fillComplexHeader(data, node.getChildren(), row + 1, col);
            }
            // Every node advances the column by its getColCount, so sibling subtrees sit side by
            // side.
            col += node.getColCount();
        }
    }

    /**
     * Drops the header row and keeps only the named columns, located by name in row 0, in the
     * order of fields. Each field must appear in that header row.
     */
    private Object[][] selectColumns(Object[][] orgiData, List<String> fields) {
        Object[][] rlt = new Object[orgiData.length - 1][fields.size()];
        int[] indexArr = getColIndexArrByName(orgiData[0], fields);
        for (int i = 0; i < rlt.length; i++)
            for (int j = 0; j < rlt[i].length; j++) {
                rlt[i][j] = orgiData[(i + 1)][indexArr[j]];
            }
        return rlt;
    }

    protected int[] getColIndexArrByName(Object[] names, List<String> fields) {
        int[] rlt = new int[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            rlt[i] = getColIndexByName(names, (String) fields.get(i));
        }
        return rlt;
    }

    /**
     * Returns the first exact match, or -1 when key is absent.
     */
    protected int getColIndexByName(Object[] names, String key) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Turns each value into a cell with v and area code a. Row headers always get an s value from
     * row state, and data cells get one only when the report is grouped. The state list is indexed
     * by index + i, so index must be the page's absolute start row. A state entry shorter than the
     * row repeats its last byte; for example, state [0, -1] over three columns gives s values 0,
     * -1, -1.
     */
    private JSONArray toJsonCells(Object[][] data, FastReportCacheDataManager cacheDataManager, byte area, int index)
            throws JSONException {
        JSONArray rlt = new JSONArray();
        List<Byte[]> state = null;
        if ((area == 2)
                || ((area == 3) && (cacheDataManager.getReportConfig().getGroupFields().size() > 0))) {
            state = cacheDataManager.getRowState();
        }
        for (int i = 0; i < data.length; i++) {
            JSONArray row = new JSONArray();
            for (int j = 0; j < data[i].length; j++) {
                JSONObject cell = new JSONObject();
                if (state != null) {
                    if (j < state.get(index + i).length)
                        cell.put("s", state.get(index + i)[j]);
                    else {
                        cell.put("s", state.get(index + i)[(state.get(index + i).length - 1)]);
                    }
                }
                cell.put("v", data[i][j]);
                cell.put("a", area);
                row.put(cell);
            }
            rlt.put(row);
        }
        return rlt;
    }

    /**
     * Repeats the group field names on every row so the corner is as tall as the column header.
     * mergeReportCell then folds each column into one cell.
     */
    private Object[][] buildCornerData(FastReportConfig config) {
        int rowCount = getMaxLevel(config.getComplexSelectFields()) + 1;
        int colCount = config.getGroupFields().size();
        String[][] data = new String[rowCount][colCount];
        List<String> groupFields = config.getGroupFields();
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < groupFields.size(); j++) {
                data[i][j] = ((String) groupFields.get(j));
            }
        }

        replaceDispValues(data, config);

        return data;
    }

    /**
     * Names with no entry in the display map are kept unchanged.
     */
    private void replaceDispValues(String[][] data, FastReportConfig fastReportConfig) {
        Map<String, String> dispValues = fastReportConfig.getDispValues();
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[0].length; j++)
                if (dispValues.containsKey(data[i][j]))
                    data[i][j] = ((String) dispValues.get(data[i][j]));
        }
    }

    /**
     * Returns the largest getLevel found anywhere in the tree, or 0 for an empty list.
     */
    private int getMaxLevel(List<Node> complexSelectFields) {
        int r = 0;
        for (Node node : complexSelectFields) {
            if (r < node.getLevel()) {
                r = node.getLevel();
            }
            if (node.getChildren().size() > 0) {
                r = Math.max(r, getMaxLevel(node.getChildren()));
            }
        }
        return r;
    }

    /**
     * Applies alarms, links and display values in that order, all in place on ja. A JSON error is
     * printed and skips whatever steps remain.
     */
    private void decorateCells(JSONArray ja, FastReportCacheDataManager cacheDataManager, byte cellType) {
        try {
            ja = applyAlarms(ja, cacheDataManager, cellType);
            ja = addHrefs(ja, cacheDataManager, cellType);
            ja = addDispValues(ja, cacheDataManager, cellType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on data cells. alarmMap is keyed by column index; each non-empty value is tested
     * against that column's expression, and on a match the configured style key is written onto
     * the cell. With wholeLine "yes", every cell in the row gets the style first.
     */
    private JSONArray applyAlarms(JSONArray ja, FastReportCacheDataManager cacheDataManager, byte cellType)
            throws JSONException {
        FastReportConfig rc = cacheDataManager.getReportConfig();
        Map<Integer, JSONObject> alarmMap = rc.getAlarmMap();
        if (cellType == 3) {
            for (int i = 0; i < ja.length(); i++) {
                JSONArray rowArray = ja.getJSONArray(i);
                for (int j = 0; j < rowArray.length(); j++) {
                    if (alarmMap.get(Integer.valueOf(j)) != null) {
                        String value = rowArray.getJSONObject(j).getString("v");
                        if ((value != null) && (!"".equals(value))) {
                            boolean isAlarm = UnitUtils.getIsAlarm(value,
                                    ((JSONObject) alarmMap.get(Integer.valueOf(j))).getString("exp"));
                            if (isAlarm) {
                                String style = ((JSONObject) alarmMap.get(Integer.valueOf(j))).getString("style");
                                String styleValue = ((JSONObject) alarmMap.get(Integer.valueOf(j))).getString("styleValue");

                                // Turns a value like "0xFF0000" into "#FF0000" before it is
                                // stored.
                                styleValue = styleValue.replaceAll("0x", "#");
                                if ("yes".equals(((JSONObject) alarmMap.get(Integer.valueOf(j))).get("wholeLine"))) {
                                    fillRowStyle(i, ja, style, styleValue);
                                }
                                rowArray.getJSONObject(j).put(style, styleValue);
                            }
                        }
                    }
                }
            }
        }
        return ja;
    }

    private void fillRowStyle(int rowNum, JSONArray ja, String style, String styleValue) throws JSONException {
        for (int i = 0; i < ja.getJSONArray(rowNum).length(); i++)
            ja.getJSONArray(rowNum).getJSONObject(i).put(style, styleValue);
    }

    /**
     * Looks up link settings under "g" plus the column index for row-header cells and "s" plus the
     * index otherwise; for example, data column 2 uses "s2". Rows whose first cell has a negative
     * s value (subtotals and totals) are skipped. Every other cell gets ht, which defaults to "0"
     * when no target is set.
     */
    private JSONArray addHrefs(JSONArray ja, FastReportCacheDataManager cacheDataManager, byte cellType)
            throws JSONException {
        FastReportConfig frc = cacheDataManager.getReportConfig();
        Map<String, String> hrefMap = frc.getHrefMap();
        Map<String, String> hrefExpMap = frc.getHrefExpMap();
        Map<String, String> hrefTargetMap = frc.getHrefTargetMap();

        String gs = cellType == 2 ? "g" : "s";
        for (int i = 0; i < ja.length(); i++) {
            JSONArray rowArray = ja.getJSONArray(i);
            if (rowArray.length() > 0
                    && (!rowArray.getJSONObject(0).has("s") || rowArray.getJSONObject(0).getInt("s") >= 0))
                for (int j = 0; j < rowArray.length(); j++) {
                    String href = (String) hrefMap.get(gs + j);
                    String hrefExp = (String) hrefExpMap.get(gs + j);
                    String hrefTarget = (String) hrefTargetMap.get(gs + j);
                    if ((href != null) && ((!"".equals(href.trim())))) {
                        href = UnitUtils.getHref(href, hrefExp, frc.getMainDataSourceName(), frc.getMainDatasetName(),
                                frc.getTitle(), rowArray.getJSONObject(j).getString("v"), cacheDataManager.getContext());
                        rowArray.getJSONObject(j).put("h", href);
                    }
                    if ((hrefTarget != null) && ((!"".equals(hrefTarget.trim())))) {
                        rowArray.getJSONObject(j).put("ht", hrefTarget);
                    } else {
                        rowArray.getJSONObject(j).put("ht", "0");
                    }
                }
        }
        return ja;
    }

    /**
     * The expression entry has the form expression, "-_-", type byte; the format entry has the
     * form format, "_", type byte. Each is split at the first separator, so "0.00_1" gives format
     * "0.00" and type 1. The format runs second, so its result replaces an expression result, but
     * only when it differs from v.
     */
    private JSONArray addDispValues(JSONArray ja, FastReportCacheDataManager cacheDataManager, byte cellType)
            throws JSONException {
        FastReportConfig frc = cacheDataManager.getReportConfig();
        Map<String, String> formatMap = frc.getDispFormatMap();
        Map<String, String> dispExpMap = frc.getDispExpMap();

        String gs = cellType == 2 ? "g" : "s";
        for (int i = 0; i < ja.length(); i++) {
            JSONArray rowArray = ja.getJSONArray(i);
            for (int j = 0; j < rowArray.length(); j++) {
                String expAndType = (String) dispExpMap.get(gs + j);
                if ((expAndType != null) && (!"".equals(expAndType))) {
                    String fValue = UnitUtils.getExpValue(rowArray.getJSONObject(j).getString("v"),
                            expAndType.substring(0, expAndType.indexOf("-_-")),
                            Byte.valueOf(expAndType.substring(expAndType.indexOf("-_-") + 3)),
                            frc.getMainDataSourceName());
                    if (fValue != null) {
                        rowArray.getJSONObject(j).put("fv", fValue);
                    }
                }
                String formatAndType = (String) formatMap.get(gs + j);
                if ((formatAndType != null) && (!"".equals(formatAndType.trim()))) {
                    String fValue = UnitUtils.getFormatValue(rowArray.getJSONObject(j).getString("v"),
                            formatAndType.substring(0, formatAndType.indexOf("_")),
                            Byte.valueOf(formatAndType.substring(formatAndType.indexOf("_") + 1)));

                    if ((fValue != null) && (!fValue.equals(rowArray.getJSONObject(j).getString("v")))) {
                        rowArray.getJSONObject(j).put("fv", fValue);
                    }
                }
            }
        }

        return ja;
    }

    /**
     * Configures paging and conditions on config and runs one query. Below the group count, it
     * selects and groups by group fields 0 to level, selects deeper group fields as "empty", and
     * adds the statistic columns. At or beyond the group count, it runs an ungrouped detail query
     * over all group and select fields. The end is begin + length - 1, so begin 50 with length 50
     * ends at 99.
     */
    private Object[][] fetchRows(FastReportConfig config, int level, int begin, int length, String condition)
            throws Exception {
        // Called before the selects, groups and orders it returns are filled for this query.
        config.initQueryConfig();

        List<String> groupFields = config.getGroupFields();
        List<String> selectFields = config.getSelectFields();
        Map<String, String> stats = config.getStatMap();
        Map<String, String> orderMap = config.getOrderMap();

        Object[][] orgiData = (Object[][]) null;

        if (level < groupFields.size()) {
            Map<String, String> selects = config.getSelects();
            for (int i = 0; i < groupFields.size(); i++) {
                if (i <= level)
                    selects.put((String) groupFields.get(i), null);
                else {
                    selects.put((String) groupFields.get(i), "empty");
                }
            }
            selects.putAll(stats);

            List<String> groups = config.getGroups();
            for (int i = 0; (i < groupFields.size()) && (i <= level); i++) {
                groups.add((String) groupFields.get(i));
            }

            Map<String, String> orders = config.getOrders();
            orders.putAll(orderMap);
            config.setBegin(begin);
            config.setLength(length);
            config.setEnd(begin + length - 1);

            // An empty condition yields null conditions.
            config.setConditions(getConditionList(condition));
            IDataEngine engine = new SQLDataSetDataEngine();
            orgiData = engine.fetch(config);
        } else {
            Map<String, String> selects = config.getSelects();
            config.setGroups(new ArrayList<String>());
            for (int i = 0; i < groupFields.size(); i++) {
                selects.put(groupFields.get(i), null);
            }
            for (int i = 0; i < selectFields.size(); i++) {
                selects.put(selectFields.get(i), null);
            }
            Map<String, String> orders = config.getOrders();
            orders.putAll(orderMap);
            config.setBegin(begin);
            config.setLength(length);
            config.setEnd(begin + length - 1);

            config.setConditions(getConditionList(condition));
            IDataEngine engine = new SQLDataSetDataEngine();
            orgiData = engine.fetch(config);
        }
        return orgiData;
    }

    /**
     * Parses "field=value&..." into clauses: each value is quoted, a value of "null" in any case
     * becomes "field is null", and a piece without "=" passes through unchanged. For example,
     * "region=O'Hare&city=null" gives "region='O''Hare'" and "city is null". Null or blank input
     * returns null.
     */
    protected ArrayList<String> getConditionList(String condition) {
        if ((condition != null) && (!"".equals(condition.trim()))) {
            ArrayList<String> result = new ArrayList<String>();
            String[] conditionArr = condition.split("&");
            for (int i = 0; i < conditionArr.length; i++) {
                if ((conditionArr[i] != null) && ((!"".equals(conditionArr[i])))) {
                    String[] condArr = conditionArr[i].split("=");
                    String condStr = null;
                    if (condArr.length > 1) {
                        if ((condArr[1] == null) || ("null".equalsIgnoreCase(condArr[1].trim())))
                            condStr = condArr[0] + " is null";
                        else {
                            // 转义单引号，避免值破坏SQL字面量
                            condStr = condArr[0] + "='" + condArr[1].replace("'", "''") + "'";
                        }
                        result.add(condStr);
                    } else {
                        result.add(conditionArr[i]);
                    }
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Registers the adjusted report document with ReportConfigManager and keys the new manager by
     * the returned definition id, the cache directory, the report and the user. The manager gets
     * an empty custom map.
     */
    protected FastReportCacheDataManager getCacheDataManager(Map params) throws Exception {
        String reportId = (String) params.get("reportId");
        String reportPath = (String) params.get("fastReportDir");
        String userId = (String) params.get("userId");
        String cacheFileDir = (String) params.get("cacheFileDir");

        Document doc = buildReportDocument(params);

        Map<String, Object> customMap = new HashMap<String, Object>();

        String reportDefineID = ReportConfigManager.getInstance().cacheReportConfig(doc);
        FastReportCacheDataManager result = new FastReportCacheDataManager(reportDefineID, cacheFileDir, reportId,
                userId, customMap);

        return result;
    }

    /**
     * Collects the settings that JSON2Rat, fillReportCell and getCellStyle read back: css, sizes,
     * field lists and the PrintSetup object under pageConfig.
     */
    private JSONObject buildConfigJson(FastReportConfig frc, Map params) throws Exception {
        JSONObject jo = new JSONObject();

        jo.put("title", frc.getTitle());
        jo.put("foot", frc.getFoot());
        jo.put("css", getReportCss(frc, params));

        jo.put("colWidth", frc.getColWidth());
        jo.put("rowHeight", frc.getRowHeight());
        jo.put("groupStyle", frc.getGroupStyle());

        jo.put("groupFields", toJsonArray(frc.getGroupFields()));
        jo.put("selectFields", toJsonArray(frc.getSelectFields()));
        jo.put("hiddenFields", toJsonArray(frc.getHiddenFields()));

        jo.put("pageConfig", frc.getPageConfig());

        return jo;
    }

    /**
     * Loads rootPath + style directory + style name + ".xml", normalising backslashes and ensuring
     * a trailing slash. Each entry is the attribute map of one element. The corner entry is read
     * from the ColHeader element, the same one as colHeader.
     */
    protected JSONObject getReportCss(FastReportConfig config, Map params) throws Exception {
        String styleFilePath = ((String) params.get("fastReportStyleDir")).replace("\\", "/");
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

            jo.put("corner", element2JSON(root.getChild("ColHeader")));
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

    /**
     * Copies attributes only, so <Data1 color="#000000" fontSize="9"/> becomes
     * {"color":"#000000","fontSize":"9"}; child elements and text are ignored.
     */
    protected JSONObject element2JSON(Element element) throws JSONException {
        JSONObject result = new JSONObject();
        List<Attribute> attrNameList = element.getAttributes();
        for (Attribute attr : attrNameList) {
            result.put(attr.getName(), attr.getValue());
        }
        return result;
    }

    private JSONArray toJsonArray(List<String> Fields) throws JSONException {
        JSONArray ja = new JSONArray();
        for (int i = 0; i < Fields.size(); i++) {
            ja.put(i, Fields.get(i));
        }
        return ja;
    }

    /**
     * Loads the pivot document, turns every field into a select field, then applies the request's
     * query. params "query" must parse as a JSON object.
     */
    private Document buildReportDocument(Map params) throws Exception {
        String reportId = (String) params.get("reportId");
        String reportPath = (String) params.get("fastReportDir");
        String serverPath = (String) params.get("serverPath");

        JSONObject query = new JSONObject(params.get("query").toString());

        Document doc = ShowReportUtils.getFastPivotDocument(reportId, reportPath, serverPath);
        IUpdateConfigDoc iuc = new CustomUpdateConfigDoc(doc);
        iuc.changeAllFieldsToSelectField();
        applyQuery(query, doc);

        return doc;
    }

    /**
     * Normalises backslashes, ensures a trailing slash, and loads reportPath + reportId + ".xml".
     */
    protected Document getReportXml(String reportPath, String reportId) {
        reportPath = reportPath.replace("\\", "/");
        if (!reportPath.endsWith("/")) {
            reportPath = reportPath + "/";
        }
        String fileName = reportPath + reportId + ".xml";
        return XMLUtils.getDocument(fileName);
    }

    private void applyQuery(JSONObject query, Document doc) {
        // Only a non-empty query with an "sql" entry changes the document; any error is printed.
        if ((query != null) && (query.length() > 0))
            try {
                if (query.has("sql"))
                    addCommonQueryToDoc(query, doc);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Strips table prefixes from each sql entry's value, then replaces the commonQueryCondition
     * child with one holding the whole query JSON, including those edited values, Base64-encoded.
     */
    protected void addCommonQueryToDoc(JSONObject query, Document doc) {
        try {
            JSONArray sqlJSON = query.getJSONArray("sql");
            for (int i = 0; i < sqlJSON.length(); i++) {
                JSONObject jsonObjMcro = (JSONObject) sqlJSON.get(i);
                String value = jsonObjMcro.getString("value");
                value = removePrefix(value, doc);
                jsonObjMcro.put("value", value);
            }

            // JDOM removeChild removes only the first child with this name.
            doc.getRootElement().removeChild("commonQueryCondition");

            Element root = doc.getRootElement();
            Element commonQuery = new Element("commonQueryCondition");
            String content = query.toString();

            commonQuery.setText(Base64Util.Base64Encode(content));

            root.addContent(commonQuery);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dataset is read from under datasets when that element exists, otherwise directly from
     * the root. Every "table." occurrence for each of its tables is removed, so with a table named
     * orders, "orders.amount > 5" becomes "amount > 5", including matches inside quoted text.
     */
    protected String removePrefix(String value, Document doc) {
        Element root = doc.getRootElement();
        Element datasets = root.getChild("datasets");
        Element dataset = null;
        if (datasets != null)
            dataset = datasets.getChild("dataset");
        else {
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
     * Re-puts the same eight code-to-extension pairs on each call, so repeated exports see
     * identical entries.
     */
    private void initExtensions() {
        this.extensionMap.put("0", "xlsx");
        this.extensionMap.put("1", "pdf");
        this.extensionMap.put("2", "docx");
        this.extensionMap.put("3", "txt");
        this.extensionMap.put("4", "html");
        this.extensionMap.put("5", "mht");
        this.extensionMap.put("6", "rat");
        this.extensionMap.put("7", "csv");
    }
}
