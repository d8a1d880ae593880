/*
 * A mutable pair of a grouping level and an index within that level, as IndexRecodeManager
 * returns; toString gives "level,index", such as "1,3".
 */
package com.ixrotor.show.domain;

public class Position {

	public Position(int level, int index) {
		this.level = level;
		this.index = index;
	}

	private int level = 0;

	private int index = 0;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public String toString() {
		return level + "," + index;
	}

}
