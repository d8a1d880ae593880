package com.ixrotor.show.data.engine;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;

/**
 * 标准内置数据集
 *
 */
public class BuildInDataSetDataEngine  extends AbstractDataSetDataEngine {

	/**
	 * Every factory here returns null, while fetch relies on the config and data set they produce.
	 */
	@Override
	public Context createContext() {
		return null;
	}

	@Override
	public DataSetConfig createDataSetConfig() {
		return null;
	}

	@Override
	public DataSet createDataSet() {
		return null;
	}

}
