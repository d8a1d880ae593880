/*
 * Records millisecond timestamps in a list so the elapsed time between any two recorded points can
 * be read back. start replaces the list with one holding the first stamp, and each stop appends
 * another. The index and trip-time methods address stamps by position, so start must run before
 * any other method.
 */
package com.ixrotor.showReport.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 测量时间
 * 
 */
public class Timer {
    private List<Long> timestamps = null;

    // 启动计时器
    public void start() {
        // 初始化存储时间
        timestamps = new ArrayList<Long>();
        long l = System.currentTimeMillis();
        // 记录开始时间
        timestamps.add(l);
    }

    // 停止计时器
    public void stop() {
        // 获取系统当前时间
        long l = System.currentTimeMillis();
        // 保存系统时间
        timestamps.add(l);
    }

    // 获得时间跨度
    public long tripTime() {
        // Spans from the start stamp to the latest one, so each stop extends the result.
        return tripTime(0, timestamps.size() - 1);
    }

    /**
     * 获取当前计时器的索引值
     * @return
     */
    public int getIndex() {
        return timestamps.size() - 1;
    }
    

    // 获得某个时间段对应的时间
    public long tripTime(int begin, int end) {
        // Indexes outside the list throw from List.get.
        return timestamps.get(end).longValue() - timestamps.get(begin).longValue();
    }

    // 获得开始时间
    public long getStart() {
        return getSaveTime(0);
    }

    // 获得结束时间
    public long getEnd() {
        return getSaveTime(timestamps.size() - 1);
    }

    // 获得某个索引处保存的时间
    public long getSaveTime(int index) {
        return ((Long) timestamps.get(index)).longValue();
    }
}
