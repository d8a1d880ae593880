/*
 * A mutable pair of int coordinates, x and y, with no checks.
 */
package com.ixrotor.show.domain;

public class Pointer {
	private int x;
	private int y;

	public Pointer(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

}
