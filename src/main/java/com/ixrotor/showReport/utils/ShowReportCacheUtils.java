/*
 * Caches ShowReport objects in memory, keyed by bean name, and evicts them by age. A map holds the
 * reports, while two parallel lists keep each ID and the time it was cached in insertion order, so
 * the same index in both lists refers to one entry and the oldest sits at index 0. cacheShowReport
 * adds entries and refuses new ones once the count passes the configured limit. removeByTime drops
 * the oldest entries, and removing an entry also strips "bean_" attributes from the report's HTTP
 * session. Log messages go to the SR logger only while flag is true.
 */
package com.ixrotor.showReport.utils;

import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.view.ViewConfig;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ShowReportCacheUtils {
    private static Map<String, ShowReport> reportCache = new HashMap<String, ShowReport>();
    /**
     * Parallel to cacheTimes: the same index holds an ID and the time it was cached.
     */
    private static List<String> cacheIds = new ArrayList<String>();
    private static List<Long> cacheTimes = new ArrayList<Long>();

    /**
     * Gates outputLog; it is set from the performance-log configuration on the first
     * cacheShowReport call and stays true until then.
     */
    public static boolean flag = true;
    /**
     * Makes the logging setup run only on the first cacheShowReport call; it is cleared before the
     * setup, so a failure is not retried.
     */
    private static boolean logInitialized = true;

    public static long reportCalcTime = 0;

    /**
     * 缓存展现报表
     * @param sr
     */
    public static synchronized String cacheShowReport(ShowReport sr) {

        if (logInitialized) {
            logInitialized = false;
            try {
                flag = ViewConfig.isNeedPerformanceLog();
                if (flag) {
                    GEZLoggerManager.addLogOutput("SR", "", "PERFORMANCE",
                            GEZLoggerManager.LOGLEVEL_INFO, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The check uses > rather than >=, so with a limit of 10 an eleventh entry is still
        // accepted and the next call is refused with null, even for a name already cached.
        if (cacheIds.size() > ViewConfig.getSRCacheNum()) {
            outputLog("SR缓存累计太多，禁止访问");
            return null;
        }

        // A repeated bean name overwrites the map entry and moves its ID and time to the end, so
        // the lists hold that name once.
        String cacheId = sr.getBeanName();
        addCache(cacheId, sr);

        return cacheId;
    }

    /**
     * 从缓存中清除一个数据
     * @param cacheId
     */
    public static synchronized boolean removeCache(String cacheId) {
        // Returns true only when a report was stored under the ID.
        return removeCacheEntry(cacheId);
    }


    public static int getSRCacheNum() {
        return cacheIds.size();
    }

    /**
     * 超出阀值时输出内存情况日志，不清除缓存
     * 
     * @return
     */
    public static boolean removeAllCache() {
        outputLog("超出阀值，停止展现报表。内存情况：" + getJVMMemoryInfo());
        return false;
    }

    /**
     * num is how many of the oldest entries to drop; a negative num drops every entry.
     */
    private static void removeCaches(int num) {
        int i = 0;
        int total = num;
        if (num < 0) {
            total = cacheIds.size();
        }
        // The log shows num as given, so a clear-all call logs -1.
        outputLog("需要删除的缓存数目:" + num + ",缓存总数:" + cacheIds.size() + "。内存情况："
                + getJVMMemoryInfo());
        new Exception("");
        if (total > 0) {
            String log = "SR缓存清理，清理结束，清理前sr缓存总数：" + cacheIds.size();
            while (i < total) {
                i++;
                // Always takes index 0 and relies on removeCacheEntry to delete it from the list,
                // so the next oldest moves up.
                String cacheId = cacheIds.get(0);
                removeCacheEntry(cacheId);
            }
            // Asks the JVM to collect the freed reports before the memory figures after the
            // cleanup are logged.
            System.gc();
            outputLog(log + ",清理后缓存数目：" + cacheIds.size() + "。内存情况：" + getJVMMemoryInfo());
        }
    }


    /**
     * 打印日志
     * @param log
     */
    public static void outputLog(String log) {
        try {
            if (flag) {
                GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_INFO, log);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 
     * @return JVM内存信息
     */
    public static String getJVMMemoryInfo() {
        // Integer division truncates to whole MB. Used memory is total minus free, and remaining
        // is max minus total plus free: max 2048, total 1024 and free 300 give used 724 and
        // remaining 1324.
        long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        long totalMemory = Runtime.getRuntime().totalMemory() / 1024 / 1024;
        long userMemory = Runtime.getRuntime().freeMemory() / 1024 / 1024;
        String jvmMemoryInfo = "虚拟机内存总量：" + maxMemory + "M，已分配内存：" + totalMemory + "M，已分配内存中的剩余空间："
                + userMemory + "M。已用内存：" + (totalMemory - userMemory) + "M，剩余内存："
                + (maxMemory - totalMemory + userMemory) + "M";
        return jvmMemoryInfo;
    }

    public static synchronized void removeByTime(int time) {
        if (time > 0) {
            int num = 0;
            long now = System.currentTimeMillis();
            // Times are in insertion order, oldest first, so the scan counts leading entries older
            // than time ms and stops at the first younger one; with time 60000 and ages 90000,
            // 70000 and 10000 it counts 2. An entry aged exactly time is neither counted nor stops
            // the scan.
            for (int i = 0; i < cacheTimes.size(); i++) {
                long t = cacheTimes.get(i);
                if (now - t > time) {
                    num++;
                } else if (now - t < time) {
                    break;
                }
            }
            removeCaches(num);
        } else {
            // A zero or negative time clears the whole cache.
            removeCaches(-1);
        }
    }

    /**
     * 缓存的展现报表
     * 
     * @param cacheId
     * @return
     */
    public static synchronized ShowReport getShowReport(String cacheId) {
        return (ShowReport) reportCache.get(cacheId);
    }

    private static boolean addCache(String cacheId, ShowReport sr) {
        reportCache.put(cacheId, sr);
        // Removing by the same index from both lists keeps IDs and times aligned before the fresh
        // pair is appended.
        int index = cacheIds.indexOf(cacheId);
        if (index >= 0) {
            cacheIds.remove(index);
            cacheTimes.remove(index);
        }
        cacheIds.add(cacheId);
        cacheTimes.add(System.currentTimeMillis());
        return false;
    }

    private static boolean removeCacheEntry(String cacheId) {
        ShowReport sr = (ShowReport) reportCache.get(cacheId);
        if (sr != null) {
            try {
                // Any failure reaching or reading the session is ignored, so the cache entry is
                // still removed below.
                HttpSession session = sr.getReport().getContext().getHttpSession();
                Enumeration e = session.getAttributeNames();
                for (; e.hasMoreElements();) {
                    String key = e.nextElement().toString();
                    // Every session attribute whose name starts with "bean_" is dropped, not only
                    // one tied to this report.
                    if (key.startsWith("bean_")) {
                        session.removeAttribute(key);
                    }
                }
            } catch (Exception e) {
            }
            reportCache.remove(cacheId);
            int index = cacheIds.indexOf(cacheId);
            if (index >= 0) {
                cacheIds.remove(index);
                cacheTimes.remove(index);
            }
        } else {
            // For an unknown ID, only the ID itself is logged and the lists stay unchanged.
            outputLog(cacheId);
        }
        return sr != null;
    }


    /**
     * 
     * @function 生成展现报表的json信息
     * @param sr 展现报表对象
     * @return json
     */
    private static JSONObject toJson(ShowReport sr) {
        JSONObject json = new JSONObject();
        return json;
    }

    /**
     * 1.入参中limit的单位是M 2.返回值：true，可用内存>limit false，可用内存<limit
     * 
     * @param memoryLimit
     * @return true OR false
     */
    public static boolean memoryTest(String memoryLimit) {
        try {
            if (memoryLimit == null || "".equals(memoryLimit))
                return true;
            // Same rule as memoryTest in the performance utility: null, empty or non-numeric
            // limits pass, and otherwise max - total + free in MB must exceed the limit.
            int limit = Integer.parseInt(memoryLimit);
            //虚机分配的最大内存
            double maxMemory = Runtime.getRuntime().maxMemory() * 1.00 / 1024 / 1024;
            //虚机当前分配的内存
            double totalMemory = Runtime.getRuntime().totalMemory() * 1.00 / 1024 / 1024;
            //虚机当前分配的内存尚可用余量
            double freeMemory = Runtime.getRuntime().freeMemory() * 1.00 / 1024 / 1024;
            //判断最大可用内存是否大于入参减数
            if ((maxMemory - totalMemory + freeMemory) > limit) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }
}
