/*
 * Maps a dataset type name, ignoring case, to a new engine instance. Both "proc" and "custom" give
 * CustomDataSetDataEngine. So does any unrecognised name and null, since every
 * equalsIgnoreCase(null) is false and the final else is reached.
 */
package com.ixrotor.show.data.engine;

public class DataEngineFactory {

    public static IDataEngine getDataEngineInstance(String dataSetType) {
        IDataEngine engine = null;
        if ("sql".equalsIgnoreCase(dataSetType)) { // Select语句
            engine = new SQLDataSetDataEngine();
        } else if ("complex_sql".equalsIgnoreCase(dataSetType)) { //Select语句
            engine = new CSQLDataSetDataEngine();
        } else if ("proc".equalsIgnoreCase(dataSetType)) { // 存储过程
            engine = new CustomDataSetDataEngine();
        } else if ("txt".equalsIgnoreCase(dataSetType)) {
            engine = new TextDataSetDataEngine();
        } else if ("xml".equalsIgnoreCase(dataSetType)) {
            engine = new XMLDataSetDataEngine();
        } else if ("builtIn".equalsIgnoreCase(dataSetType)) {
            engine = new BuildInDataSetDataEngine();
        } else if ("custom".equalsIgnoreCase(dataSetType)) {
            engine = new CustomDataSetDataEngine();
        } else if ("excel".equalsIgnoreCase(dataSetType)) {
            engine = new ExcelDataSetDataEngine();
        } else {
            // Fallback for unknown or null type names, so this method never returns null.
            engine = new CustomDataSetDataEngine();
        }
        return engine;
    }
}
