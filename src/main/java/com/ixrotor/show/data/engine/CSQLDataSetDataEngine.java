package com.ixrotor.show.data.engine;

/**
 * 集算表达式
 *
 */
public class CSQLDataSetDataEngine extends SQLDataSetDataEngine {

}
