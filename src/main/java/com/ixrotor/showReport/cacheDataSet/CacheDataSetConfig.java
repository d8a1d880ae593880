package com.ixrotor.showReport.cacheDataSet;

import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;

/**
 * A data set of a report computed through the data set cache: a custom data set (its factory is
 * CacheDataSetFactory) that holds the report's own data set config, computed from the cache or,
 * when the cache is not wanted, directly.
 */
public class CacheDataSetConfig extends CustomDataSetConfig {

	private final DataSetConfig dsc;

	private boolean useDataSetCache = true;

	/**
	 * Wraps dsc, taking its name and data source; ctx is the report's context.
	 */
	public CacheDataSetConfig(Context ctx, DataSetConfig dsc) {
		this.dsc = dsc;
		setName(dsc.getName());
		setDataSourceName(dsc.getDataSourceName());
	}

	/**
	 * The report's own data set config.
	 */
	public DataSetConfig getDsc() {
		return dsc;
	}

	public boolean isUseDataSetCache() {
		return useDataSetCache;
	}

	public void setUseDataSetCache(boolean useDataSetCache) {
		this.useDataSetCache = useDataSetCache;
	}
}
