/*
 * Keeps report configurations in a process-wide cache keyed by generated ids of the form
 * "report_define_" plus a number. A configuration can be cached as an object, as a JDOM document
 * or as XML text. Documents become a FastReportConfig or a PivotReportConfig according to the root
 * element name. refreshCacheConfig stores under an id the caller already holds, and
 * removeReportConfig drops one. All state is static, so every instance sees the same cache.
 */
package com.ixrotor.show.domain;

import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.show.utils.XMLUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;

public class ReportConfigManager {

    private static ReportConfigManager instance = null;

    /**
     * The synchronized wrapper makes each single get, put and remove thread-safe; a lookup
     * followed by a put is not one atomic step.
     */
    private static Map<String, ReportConfig> reportConfigs = Collections.synchronizedMap(new HashMap<String, ReportConfig>());

    private static Map<String, Date> reportDates = new HashMap<String, Date>();

    /**
     * The number in the last issued id; changed only inside generateId.
     */
    private static long lastId = 0;

    private ReportConfigManager() {

    }

    /**
     * 获取ReportConfigManager的单例对象
     */
    public static ReportConfigManager getInstance() {
        if (instance == null) {
            instance = new ReportConfigManager();
        }
        return instance;
    }

    /**
     * 缓存一个报表配置对象
     *
     * @param reportConfig
     */
    public String cacheReportConfig(ReportConfig reportConfig) {
        // Each call issues a new id, so caching the same object twice gives two ids.
        String reportDefineId = generateId();
        ReportConfigManager.reportConfigs.put(reportDefineId, reportConfig);
        return reportDefineId;
    }

    /**
     * 缓存一个报表配置对象
     *
     * @param document
     */
    public String cacheReportConfig(Document document) {
        String reportDefinedId = generateId();
        String reportType = document.getRootElement().getName();
        ReportConfig reportConfig = null;
        // The root name match is case-sensitive. For any other root an id is still returned but
        // nothing is stored, so getReportConfig gives null for it.
        if ("fastreport".equals(reportType)) {
            reportConfig = new FastReportConfig(document,
                    new HashMap());
        } else if ("pivot".equals(reportType)) {
            reportConfig = new PivotReportConfig(document,
                    new HashMap());
        }
        if (reportConfig != null) {
            ReportConfigManager.reportConfigs.put(reportDefinedId, reportConfig);
        }
        return reportDefinedId;
    }

    /**
     * 缓存一个报表配置对象
     *
     * @param reportConfigXmlStr
     */
    public String cacheReportConfig(String reportConfigXmlStr) {
        Document reportDoc = XMLUtils.string2Doc(reportConfigXmlStr);
        String reportDefinedId = this.cacheReportConfig(reportDoc);
        return reportDefinedId;
    }

    /**
     * 根据报表定义Id获取报表配置对象
     *
     * @param reportDefineId
     */
    public ReportConfig getReportConfig(String reportDefineId) {
        // Null for an id never cached or already removed.
        ReportConfig reportConfig = ReportConfigManager.reportConfigs
                .get(reportDefineId);
        return reportConfig;
    }

    /**
     * 刷新报表缓存配置
     *
     * @param reportDefineId
     * @param doc
     */
    public ReportConfig refreshCacheConfig(String reportDefineId, Document doc) {
        String reportType = doc.getRootElement().getName();
        ReportConfig reportConfig = null;
        if ("fastreport".equals(reportType)) {
            reportConfig = new FastReportConfig(doc, new HashMap());
        } else if ("pivot".equals(reportType)) {
            reportConfig = new PivotReportConfig(doc, new HashMap());
        }
        // Unlike cacheReportConfig, an unknown root stores null under the id, replacing any
        // earlier config, and null is returned; an id not yet in the cache is added.
        ReportConfigManager.reportConfigs.put(reportDefineId, reportConfig);
        return reportConfig;
    }

    /**
     * 刷新缓存配置
     *
     * @param reportDefineId
     * @param reportConfig
     */
    public ReportConfig refreshCacheConfig(String reportDefineId,
                                           ReportConfig reportConfig) {
        ReportConfigManager.reportConfigs.put(reportDefineId, reportConfig);
        return reportConfig;
    }

    /**
     * 刷新缓存配置
     *
     * @param reportDefineId
     * @param xmlStr
     */
    public ReportConfig refreshCacheConfig(String reportDefineId, String xmlStr) {
        Document reportDoc = XMLUtils.string2Doc(xmlStr);
        ReportConfig reportConfig = this.refreshCacheConfig(reportDefineId,
                reportDoc);
        return reportConfig;
    }

    /**
     * 获取一个报表定义ID
     */
    private static synchronized String generateId() {
        // Ids are "report_define_" plus the current time in milliseconds, or one more than the
        // last id when that is not later; 1234 gives "report_define_1234".
        lastId = Math.max(lastId + 1, System.currentTimeMillis());
        // The method is static synchronized, so lastId rises on every call and no two calls return
        // the same id, even within one millisecond.
        return "report_define_" + lastId;
    }

    public void removeReportConfig(String reportDefineId) {
        ReportConfigManager.reportConfigs.remove(reportDefineId);
    }

}
