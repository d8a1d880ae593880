/*
 * Produces a report-engine DataSet for a report config, either from a factory class named in the
 * config or from a SQL or procedure config built here. When that class is a BigDataSetFactory, the
 * config's params, macros, filters, conditions and select statistics are packed as JSON into the
 * context. The factory is then asked for a total count, group statistics or a page of rows,
 * depending on the query type. Every other case goes through loadDataSet, which caches in the
 * inherited dataSet field, and then through the inherited processing steps. createDataSet and
 * loadDataSet read the inherited context and dataSetConfig fields rather than calling
 * createContext or createDataSetConfig, so those fields must be set first.
 */
package com.ixrotor.show.data.engine;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.dataset.ProcDataSetFactory;
import com.runqian.report4.dataset.Row;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.ProcDataSetConfig;
import com.ixrotor.commqry.model.Filter;
import com.ixrotor.impl.dataset.BigDataSetFactory;
import com.ixrotor.show.data.structure.Param;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomDataSetDataEngine extends AbstractDataSetDataEngine {

    /**
     * Query types compared against config.getQueryType() in createDataSet: 1 takes the count path,
     * 2 the group path, and any other value, 3 included, takes the row path.
     */
    public static int QueryType_TotalCount = 1;
    public static int QueryType_GroupData = 2;
    public static int QueryType_LastLevelAllData = 3;

    /**
     * Registers the main data source under its configured name, adds the config params, then
     * copies each macro into the new context.
     */
    public Context createContext() {
        Context ctx = new Context();
        ctx.setConnectionFactory(config.getMainDataSourceName(), getDataSource());
        addParamsToContext(config.getParams(), ctx);
        if (config.getMacroMap() != null) {
            for (Map.Entry<String, String> entry : config.getMacroMap().entrySet()) {
                // An empty macro value is stored as null, so "" becomes null while "x" stays "x".
                ctx.setMacroValue(entry.getKey(), (!"".equals(entry.getValue())) ? (entry.getValue()) : null);
            }
        }
        return ctx;
    }

    /**
     * A null or empty custom class name selects a ProcDataSetConfig carrying the SQL. Any other
     * name selects a CustomDataSetConfig carrying only the argument names and values.
     */
    public DataSetConfig createDataSetConfig() {
        if (config.getCustomDataSetClass() == null || "".equals(config.getCustomDataSetClass())) {
            //这里是查询语句
            ProcDataSetConfig dsc = new ProcDataSetConfig();
            dsc.setName(config.getMainDatasetName());
            dsc.setDataSourceName(config.getMainDataSourceName());
            dsc.setSQL(config.getSql());
            // Begin and end rows are set, as strings, only when the database type is "2" or "9".
            // For other types no row range is passed.
            if ("2".equals(config.getDbType()) || "9".equals(config.getDbType())) {
                dsc.setBeginRow(config.getBegin() + "");
                dsc.setEndRow(config.getEnd() + "");
            }
            // The params list is iterated without a null check, so getParams must not return null
            // here.
            List<Param> params = config.getParams();
            for (Param param : params) {
                // 参数类型 100 和 101 不作为数据集参数
                if (param.getType() != 100
                        && param.getType() != 101) {
                    // An output name of the literal text "null" is passed on as "".
                    dsc.addParam(param.getName(), param.getType(), param.getMode(),
                            "null".equals(param.getOutputName()) ? "" : param.getOutputName());
                }
            }
            return dsc;
        } else {
            //这里是自定义数据集类
            CustomDataSetConfig dsc = new CustomDataSetConfig();
            dsc.setName(config.getMainDatasetName());
            dsc.setDataSourceName(config.getMainDataSourceName());
            dsc.setArgNames(config.getDataSetArgsName());
            dsc.setArgValues(config.getDataSetArgsValue());
            return dsc;
        }
    }

    /**
     * The named class is instantiated on every call, and any failure to load or create it is
     * thrown to the caller. Only a BigDataSetFactory instance takes the branch below. Other custom
     * classes, and configs without a class, go to getNormalDataSet, which instantiates the class
     * again if nothing is cached.
     */
    public DataSet createDataSet() throws Exception {
        IDataSetFactory idsf;
        if (config.getCustomDataSetClass() != null && !"".equals(config.getCustomDataSetClass())) {
            Object dsObject = Class.forName(config.getCustomDataSetClass()).newInstance();
            if (dsObject instanceof BigDataSetFactory) {
                // This must run before any factory call, because the factory receives the packed
                // parameters only through the "BigDataSetParams" context value.
                buildBigDataSetParams();
                // Starts from the cached data set. Exceptions below are passed on to the caller.
                DataSet ds = dataSet;
                if (config.getQueryType() == QueryType_TotalCount) {
                    BigDataSetFactory bdsf = (BigDataSetFactory) dsObject;
                    // The count result becomes a one-row, one-column set named "totalCount" with
                    // column "count". Its value is written at column 1 because DataSet columns are
                    // 1-based.
                    ds = new DataSet("totalCount");
                    ds.addCol("count");
                    Row r = ds.addRow();
                    r.setData(1, bdsf.getTotalCountExp(context, dataSetConfig));
                } else if (config.getQueryType() == QueryType_GroupData) {
                    BigDataSetFactory bdsf = (BigDataSetFactory) dsObject;
                    ds = bdsf.getGroupStatisticalData(context, dataSetConfig);
                } else {
                    // Only this row path uses the cached set. The count and group paths always
                    // replace ds with a fresh result.
                    context.setParamValue("begin", config.getBegin());
                    context.setParamValue("end", config.getEnd());
                    if (ds == null) {
                        // The class must also implement IDataSetFactory, or this cast throws
                        // ClassCastException.
                        idsf = (IDataSetFactory) dsObject;
                        ds = idsf.createDataSet(context, dataSetConfig, false);
                    }
                }
                // DataSet rows and columns are 1-based, hence i + 1 and j + 1. In a grouped or
                // selected column, null becomes "NULL" and "" becomes "EMPTY_STRING". A column
                // whose select stat type is "empty" keeps its null or "", and columns in neither
                // map are left untouched.
                for (int i = 0; i < ds.getRowCount(); i++) {
                    Object[] os = ds.getRowData(i + 1);
                    for (int j = 0; j < os.length; j++) {
                        String colName = ds.getColName(j + 1);
                        if ((os[j] == null || "".equals(os[j])) && !"empty".equals(config.getSelects().get(colName))) {
                            if (config.getGroups().contains(colName)) {
                                if (os[j] == null) {
                                    os[j] = "NULL";
                                } else {
                                    os[j] = "EMPTY_STRING";
                                }
                            } else if (config.getSelects().containsKey(colName)) {
                                if (os[j] == null) {
                                    os[j] = "NULL";
                                } else {
                                    os[j] = "EMPTY_STRING";
                                }
                            }
                        }
                    }
                }
                return ds;
            }
        }
        return getNormalDataSet();
    }

    /**
     * Builds {"Filter":[...], "FieldsStatType":[...]} and stores it as a string. Each Filter entry
     * carries paramName and paramType: "1" for context params, "2" for macros, "3" for filters
     * (with paramTitle and the editor argument), "4" for conditions.
     */
    private void buildBigDataSetParams() throws JSONException {
        JSONObject bdsParams = new JSONObject();
        JSONArray jsonList = new JSONArray();
        JSONObject param;
        //paramName,paramTitle(filterTitle),paramType,paramValue
        //param type: 1.param  2.macro  3. filter 4. condition
        Set keys = context.getParamMap(true).keySet();
        for (Object key : keys) {
            param = new JSONObject();
            param.put("paramName", key.toString());
            param.put("paramType", "1");
            param.put("paramValue", (Object) context.getParamValue(key.toString()));
            jsonList.put(param);
        }
        keys = context.getMacroMap(true).keySet();
        for (Object key : keys) {
            param = new JSONObject();
            param.put("paramName", key.toString());
            param.put("paramType", "2");
            param.put("paramValue", context.getMacroValue(key.toString()));
            jsonList.put(param);
        }
        // Unlike the conditions below, the filter list is not null-checked, so getFilterList must
        // return a list.
        List<Filter> list = config.getFilterList();
        for (int i = 0; i < list.size(); i++) {
            Filter f = list.get(i);
            param = new JSONObject();
            param.put("paramName", f.getName());
            param.put("paramTitle", f.getTitle());
            param.put("paramType", "3");
            param.put("paramValue", f.getEditorArg());
            jsonList.put(param);
        }
        List<String> cond = config.getConditions();
        if (cond != null) {
            for (int i = 0; i < cond.size(); i++) {
                String condition = cond.get(i);
                if (condition == null || "".equals(condition)) {
                    continue;
                }
                // Only the text between the first and second "=" is used as the value. A quoted
                // value loses its first and last characters, so "area='north'" gives name "area"
                // and value "north"; an unquoted one, as in "qty=5", is kept whole.
                String[] condArr = condition.split("=");
                if (condArr.length > 1) {
                    param = new JSONObject();
                    param.put("paramName", condArr[0]);
                    param.put("paramType", "4");
                    param.put("paramValue", condArr[1].length() > 1 && condArr[1].startsWith("'")
                            ? condArr[1].substring(1, condArr[1].length() - 1) : condArr[1]);
                    jsonList.put(param);
                } else if (condition.contains(" is null")) {
                    param = new JSONObject();
                    // With no "=" present, condArr[0] is the whole condition, so this index is
                    // valid for it.
                    param.put("paramName", condArr[0].substring(0, condition.indexOf(" is null")));
                    param.put("paramType", "4");
                    jsonList.put(param);
                }
            }
        }
        bdsParams.put("Filter", jsonList);
        // The filter array is already stored, so the variable is reused for the per-field stat
        // types.
        jsonList = new JSONArray();

        // Each selected field becomes {"Field": name, "StatType": its select value}.
        Map<String, String> selects = config.getSelects();
        Set<String> fields = selects.keySet();
        for (String field : fields) {
            param = new JSONObject();
            param.put("Field", field);
            param.put("StatType", selects.get(field));
            jsonList.put(param);
        }
        bdsParams.put("FieldsStatType", jsonList);
        context.setParamValue("BigDataSetParams", bdsParams.toString());

    }

    /**
     * Loads or reuses the cached set, then passes it through calcColExp, filter, aggregate,
     * intercept, extract and sort in that order. It then applies the same NULL / EMPTY_STRING
     * marking rules as the BigDataSetFactory path.
     */
    public DataSet getNormalDataSet() throws Exception {
        DataSet ds = loadDataSet();
        ds = calcColExp(ds);
        ds = filter(ds);
        ds = aggregate(ds);
        ds = intercept(ds);
        ds = extract(ds);
        ds = sort(ds);
        for (int i = 0; i < ds.getRowCount(); i++) {
            Object[] os = ds.getRowData(i + 1);
            for (int j = 0; j < os.length; j++) {
                String colName = ds.getColName(j + 1);
                if ((os[j] == null || "".equals(os[j])) && !"empty".equals(config.getSelects().get(colName))) {
                    if (config.getGroups().contains(colName)) {
                        if (os[j] == null) {
                            os[j] = "NULL";
                        } else {
                            os[j] = "EMPTY_STRING";
                        }
                    } else if (config.getSelects().containsKey(colName)) {
                        if (os[j] == null) {
                            os[j] = "NULL";
                        } else {
                            os[j] = "EMPTY_STRING";
                        }
                    }
                }
            }
        }
        return ds;
    }

    /**
     * Builds the set only once and caches it in the inherited dataSet field. A named class is used
     * as an IDataSetFactory, called with false. Without one, a ProcDataSetFactory is called with
     * true. Only the three reflection exceptions are caught; they print a stack trace and leave
     * dataSet null, and that null is returned.
     */
    private DataSet loadDataSet() {
        if (dataSet == null) {
            try {
                IDataSetFactory idsf = null;
                if (config.getCustomDataSetClass() != null && !"".equals(config.getCustomDataSetClass())) {
                    idsf = (IDataSetFactory) Class.forName(config.getCustomDataSetClass()).newInstance();
                    dataSet = idsf.createDataSet(context, dataSetConfig, false);
                } else {
                    ProcDataSetFactory dsf = new ProcDataSetFactory();
                    dataSet = dsf.createDataSet(context, dataSetConfig, true);
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return dataSet;
    }

}
