package com.fendavik.tools.util;

/**
 * Timing of a debug run: a start, named marks, and a summary at the end.
 */
public class GezPerformance {

	private final long start;

	private long last;

	private int count = 0;

	private final StringBuilder records = new StringBuilder();

	private GezPerformance() {
		start = System.currentTimeMillis();
		last = start;
	}

	/** Starts the timing now. */
	public static GezPerformance performanceStart() {
		return new GezPerformance();
	}

	/** Records an unnamed mark. */
	public void performanceRecord() {
		performanceRecord("");
	}

	/** Records a mark: time since the previous mark and since the start. */
	public synchronized void performanceRecord(String title) {
		long now = System.currentTimeMillis();
		count++;
		records.append('#').append(count).append(' ').append(title == null ? "" : title)
				.append(": +").append(now - last).append(" ms, total ").append(now - start).append(" ms\r\n");
		last = now;
	}

	/** The marks recorded so far and the total time. */
	public synchronized String performanceEnd() {
		long now = System.currentTimeMillis();
		return records.toString() + "end: total " + (now - start) + " ms";
	}
}
