/* Stand-in for the reporting engine's byte-keyed property map of a cell (custom properties, expressions). */
package com.runqian.report4.usermodel;

public interface IByteMap {

	/**
	 * Sets the value of key, replacing any value it had.
	 */
	void add(byte key, Object value);

	Object get(byte key);

	boolean containsKey(byte key);

	/**
	 * Removes key; answers the value it had, or null.
	 */
	Object remove(byte key);
}
