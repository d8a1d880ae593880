package com.ixrotor.show.sort;

import com.ixrotor.csv.CSVUtils;
import com.ixrotor.show.sort.utils.PinYinUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本类用于对数据进行排序. 
 */
public class Sort {

    /** 排序前二维表. */
    private String[][] table = null;

    /** 原始数据（CSV格式）. */
    private String[] rows = null;
    
    /** 原始数据（二维表格式）. */
    private String[][] tableRows = null;

    /** Names of the columns to sort by. */
    private String[] sortColumns = null;

    /** {"string","number","string"}. */
    private String[] dataTypes = null;

    /** {"asc","desc","asc"}. */
    private String[] orderTypes = null;

    /** Row groups. */
    private Map<String, List<Integer>> groups = null;

    /**
     * Constructor.
     */
    public Sort() {
    }

    /**
     * Constructor.
     * 
     * @param rows Source data
     */
    public Sort(String[] rows) {
        this.rows = rows;
    }

    /**
     * Execute.
     * 
     * @param rows Source data
     * @param orderNames Order name list
     * @param dataTypes Data type list
     * @param orderTypes Order column list field
     * @return Sorted csv data
     */
    public  String[] execute(String[] rows, String orderNames, String dataTypes, String orderTypes) {
        this.rows = rows;
        
        return execute(orderNames, dataTypes, orderTypes);
    }
    
    /**
     * Execute.
     * 
     * @param tableRows Source data
     * @param orderNames Order name list
     * @param dataTypes Data type list
     * @param orderTypes Order column list field
     * @return Sorted table data
     */
    public  String[][] execute2(String[][] tableRows, String orderNames, String dataTypes, String orderTypes) {
        this.tableRows = tableRows;
        
        return execute2(orderNames, dataTypes, orderTypes);
    }

    /**
     * Execute.
     * 
     * @param orderNames Order name list
     * @param dataTypes Data type list
     * @param orderTypes Order column list field
     * @return Sorted csv data
     */
    public String[] execute(String orderNames, String dataTypes, String orderTypes) {
        // Row 0 of the input is the header. Sort columns are matched against it by exact name, and
        // only rows 1 onward are reordered.
        initFromRows(rows, orderNames, dataTypes, orderTypes);

        List<List<Integer>> list = computeOrder();

        return toCsvRows(list);
    }
    
    /**
     * Execute(alt)
     * 
     * @param orderNames Order name list
     * @param dataTypes Data type list
     * @param orderTypes Order column list field
     * @return Sorted table data
     */
    public String[][] execute2(String orderNames, String dataTypes, String orderTypes) {
        initFromTable(tableRows, orderNames, dataTypes, orderTypes);

        List<List<Integer>> list = computeOrderAlt();

        return toTableRows(list);
    }

    /**
     * Can care more column's order by sort two times. must split rows to
     * groups every time;
     */
    private List<List<Integer>> computeOrder() {

        // Initiate index data
        List<List<Integer>> list = new ArrayList<List<Integer>>();
        // Start with one bucket holding every data row index in input order. Header row 0 is left
        // out here and written first on output.
        List<Integer> temp = new ArrayList<Integer>();

        int i, t, j;
        for (i = 1; i < table.length; i++) {
            temp.add(i);
        }
        list.add(temp);

        // Sort every column. because the data is sorted last time, only sort
        // column within list which are groups of equals. so list mean the
        // groups
        for (i = dataTypes.length - 1; i >= 0; i--) {
            // 1 get the column(list) which is need to be sort.
            t = 0;
            // Keys are applied from last to first. Each pass is a stable bucket sort, so after the
            // last pass (key 0) ties fall back to key 1's order, then key 2's. For keys
            // "region,city", pass one orders rows by city, and pass two buckets them by region
            // while keeping that city order. The loop runs over dataTypes.length, so sortColumns
            // and orderTypes need at least that many entries.
            while (!table[0][t].equals(sortColumns[i])) {
                t++;
                if (t == table[0].length) {
                    // Throws when a sort column name is not in the header.
                    throw new IllegalArgumentException("Sort column not found: " + sortColumns[i]);
                }
            }

            // Collects distinct raw cell values, so a rank is computed once per value rather than
            // once per row.
            List<String> cols = new ArrayList<String>();
            for (j = 1; j < table.length; j++) {
                if (!cols.contains(table[j][t])) {
                    cols.add(table[j][t]);
                }
            }

            // 2 sort data and generate mapping.

            Map<String, Integer> map = new HashMap<String, Integer>();
            // Only the exact, case-sensitive type "number" sorts numerically. Any other type name
            // sorts by string key.
            if (dataTypes[i].equals("number")) {
                mapNumericValues(map, cols, orderTypes[i]);
            } else {
                mapStringValues(map, cols, orderTypes[i]);
            }
            // 3 regroup the row indexes by the rank of their value
            list = groupRows(map, list, t, dataTypes[i]);
        }

        return list;
    }
    
    /**
     * Can care more column's order by sort two times. must split rows to
     * groups every time(alt)
     */
    private List<List<Integer>> computeOrderAlt() {

        // Initiate index data
        List<List<Integer>> list = new ArrayList<List<Integer>>();
        List<Integer> temp = new ArrayList<Integer>();

        int i, t, j;
        for (i = 1; i < table.length; i++) {
            temp.add(i);
        }
        list.add(temp);
        
        // Sort every column. because the data is sorted last time, only sort
        // column within list which are groups of equals. so list mean the
        // groups
        for (i = dataTypes.length - 1; i >= 0; i--) {
            // 1 get the column(list) which is need to be sort.
            t = 0;
            // Same procedure as computeOrder.
            while (!table[0][t].equals(sortColumns[i])) {
                t++;
                if (t == table[0].length) {
                    throw new IllegalArgumentException("Sort column not found: " + sortColumns[i]);
                }
            }

            List<String> cols = new ArrayList<String>();
            for (j = 1; j < table.length; j++) {
                if (!cols.contains(table[j][t])) {
                    cols.add(table[j][t]);
                }
            }

            // 2 sort data and generate mapping.

            Map<String, Integer> map = new HashMap<String, Integer>();
            if (dataTypes[i].equals("number")) {
                mapNumericValues(map, cols, orderTypes[i]);
            } else {
                mapStringValues(map, cols, orderTypes[i]);
            }
            // 3 regroup the row indexes by the rank of their value
            list = groupRows(map, list, t, dataTypes[i]);
        }
        
        return list;
    }

    /**
     * 
     * Sorts a string key.
     * 
     * @param map map value
     * @param cols Columns to process
     * @param type Sort order, ascending or descending
     */
    private void mapStringValues(Map<String, Integer> map, List<String> cols, String type) {
        String[] colValues = new String[cols.size()];
        for (int j = 0; j < colValues.length; j++) {
            // A string key is pinyin, then "_", then the raw value, so strings compare by pinyin
            // first and the raw text breaks ties.
            colValues[j] = sortKey(cols.get(j), "string").toString();
        }

        Arrays.sort(colValues);
        assignRanks(map, type, colValues);
    }

    /**
     * Sorts a numeric key.
     * 
     * @param map map value
     * @param cols Columns to process
     * @param type sort order, ascending or descending
     */
    private void mapNumericValues(Map<String, Integer> map, List<String> cols, String type) {
        int j;
        List<Double> temp = new ArrayList<Double>();
        for (j = 0; j < cols.size(); j++) {
            // "1" and "1.0" both parse to 1.0 and share one rank. Double.equals treats NaN as
            // equal to NaN, so all unparseable cells collapse into one entry, and each rank stays
            // below map.size().
            Double d = (Double) sortKey(cols.get(j), "number");
            if (!temp.contains(d)) {
                temp.add(d);
            }
        }
        Object[] colValues = new Double[temp.size()];
        for (j = 0; j < colValues.length; j++) {
            colValues[j] = temp.get(j);
        }

        // Double.compareTo puts NaN after every number. For example, "10", "", "2.5" and "x"
        // become 10.0, 0.0, 2.5 and NaN, and sort as 0.0, 2.5, 10.0, NaN.
        Arrays.sort(colValues);
        assignRanks(map, type, colValues);
    }

    /**
     * 
     * Assigns a rank to each sorted value.
     * 
     * @param map map which hold the mapping of value and rank
     * @param type sort order: ascending or descending
     * @param colValues Sorted column values
     */
    private void assignRanks(Map<String, Integer> map, String type, Object[] colValues) {
        // Only "asc", in any case, sorts ascending; every other value reverses the ranks. With
        // four sorted values, ascending gives ranks 0,1,2,3 and descending gives 3,2,1,0. Keys are
        // stored via toString, so they must equal what groupRows builds with
        // sortKey(...).toString().
        if (type.toLowerCase().equals("asc")) {
            for (int j = 0; j < colValues.length; j++) {
                map.put(colValues[j].toString(), j);
            }
        } else {
            for (int j = 0; j < colValues.length; j++) {
                map.put(colValues[j].toString(), colValues.length - j - 1);
            }
        }
    }

    /**
     * Parse a string to a Double.
     * 
     * @param str number String
     * @return return a double number
     */
    private Double parseNumber(String str) {
        Double result = null;

        // Null or empty cells count as 0.0, so they sort among zeros rather than at one end.
        if (str == null || "".equals(str)) {
            result = 0.0D;
        } else {
            try {
                result = Double.parseDouble(str);
            } catch (NumberFormatException e) {

                // Unparseable text becomes NaN, which sorts after all numbers when ascending.
                result = Double.NaN;
            }
        }

        return result;
    }

    /**
     * 
     * Group rows by the rank of their value in a column.
     * 
     * @param map Value to rank mapping
     * @param list Current row index groups
     * @param col Column index
     * @param dateType Data type
     * @return List of grouped row indexes
     */
    private List<List<Integer>> groupRows(Map<String, Integer> map, List<List<Integer>> list,
            int col, String dateType) {
        List<List<Integer>> result = new ArrayList<List<Integer>>();
        List<Integer> temp = null;
        // One bucket per distinct rank. Every rank in the map comes from some row of this column,
        // so no bucket stays empty.
        for (int i = 0; i < map.size(); i++) {
            temp = new ArrayList<Integer>();
            result.add(temp);
        }
        for (int i = 0; i < list.size(); i++) {
            for (int j = 0; j < list.get(i).size(); j++) {
                int index = list.get(i).get(j);
                String tmp = sortKey(table[index][col], dateType).toString();
                
                // The lookup key must be built exactly as the map keys were. Otherwise get returns
                // null and unboxing throws.
                int t = map.get(tmp);
                temp = result.get(t);
                temp.add(index);
            }
        }

        return result;
    }

    /**
     * 
     * For number type ,convert to number. For other types, prefix the value with its pinyin.
     * 
     * @param data Column data
     * @param dataType Data type
     * @return Sort key
     */
    private Object sortKey(String data, String dataType) {
        Object result;
        if ("number".equals(dataType)) {
            result = parseNumber(data);
        } else {
            result = PinYinUtils.getPinYin(data) + "_" + data;
        }
        return result;
    }

    /**
     * Initialize parameter.
     * 
     * @param rows Source data
     * @param orderNames Order name list
     * @param dataTypes Data type list
     * @param orderTypes Order column list field
     */
    private void initFromRows(String[] rows, String orderNames, String dataTypes, String orderTypes) {

        sortColumns = CSVUtils.splitCSV(orderNames, false);
        
        if (dataTypes == null || "".equals(dataTypes)) {
            this.dataTypes = new String[sortColumns.length];
            
            for (int i = 0; i < sortColumns.length; i++) {
                this.dataTypes[i] = "string";
            }
        } else {
            this.dataTypes = CSVUtils.splitCSV(dataTypes, false);
        }

        if (orderTypes == null || "".equals(orderTypes)) {
            this.orderTypes = new String[sortColumns.length];
            
            for (int i = 0; i < sortColumns.length; i++) {
                this.orderTypes[i] = "ASC";    
            }
        } else {
            this.orderTypes = CSVUtils.splitCSV(orderTypes, false);
        }

        table = new String[rows.length][];

        table[0] = CSVUtils.splitCSV(rows[0], false);
        int tempnum = table[0].length;

        for (int i = 0; i < rows.length; i++) {
            table[i] = CSVUtils.splitCSV(rows[i], true);
        }
    }

    /**
     * 
     * Init when input table.
     * 
     * @param tableRows Source data
     * @param orderNames Order name list
     * @param dataTypes Data type list
     * @param orderTypes Order column list field
     */
    private void initFromTable(String[][] tableRows, String orderNames, String dataTypes, String orderTypes) {

        sortColumns = CSVUtils.splitCSV(orderNames, false);
        
        if (dataTypes == null || "".equals(dataTypes)) {
            this.dataTypes = new String[sortColumns.length];
            
            for (int i = 0; i < sortColumns.length; i++) {
                this.dataTypes[i] = "string";
                
            }
        } else {
            // Data types are split here on plain commas, not parsed as CSV like the other lists.
            this.dataTypes = dataTypes.split(",");
        }

        if (orderTypes == null || "".equals(orderTypes)) {
            this.orderTypes = new String[sortColumns.length];
            
            for (int i = 0; i < sortColumns.length; i++) {
                this.orderTypes[i] = "ASC";
                
            }
        } else {
            this.orderTypes = CSVUtils.splitCSV(orderTypes, false);
        }

        table = new String[tableRows.length][];

        table[0] = tableRows[0];

        for (int i = 0; i < tableRows.length; i++) {
            // Rows are shared by reference. The sort only reads them, and toTableRows copies each
            // one into a new array.
            table[i] = tableRows[i];
        }
    }

    /**
     * 
     * Builds the sorted CSV rows.
     * 
     * @param list Row index groups
     * @return Csv data
     */
    private String[] toCsvRows(List<List<Integer>> list) {
        // Output has table.length rows: the header first, then each data row index exactly once in
        // bucket order, which fills every remaining slot.
        String[] result = new String[table.length];
        int index = 0;
        int t = 0;
        
        String temp = table[index][0];
        
        // The column count comes from the header, so every row must have at least that many cells.
        for (int col = 1; col < table[0].length; col++) {
            temp = temp + "," + table[index][col];
        }
        result[t] = temp;

        for (int i = 0; i < list.size(); i++) {
            for (int j = 0; j < list.get(i).size(); j++) {
                index = list.get(i).get(j);
                t++;

                temp = CSVUtils.format(table[index][0]);
                
                for (int col = 1; col < table[0].length; col++) {
                    temp = temp + "," + CSVUtils.format(table[index][col]);
                }
                result[t] = temp;
            }
        }
        
        return result;
    }

    /**
     * 
     * Builds the sorted table rows.
     * 
     * @param list Row index groups
     * @return Sorted table data
     */
    private String[][] toTableRows(List<List<Integer>> list) {
        String[][] result = new String[table.length][];
        int index = 0;
        int t = 0;
        
        String[] temp = new String[table[index].length];
        temp[0] = table[index][0];
        
        for (int col = 1; col < table[0].length; col++) {
            temp[col] = table[index][col];
        }
        result[t] = temp;

        for (int i = 0; i < list.size(); i++) {
            for (int j = 0; j < list.get(i).size(); j++) {
                index = list.get(i).get(j);
                t++;

                // Each output row is sized to its source row but filled only up to the header's
                // width.
                temp = new String[table[index].length];
                temp[0] = table[index][0];
                
                for (int col = 1; col < table[0].length; col++) {
                    temp[col] = table[index][col];
                }
                result[t] = temp;
            }
        }
        
        return result;
    }
    
    /**
     * For test only.
     * @param args command line
     */
    public static void main(String[] args) {

        String[] data = new String[] {"地区,城市,运货费", "华北,bbb,运货费", "东北,ccc,运货费",
                "西北,aaa,运货费", "西南,dd,运货费" };
        Sort sort = new Sort();
        data = sort.execute(data, "城市", "string", "asc");

        System.out.println(data);

    }

}
