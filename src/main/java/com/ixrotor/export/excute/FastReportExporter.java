/*
 * Writes one or more reports into an Excel workbook in one of three layouts, chosen by the
 * "excelFormat" parameter: "2003", "2007", or any other value, which selects the OpenXML group
 * writer. exportStart must run first, since it stores the output stream and creates the exporter
 * that every later call casts back to the same type. doExport then adds one sheet per report,
 * exportShareString adds shared strings in the OpenXML layout only, and exportEnd writes the
 * workbook out.
 */
package com.ixrotor.export.excute;

import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.view.excel.ExcelReport;
import com.runqian.report4.view.excel2007.Excel2007Report;
import com.runqian.report4.view.exceloxml.ExcelOxmlReport;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.export.ExporterClass;

import java.io.OutputStream;
import java.util.Map;

public class FastReportExporter extends ExporterClass {

    /**
     * Written to by exportEnd for the 2003 and 2007 layouts; the OpenXML writer is given the
     * stream directly in exportStart.
     */
    private OutputStream outputStream;

    /**
     * Holds an ExcelReport, Excel2007Report or ExcelOxmlReport, so every call must pass the same
     * excelFormat that exportStart was given, or the cast fails.
     */
    private Object reportExporter;

    @Override
    public boolean doExport(Object report, Map params) {
        try {
            // Concatenating with "" turns a missing key into "null", which selects the OpenXML
            // branch.
            String excelFormat = params.get("excelFormat") + "";
            // The sheet name comes from "index", so an index of 3 gives "sheet3".
            if ("2003".equals(excelFormat)) {
                ((ExcelReport) reportExporter).export("sheet" + params.get("index"), (IReport) report);
            } else if ("2007".equals(excelFormat)) {
                ((Excel2007Report) reportExporter).export("sheet" + params.get("index"), (IReport) report);
            } else {
                ((ExcelOxmlReport) reportExporter).createGroupSheet((IReport) report, "sheet" + params.get("index"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Returns true only when the sheet was added.
        return true;
    }

    /**
     * 写入共享字符串（仅 openxml 格式）
     */
    public boolean exportShareString(Object report, Map params) {
        String excelFormat = params.get("excelFormat") + "";
        if (!"2003".equals(excelFormat) && !"2007".equals(excelFormat.toLowerCase())) {
            // These flags depend only on whether the key is present, so a key mapped to false
            // still counts as set.
            boolean isOneSheet = params.containsKey("isOneSheet");
            boolean endPage = params.containsKey("endPage");
            boolean isFirstPage = params.containsKey("isFirstPage");
            ((ExcelOxmlReport) reportExporter).createGroupShareString((IReport) report, isFirstPage, endPage, isOneSheet);
        }
        return true;
    }

    @Override
    public boolean exportEnd(Map params) {
        String excelFormat = params.get("excelFormat") + "";
        // The 2003 and 2007 layouts hold the whole workbook until this point, then save it to the
        // stored stream.
        if ("2003".equals(excelFormat)) {
            ((ExcelReport) reportExporter).saveTo(outputStream);
        } else if ("2007".equals(excelFormat.toLowerCase())) {
            ((Excel2007Report) reportExporter).saveTo(outputStream);
        } else {
            ((ExcelOxmlReport) reportExporter).toGroupWrite();
        }
        return true;
    }

    @Override
    public String exportFileName(Object report, Map params, String format) {
        String reportName = params.get("reportName") + "";
        String name = params.get("saveAsName") == null ? "" : params.get("saveAsName") + "";
        try {
            // If decoding throws, name keeps its raw value.
            name = Base64Util.Base64Decode(name);
        } catch (Exception e) {
        }
        // Falls back to the decoded report name when saveAsName is missing, blank, or decodes to
        // null.
        if (name == null || "".equals(name.trim())) {
            name = Base64Util.Base64Decode(reportName);
        }

        // For "/reports/sales.raq", pos is 9, so name becomes "sales.raq" and then "sales" once
        // the four-character suffix is stripped.
        int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1;
        name = name.substring(pos);
        if (name.toLowerCase().endsWith(".raq") || name.toLowerCase().endsWith(".rpg")) {
            name = name.substring(0, name.length() - 4);
        }
        name += "." + EXT_MAP.get(format);

        if ("excel".equals(format.toLowerCase())) {
            String excelFormat = (String) params.get("excelFormat");
            // A missing excelFormat is null here, which is not "2003", so it also gets the "x"
            // suffix.
            if (!"2003".equals(excelFormat)) {
                name += "x";
            }
        }
        return name;
    }

    @Override
    public boolean exportStart(Map params, OutputStream os) {
        outputStream = os;
        String excelFormat = params.get("excelFormat") + "";
        // A missing key parses as false.
        boolean isNeedFormula = Boolean.parseBoolean(params.get("isNeedFormula") + "");
        if ("2003".equals(excelFormat)) {
            this.reportExporter = new ExcelReport();
            ((ExcelReport) reportExporter).setFomulaExported(isNeedFormula);
        } else if ("2007".equals(excelFormat.toLowerCase())) {
            this.reportExporter = new Excel2007Report();
            ((Excel2007Report) reportExporter).setFomulaExported(isNeedFormula);
        } else {
            // If construction fails, the error is printed and true is still returned.
            try {
                this.reportExporter = new ExcelOxmlReport();
                ((ExcelOxmlReport) reportExporter).setFomulaExported(isNeedFormula);
                ((ExcelOxmlReport) reportExporter).setGroupStream(os);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }
}
