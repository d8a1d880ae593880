package com.ixrotor.cacheManager.domain;

/**
 * A data set whose results may be cached: a row of the H2 table DataSetCacheDefines, named
 * "&lt;data source&gt;.&lt;data set&gt;", with the seconds a cached result stays valid (0: until
 * the cache is emptied).
 */
public class DataSetCacheDefine {

	private final String cacheDataSetName;

	private final int cacheTime;

	public DataSetCacheDefine(String cacheDataSetName, int cacheTime) {
		this.cacheDataSetName = cacheDataSetName;
		this.cacheTime = cacheTime;
	}

	public String getCacheDataSetName() {
		return cacheDataSetName;
	}

	public int getCacheTime() {
		return cacheTime;
	}
}
