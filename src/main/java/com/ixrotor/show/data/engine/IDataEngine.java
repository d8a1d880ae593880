/*
 * Contract for turning a report config into a two-dimensional value array.
 */
package com.ixrotor.show.data.engine;

import com.ixrotor.show.domain.ReportConfig;

public interface IDataEngine {

    Object[][] fetch(ReportConfig config) throws Exception;

}
