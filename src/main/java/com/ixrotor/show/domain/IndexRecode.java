/*
 * Describes one run of consecutive rows at a single grouping level: the level, the first index
 * within that level, the row count, the index of the parent row one level up, and whether the run
 * is shown. The constructor leaves display at its default of 1, so a new record is shown until
 * setDisplay(0) is called.
 */
package com.ixrotor.show.domain;

public class IndexRecode {

	// display 1代表显示，0代表折叠
	public IndexRecode(int level, int start, int size, int parentIndex) {
		super();
		this.level = level;
		this.start = start;
		this.size = size;
		this.parentIndex = parentIndex;
	}

	@Override
	public String toString() {
		return level + "," + start + "," + size + "," + parentIndex + ","
				+ display;
	}

	private int level = 0;

	private int start = 0;

	private int size = 0;

	private int parentIndex = 0;

	private int display = 1;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getParentIndex() {
		return parentIndex;
	}

	public void setParentIndex(int parentIndex) {
		this.parentIndex = parentIndex;
	}

	public int getDisplay() {
		return display;
	}

	public void setDisplay(int display) {
		this.display = display;
	}
}
