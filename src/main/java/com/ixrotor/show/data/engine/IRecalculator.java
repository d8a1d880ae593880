/*
 * Contract for recomputing already fetched data under a report config.
 */
package com.ixrotor.show.data.engine;

import com.ixrotor.show.domain.ReportConfig;

public interface IRecalculator {

    abstract public Object[][] recalc(Object[][] sourceData, ReportConfig config);

}
