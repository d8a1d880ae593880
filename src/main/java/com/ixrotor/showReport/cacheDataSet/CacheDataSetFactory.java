/*
 * A data set factory that unwraps a CacheDataSetConfig to its inner DataSetConfig and computes the
 * data set through DataSetTools, passing on the config's cache flag.
 */
package com.ixrotor.showReport.cacheDataSet;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.ixrotor.show.utils.DataSetTools;

public class CacheDataSetFactory implements IDataSetFactory {
	
	/**
     * 根据缓存数据集配置获取数据集对象
     * @param ctx 执行环境
     * @param dsc 数据集配置
     * @return 数据集
     */
	@Override
	public DataSet createDataSet(Context ctx, DataSetConfig dsc,  boolean cs) {
		// The cast is outside the try block, so any other config type throws ClassCastException.
		CacheDataSetConfig cdsc = (CacheDataSetConfig)dsc;
		DataSetConfig defaultDsConfig = cdsc.getDsc();
		try {
			return DataSetTools.calcDataSet(defaultDsConfig, ctx,cdsc.isUseDataSetCache());
		} catch (Exception e) {
			e.printStackTrace();
			// The retry runs with caching off, and an exception from it is not caught.
			return DataSetTools.calcDataSet(defaultDsConfig, ctx, false);
		}
	}
}
