/*
 * Builds a report data set either directly, through the factory class its config names, or through
 * the data-set cache, where any cache miss or error falls back to direct creation. calcDataSet
 * picks the route. getCachedDataSet tries an existing cache entry and then a cache definition, and
 * createDirectDataSet does the direct build.
 */
package com.ixrotor.show.utils;

import com.fendavik.exception.FendavikException;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.ixrotor.cacheManager.domain.DataSetCacheDefine;
import com.ixrotor.cacheManager.domain.DataSetCacheInfo;
import com.ixrotor.cacheManager.utils.CacheDataSetUtils;

public class DataSetTools {
	
	/**
	 * 用于缓存数据集
	 * 
	 * @param dsc
	 *            数据集
	 * @param ctx
	 *            计算引擎
	 * @param useCache
	 *            是否需要缓存数据集（需要开启缓存数据集功能）
	 * @return
	 */
	public static DataSet calcDataSet(DataSetConfig dsc, Context ctx, Boolean useCache) {
		// useCache is unboxed here, so it must not be null.
		if (useCache) {
			return getCachedDataSet(ctx, dsc);
		}
		return createDirectDataSet(ctx, dsc);
	}

	/**
	 * 缓存数据集方式获取
	 * 
	 * @param ctx
	 * @param dsc
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private static DataSet getCachedDataSet(Context ctx, DataSetConfig dsc) {
		CacheDataSetUtils cdsu = new CacheDataSetUtils();
		/**
		 * 数据集HashCode
		 */
		String dsHashCode = cdsu.getDataSetHashCode(dsc, ctx);
		try {
			/**
			 * 判断是否存在缓存
			 */
			DataSetCacheInfo dataSetCacheInfo = cdsu.getDataSetCacheInfo("DataSetHashCode", dsHashCode);
			if (dataSetCacheInfo != null) {
				DataSet cacheDs = cdsu.getDataSetCache(dataSetCacheInfo, dsHashCode);
				if (cacheDs == null) {
					return createDirectDataSet(ctx, dsc);
				}
				cacheDs.setDataSetName(dsc.getName());
				return cacheDs;
			} else {
				/**
				 * 判断缓存日志中是否存在数据集的信息
				 */
				String dataSourceName = dsc.getDataSourceName();
				// An empty data source name counts as "demo", so a set "ds1" with no source looks
				// up the definition "demo.ds1".
				if (dataSourceName == null || "".equals(dataSourceName)) {
					dataSourceName = "demo";
				}
				DataSetCacheDefine dcd = cdsu.getDataSetDefine("cachedatasetname", dataSourceName + "." + dsc.getName());
				if (dcd != null) {
					// Creating the cache yields a new key, which replaces the earlier hash for the
					// lookups that follow.
					dsHashCode = cdsu.createDataSetCache(dcd, dsc, ctx).getKey();
					dataSetCacheInfo = cdsu.getDataSetCacheInfo("DataSetHashCode", dsHashCode);
					DataSet cacheDs = cdsu.getDataSetCache(dataSetCacheInfo, dsHashCode);
					if (cacheDs != null) {
						cacheDs.setDataSetName(dsc.getName());
						return cacheDs;
					} else {
						return createDirectDataSet(ctx, dsc);
					}
				} else {
					return createDirectDataSet(ctx, dsc);
				}
			}
		} catch (FendavikException e) {
			e.printStackTrace();
		}
		return createDirectDataSet(ctx, dsc);
	}

	/**
	 * 直接获取数据集
	 * 
	 * @param ctx
	 * @param dsc
	 * @return
	 */
	private static DataSet createDirectDataSet(Context ctx, DataSetConfig dsc) {
		String defaultDataSetFactory = dsc.getFactoryClass();
		try {
			// The factory needs an accessible no-argument constructor; reflection failures are
			// printed and the method returns null.
			IDataSetFactory dsf = (IDataSetFactory) Class.forName(defaultDataSetFactory).newInstance();
			return dsf.createDataSet(ctx, dsc, true);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
