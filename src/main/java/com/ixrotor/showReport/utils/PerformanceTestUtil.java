/*
 * Keeps one shared instance that times named test points and writes their durations, plus JVM
 * memory figures, to the PERFORMANCE log. testStart hands out an ID such as "sr1" and stores a
 * started Timer under it. testStop adds intermediate stamps, testLog reports the gap between two
 * stamps, and testEnd adds a final stamp and reports the total. Every timing method does nothing
 * when performance logging was off at construction, and in that case testStart returns an empty
 * string. memoryTest is static and works without the instance.
 */
package com.ixrotor.showReport.utils;

import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.view.ViewConfig;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Title: 性能测试工具
 * </p>
 * <p>
 * Description: 单例模式
 * </p>
 */
public class PerformanceTestUtil {

    // 唯一实例
    private static PerformanceTestUtil instance = null;
    /**
     * Passed as the first and third arguments when the log output is registered, and used as the
     * logger name for the messages.
     */
    private static String logName = "PERFORMANCE";

    /**
     * 获取唯一实例
     * 
     * @return
     */
    public static synchronized PerformanceTestUtil getInstance() {
        // The method is synchronized, so concurrent first calls cannot both see null and build two
        // instances.
        if (instance == null) {
            instance = new PerformanceTestUtil();
        }
        return instance;
    }

    // 测试点计时器列表
    private Map<String, Timer> timers = null;
    /**
     * Counter behind the IDs; it is incremented under a lock on the instance so each testStart
     * call gets a distinct value.
     */
    private int timerSeq = 0;

    /**
     * SimpleDateFormat is not thread-safe, so formatTime locks on this shared object around each
     * use.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    private boolean performanceLogEnabled = true;
    /**
     * Static guard so the log output is registered at most once; it is cleared before registering,
     * so a failing registration is not retried.
     */
    private static boolean logOutputAdded = true;

    /**
     * 构造方法
     */
    private PerformanceTestUtil() {
        try {
            // The flag is read only here, so later configuration changes do not affect this
            // instance; if reading it throws, the flag keeps its default of true.
            performanceLogEnabled = ViewConfig.isNeedPerformanceLog();
            if(performanceLogEnabled) {
                if(logOutputAdded) {
                    logOutputAdded = false;
                    // 添加一个性能测试日志输出
                    GEZLoggerManager.addLogOutput(logName, "", logName,
                            GEZLoggerManager.LOGLEVEL_INFO, true);
                }
                String log = "初始化PERFORMANCE对象";
                GEZLoggerManager.log(logName, GEZLoggerManager.LOGLEVEL_INFO, log);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Created outside the try so the map exists even when logging setup fails; wrapped so
        // concurrent puts and gets do not corrupt the HashMap.
        timers = Collections.synchronizedMap(new HashMap<String, Timer>());
    }

    /**
     * 开始测试
     * 
     * @param resID
     * @return
     */
    public String testStart(String resID) {
        if(performanceLogEnabled) {
            String pfID;
            // Only the increment and ID build are locked; the map has its own synchronization.
            synchronized (this) {
                timerSeq++;
                pfID = "sr" + timerSeq;
            }
            Timer t = new Timer();
            t.start();
            timers.put(pfID, t);
            // 打印开启测试点时间
            String log = "[" + pfID + "]初始化测试对象 startTime:" + formatTime(t.getStart())
                    + " resID:" + resID + " " + jvmMemoryInfo();
            try {
                GEZLoggerManager.log(logName, GEZLoggerManager.LOGLEVEL_INFO, log);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return pfID;
        }else{
            // When disabled, callers get an empty ID, and later calls with it find nothing because
            // every method checks the flag first.
            return "";
        }
    }

    /**
     * 停止测试
     * 
     * @param pfID
     */
    public void testStop(String pfID) {
        if(performanceLogEnabled) {
            // Unknown IDs are ignored; each stop appends a stamp, so repeated stops split the run
            // into segments whose end stamps have indexes 1, 2 and so on.
            Timer t = (Timer) timers.get(pfID);
            if (t != null) {
                t.stop();
            }
        }
    }
    
    /**
     * 获取当前计时器的索引值
     * @param pfID
     * @return
     */
    public int getTimerIndex(String pfID) {
        if(performanceLogEnabled) {
            Timer t = (Timer) timers.get(pfID);
            if (t != null) {
                return t.getIndex();
            }
            // Returns 0 both for an unknown ID and for a timer that holds only its start stamp.
            return 0;
        }else{
            return 0;
        }
    }

    /**
     * 打印由ID指定的测试点所经历的时间
     * 
     * @param pfID
     *            在start() 时获得的ID,可以标识该测试对象
     * @param log
     *            the log
     */
    public void testLog(String pfID, String log, int begin, int end) {
        if(performanceLogEnabled) {
            Timer t = (Timer) timers.get(pfID);
            if (t != null) {
                // begin and end are timestamp indexes as returned by getTimerIndex; for example,
                // stamps 1000, 1250 and 1400 with begin 0 and end 2 give 400 ms.
                log = "[" + pfID + "]" + log + " 用时:" + t.tripTime(begin, end) + "毫秒 "
                        + jvmMemoryInfo();
                try {
                    GEZLoggerManager.log("PERFORMANCE", GEZLoggerManager.LOGLEVEL_INFO, log);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 打印由ID指定的测试点所经历的时间
     * 
     * @param pfID
     *            在start() 时获得的ID,可以标识该测试对象
     * @param log
     *            the log
     */
    public void testLog(String pfID, String log) {
        if(performanceLogEnabled) {
            Timer t = (Timer) timers.get(pfID);
            if (t != null) {
                // Reports the latest segment: with stamps 1000, 1250 and 1400 the index is 2 and
                // the result is 1400 - 1250 = 150 ms. At least one testStop must follow testStart,
                // since with only the start stamp begin would be -1.
                testLog(pfID, log, t.getIndex() - 1, t.getIndex());
            }
        }
    }

    /**
     * 测试结束，停止测试对象
     * 
     * @param pfID
     *            the pf id
     * @param log
     *            the log
     */
    public void testEnd(String pfID, String log) {
        if(performanceLogEnabled) {
            Timer t = (Timer) timers.get(pfID);
            if (t == null) {
                return;
            }
            // The final stamp is appended here, so tripTime measures from the start stamp to this
            // one, covering any earlier stops.
            t.stop();
            log = "[" + pfID + "]测试结束 " + formatTime(t.getEnd()) + " 测试整体用时:" + t.tripTime()
                    + "毫秒 " + jvmMemoryInfo();
            try {
                GEZLoggerManager.log(logName, GEZLoggerManager.LOGLEVEL_INFO, log);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * JVM内存信息
     * 
     * @return
     */
    private static String jvmMemoryInfo() {
        //保留三位小数
        DecimalFormat myformat = new DecimalFormat("#.000");
        //虚机分配的最大内存
        double maxMemory = Runtime.getRuntime().maxMemory() * 1.00 / 1024 / 1024;
        //保留三位小数
        maxMemory = Double.parseDouble(myformat.format(maxMemory));
        //虚机当前分配的内存
        double totalMemory = Runtime.getRuntime().totalMemory() * 1.00 / 1024 / 1024;
        //保留三位小数
        totalMemory = Double.parseDouble(myformat.format(totalMemory));

        //虚机当前分配的内存尚可用余量
        double userMemory = Runtime.getRuntime().freeMemory() * 1.00 / 1024 / 1024;
        //保留三位小数
        userMemory = Double.parseDouble(myformat.format(userMemory));

        // Each figure is bytes divided twice by 1024 to get MB, then formatted with "#.000" and
        // parsed back to round it to three decimals; for example, 123.45678 becomes 123.457.
        String jvmMemoryInfo = "虚拟机内存总量：" + maxMemory + "M，已分配内存：" + totalMemory + "M，已分配内存中的剩余空间："
                + userMemory + "M";

        return jvmMemoryInfo;
    }

    private String formatTime(long time) {
        Date dt = new Date(time);
        synchronized (dateFormat) {
            return dateFormat.format(dt);
        }

    }

    /**
     * 1.入参中limit的单位是M 2.返回值：true，可用内存>limit false，可用内存<limit
     * 
     * @param memoryLimit
     * @return true OR false
     */
    public static boolean memoryTest(String memoryLimit) {
        try {
            // A null or empty limit means no check, and the test passes.
            if (memoryLimit == null || "".equals(memoryLimit))
                return true;
            // A non-numeric limit throws NumberFormatException, which the catch turns into true.
            int limit = Integer.parseInt(memoryLimit);
            //虚机分配的最大内存
            double maxMemory = Runtime.getRuntime().maxMemory() * 1.00 / 1024 / 1024;
            //虚机当前分配的内存
            double totalMemory = Runtime.getRuntime().totalMemory() * 1.00 / 1024 / 1024;
            //虚机当前分配的内存尚可用余量
            double freeMemory = Runtime.getRuntime().freeMemory() * 1.00 / 1024 / 1024;
            //判断最大可用内存是否大于入参减数
            if ((maxMemory - totalMemory + freeMemory) > limit) {
                // max - total + free is the memory still obtainable in MB: 1024 - 512 + 100 = 612
                // passes a limit of 500, and a result equal to the limit returns false.
                return true;
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

}
