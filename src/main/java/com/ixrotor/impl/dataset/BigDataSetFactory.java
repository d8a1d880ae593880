/*
 * Declares the two operations a big-data set provider supplies for a report context and data set
 * configuration: grouped statistics and a total-count expression.
 */
package com.ixrotor.impl.dataset;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;

public abstract class BigDataSetFactory {
	public abstract DataSet getGroupStatisticalData(Context context, DataSetConfig dsc);
	
	public abstract String getTotalCountExp(Context context, DataSetConfig dsc);
	
}
