/*
 * Handles raw servlet requests for quick reports by choosing a branch from the "action" parameter.
 * Each branch calls the shared ReportCacheManager and writes a JSON object with "status":"success"
 * to the response. Create returns the new reportDefineId, open returns the report XML, and the set
 * and get actions look up a config by reportDefineId. An unknown or missing action writes nothing
 * and only closes the writer. Any exception leaves through a FendavikException that carries the
 * entry name read at the start of the request.
 */
package com.fendavik.view.fast;

import com.fendavik.common.ModuleEntry;
import com.fendavik.exception.FendavikException;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.show.cache.ReportCacheManager;
import com.ixrotor.show.domain.fast.FastReportConfig;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class FastReportModuleEntry extends ModuleEntry
{
    /**
     * Holds the module entry name from the current request so the catch block can tag a wrapped
     * exception with it; it is empty before the first request.
     */
    private String entryName = "";

    private static final String ACTION_CREATE_REPORT_CONFIG = "create.report.config";
    private static final String ACTION_OPEN_REPORT_CONFIG = "open.report.config";
    private static final String ACTION_SET_REPORT_CONFIG_XXX = "set.report.config.xxx";
    private static final String ACTION_GET_REPORT_CONFIG_XXX = "get.report.config.xxx";

    /* (non-Javadoc)
     * @see com.fendavik.common.ModuleEntry#processRawRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void processRawRequest(HttpServletRequest request, HttpServletResponse response)
            throws FendavikException
    {
        try
        {
            // If "moduleEntryName" is absent, the name falls back to "moduleEntryClass"; if both
            // are absent, it stays null.
            entryName = request.getParameter("moduleEntryName");
            if (entryName == null)
                entryName = request.getParameter("moduleEntryClass");
            // The writer is fetched before dispatch, so every branch writes to the same stream and
            // one close call ends them all.
            PrintWriter out = response.getWriter();
            String action = request.getParameter("action");
            if (ACTION_CREATE_REPORT_CONFIG.equals(action))
            {
                // The cache manager reads what it needs from the whole request and returns the id
                // that later set and get calls send back as "reportDefineId".
                String reportDefineId = ReportCacheManager.getInstance().createReportConfig(request);
                JSONObject result = new JSONObject();
                result.put("status", "success");
                result.put("reportDefineId", reportDefineId);
                out.print(result);
            }
            else if (ACTION_OPEN_REPORT_CONFIG.equals(action))
            {
                String resID = request.getParameter("resID");
                String fileName = request.getParameter("fileName");
                String defineXML = request.getParameter("defineXML");
                // Any of resID, fileName or defineXML may be null when the request omits it; they
                // are passed on unchanged.
                String xml = ReportCacheManager.getInstance().openReportConfig(request, resID, fileName, defineXML);
                JSONObject result = new JSONObject();
                result.put("status", "success");
                result.put("xml", xml);
                out.print(result);
            }
            else if (ACTION_SET_REPORT_CONFIG_XXX.equals(action))
            {
                String reportDefineId = request.getParameter("reportDefineId");
                FastReportConfig frConfig = (FastReportConfig)ReportCacheManager.getInstance().getReportConfig(reportDefineId);
                // TODO:设置报表属性
                JSONObject result = new JSONObject();
                // This reply carries only the status key.
                result.put("status", "success");
                out.print(result);
            }
            else if (ACTION_GET_REPORT_CONFIG_XXX.equals(action))
            {
                String reportDefineId = request.getParameter("reportDefineId");
                FastReportConfig frConfig = (FastReportConfig)ReportCacheManager.getInstance().getReportConfig(reportDefineId);
                // TODO：读取报表属性，并返回
                String value = "";
                JSONObject result = new JSONObject();
                result.put("status", "success");
                result.put("属性名", value);
                out.print(result);
            }
            // Reached after every branch, including an unmatched action, so the response body may
            // be empty.
            out.close();
        }
        catch (Exception e)
        {
            // A FendavikException is rethrown as it is. Any other exception is wrapped at error level
            // with the entry name and the payload {"id":"3"}.
            FendavikException ge = null;
            if (e instanceof FendavikException)
                ge = (FendavikException) e;
            else
                ge = new FendavikException(entryName, 
                        GEZLoggerManager.LOGLEVEL_ERROR, "统一servlet入口执行出错！", e, "{\"id\":\"3\"}");
            throw ge;
        }
    }

}
