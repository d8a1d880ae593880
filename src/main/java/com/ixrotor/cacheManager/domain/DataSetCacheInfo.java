package com.ixrotor.cacheManager.domain;

/**
 * A cached data set result: a row of the H2 table DataSetCaches, found by its key, the hash code
 * of the data set and the params and macros it was computed with.
 */
public class DataSetCacheInfo {

	private final String key;

	public DataSetCacheInfo(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
