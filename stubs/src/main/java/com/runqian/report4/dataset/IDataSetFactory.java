/* Stand-in for the reporting engine's data set factory: makes the data set of a config with a context. */
package com.runqian.report4.dataset;

import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;

public interface IDataSetFactory {

	/**
	 * @param retrieve false: the columns and at most one row are enough
	 */
	DataSet createDataSet(Context ctx, DataSetConfig dsc, boolean retrieve);
}
