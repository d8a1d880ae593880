/*
 * Engine whose context, data-set config and data-set methods each return null. DataEngineFactory
 * maps "proc" to CustomDataSetDataEngine, not to this class.
 */
package com.ixrotor.show.data.engine;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;

public class ProcDataSetDataEngine extends AbstractDataSetDataEngine {

    public Context createContext() {
        return null;
    }

    public DataSetConfig createDataSetConfig() {
        return null;
    }

    public DataSet createDataSet() {
        return null;
    }

}
