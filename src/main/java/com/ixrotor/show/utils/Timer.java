/*
 * Measures elapsed milliseconds between start and stop calls. tripTime returns stop minus start: 0
 * if neither was called, and a negative value if start ran after stop.
 */
package com.ixrotor.show.utils;

public class Timer {

    private long startTime = 0;
    private long stopTime = 0;


    /**
     * <strong>Description:</strong> 开始计时器<br>
     */
    public void start() {
        this.startTime = System.currentTimeMillis();
    }

    /**
     * <strong>Description:</strong> 停止计时器<br>
     */
    public void stop() {
        this.stopTime = System.currentTimeMillis();
    }

    /**
     * <strong>Description:</strong> 计算时间差<br>
     */
    public long tripTime() {
        return stopTime - startTime;
    }
}
