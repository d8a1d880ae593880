/*
 * Holds everything needed to run one paged query against a named data source: the dataset,
 * grouping fields, selected fields with display names, filter conditions, sort orders, parameters,
 * database type, an open connection, the page window and the SQL text. It has no checks of its
 * own. The one derived value is end, which setLength computes from the current begin, so setBegin
 * has to be called before setLength, and a later setEnd overrides the computed value.
 */
package com.ixrotor.show.data.structure;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataStructure {
    /**
     * The type codes are int constants while the stored dbType is a byte, so callers cast them
     * when passing one to setDBType.
     */
    public static final int DB_TYPE_HSQL = 1;
    public static final int DB_TYPE_ORACLE = 2;
    public static final int DB_TYPE_MYSQL = 3;
    public static final int DB_TYPE_MSSQL = 4;

    private String dataSourceName = "demo";

    private String datasetName = "dataset";

    private String dataset = null;
    private ArrayList<String> group = null;
    /**
     * A LinkedHashMap keeps the selected fields in the order they were put, and iteration returns
     * them in that order.
     */
    private LinkedHashMap<String, String> select = null;
    private Map<String, String> fieldDisplayName = null;
    private ArrayList<String> condition = null;
    /**
     * Also a LinkedHashMap, so sort orders iterate in insertion order.
     */
    private LinkedHashMap<String, String> orders = null;
    private ArrayList<Param> params = null;
    private byte dbType = 0;
    private Connection con = null;
    private int begin = 0;
    private int length = 0;
    /**
     * Recomputed only by setLength; setBegin leaves it unchanged.
     */
    private int end = 0;
    private String sql = null;

    public ArrayList<String> getGroup() {
        return group;
    }

    public void setGroup(ArrayList<String> group) {
        this.group = group;
    }

    public LinkedHashMap<String, String> getSelect() {
        return select;
    }

    public void setSelect(LinkedHashMap<String, String> select) {
        this.select = select;
    }

    public ArrayList<String> getCondition() {
        return condition;
    }

    public void setCondition(ArrayList<String> condition) {
        this.condition = condition;
    }

    public LinkedHashMap<String, String> getOrders() {
        return orders;
    }

    public void setOrders(LinkedHashMap<String, String> orders) {
        this.orders = orders;
    }

    public String getDataset() {
        return dataset;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    public String getDatasetName() {
        return datasetName;
    }

    public void setDatasetName(String datasetName) {
        this.datasetName = datasetName;
    }

    public ArrayList<Param> getParams() {
        return params;
    }

    public void setParams(ArrayList<Param> params) {
        this.params = params;
    }

    public Connection getCon() {
        return con;
    }

    public void setCon(Connection con) {
        this.con = con;
    }

    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
        // Uses the begin set before this call. Lengths 0 and 1 give end = begin + length, so begin
        // 10 gives end 10 or 11. Any other length gives the inclusive last row: begin 10 and
        // length 20 give end 29, and length 2 also gives 11.
        if (length == 0) {
            this.end = begin + length; // 获取全部数据
        } else if (length == 1) {
            this.end = begin + length;// 获取整表的合计行或者单个分组的小计行
        } else {
            this.end = begin + this.length - 1;
        }
    }

    public byte getDBType() {
        return dbType;
    }

    public void setDBType(byte p_dbType) {
        dbType = p_dbType;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public String getDataSourceName() {
        return this.dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public Map<String, String> getFieldDisplayName() {
        return fieldDisplayName;
    }

    public void setFieldDisplayName(Map<String, String> fieldDisplayName) {
        this.fieldDisplayName = fieldDisplayName;
    }

}
