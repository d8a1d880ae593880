package com.ixrotor.show.data.engine;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;

public class TextDataSetDataEngine extends AbstractDataSetDataEngine {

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
