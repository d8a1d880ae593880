/* Stand-in for the reporting engine's byte-keyed property map. */
package com.runqian.report4.usermodel;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keys keep the order they were first set in.
 */
public class ByteMap implements IByteMap, Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<Byte, Object> map = new LinkedHashMap<Byte, Object>();

	public ByteMap() {
	}

	public void add(byte key, Object value) {
		map.put(Byte.valueOf(key), value);
	}

	/**
	 * Same as add.
	 */
	public void put(byte key, Object value) {
		add(key, value);
	}

	public Object get(byte key) {
		return map.get(Byte.valueOf(key));
	}

	public boolean containsKey(byte key) {
		return map.containsKey(Byte.valueOf(key));
	}

	public Object remove(byte key) {
		return map.remove(Byte.valueOf(key));
	}

	/**
	 * The keys, in order; read by the report writer and when a cell is copied.
	 */
	public byte[] getKeys() {
		byte[] keys = new byte[map.size()];
		int i = 0;
		for (Byte key : map.keySet()) {
			keys[i++] = key.byteValue();
		}
		return keys;
	}
}
