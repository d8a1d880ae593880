/*
 * Flattens a Group tree into three tables returned in order: a row header, a column header and a
 * totals table. Each builder recurses over nextGroups, with values.get(i) labelling
 * nextGroups.get(i), and joins the labels on a path with commas. The joined paths collect in a
 * shared list, and only the level-0 call turns that list into an array; deeper calls return null.
 * Because paths are comma-joined and later split, a value containing a comma spreads over extra
 * cells.
 */
package com.ixrotor.show.data.engine;

import com.ixrotor.show.domain.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProvitDataSetUtils {

    public static List<Object> dataFormatConvert(Group group, List<String> rows, List<String> cols) {
        List<Object> result = new ArrayList<Object>();
        Object[][] rowHeader;
        Object[][] colHeader;
        Object[][] totaldata;
        int levelCount = rows.size();
        // The first rows.size() tree levels are row levels, so column levels start at that depth.
        rowHeader = buildRowHeader(rows, new ArrayList<String>(), 0, group, levelCount, "");
        int start = levelCount;
        colHeader = buildColHeader(cols, new ArrayList(), 0, group, start, "");
        totaldata = buildTotalData(0, levelCount, group, rows, cols, "", new ArrayList<String>());
        result.add(rowHeader);
        result.add(colHeader);
        result.add(totaldata);
        return result;
    }

    /**
     * Every branch must reach depth levelCount, because nextGroups is not null-checked here. At
     * least one path must exist, since rows.get(0) sizes the result. With fields [region, year],
     * values N/S and then 2020/2021, the paths are "N,2020", "N,2021" and so on, giving a header
     * row followed by ["N","2020"], ["N","2021"] and the rest.
     */
    private static Object[][] buildRowHeader(List<String> rowFields, List<String> rows, int level, Group group, int levelCount, String row) {
        List<Group> nextList = group.nextGroups;
        if (level < levelCount) {
            String rowTemp;
            for (int i = 0; i < nextList.size(); i++) {
                rowTemp = row + group.values.get(i) + ",";
                buildRowHeader(rowFields, rows, level + 1, nextList.get(i), levelCount, rowTemp);
            }
        } else if (level == levelCount) {
            if (row.endsWith(",")) {
                row = row.substring(0, row.lastIndexOf(","));
            }
            rows.add(row);
        }
        Object[][] rowHeader = null;
        if (level == 0) {
            int size = rows.get(0).split(",").length;
            rowHeader = new String[1 + rows.size()][size];
            for (int j = 0; j < rowFields.size(); j++) {
                rowHeader[0][j] = rowFields.get(j);
            }
            for (int i = 0; i < rows.size(); i++) {
                String[] curRow = rows.get(i).split(",");
                for (int j = 0; j < curRow.length; j++) {
                    rowHeader[i + 1][j] = curRow[j];
                }
            }
        }
        return rowHeader;
    }

    /**
     * Descends through the first start levels without recording labels, then records labels down
     * to the leaves, where nextGroups is null. One path is added per leaf, so a column path
     * repeats once for each row path it appears under. The list is sorted as strings, so "10"
     * comes before "9".
     */
    private static String[][] buildColHeader(List<String> colFields, List<String> cols, int level, Group group, int start, String col) {
        String[][] colHeader = null;
        List<Group> nextList = group.nextGroups;
        if (nextList != null) {
            if (level < start) {
                for (int i = 0; i < nextList.size(); i++) {
                    colHeader = buildColHeader(colFields, cols, level + 1, nextList.get(i), start, col);
                }
            } else {
                String colTemp;
                for (int i = 0; i < nextList.size(); i++) {
                    colTemp = col + group.values.get(i) + ",";
                    colHeader = buildColHeader(colFields, cols, level + 1, nextList.get(i), start, colTemp);
                }
            }
        } else {
            if (col.endsWith(",")) {
                col = col.substring(0, col.lastIndexOf(","));
            }
            cols.add(col);
        }

        if (level == 0) {
            Collections.sort(cols);
            int size = colFields.size();
            colHeader = new String[cols.size() + 1][size];
            for (int j = 0; j < colFields.size(); j++) {
                colHeader[0][j] = colFields.get(j);
            }
            for (int i = 0; i < cols.size(); i++) {
                String[] curCol = cols.get(i).split(",");
                for (int j = 0; j < curCol.length; j++) {
                    colHeader[i + 1][j] = curCol[j];
                }
            }
        }
        return colHeader;
    }


    /**
     * Each leaf line is its full path followed by its totalRowData values, so path "N,2020," with
     * totals [5,7] gives "N,2020,5,7" and the row ["N","2020","5","7"] as strings. The width is
     * taken from the root's totalRowData length, so every leaf line must fit within rows, columns
     * and that count. split drops trailing empty strings, so an empty last value leaves its cell
     * null.
     */
    private static Object[][] buildTotalData(int level, int levelCount, Group group, List<String> rows, List<String> cols, String path, List<String> list) {
        Object[][] totaldata = null;
        List<Group> nextList = group.nextGroups;
        if (nextList != null) { //非叶子节点
            for (int i = 0; i < nextList.size(); i++) {
                String temp = path + group.values.get(i) + ",";
                totaldata = buildTotalData(level + 1, levelCount, nextList.get(i), rows, cols, temp, list);
            }
        } else { // 叶子节点
            String temp = path;
            for (int i = 0; i < group.totalRowData.length; i++) {
                temp += group.totalRowData[i] + ",";
            }
            // Removes the comma left after the last total.
            temp = temp.substring(0, temp.length() - 1);
            list.add(temp);
        }

        if (level == 0) {
            // Row 0 holds the row field names, then the column field names. Data lines fill rows 1
            // onward.
            totaldata = new Object[list.size() + 1][rows.size() + cols.size() + group.totalRowData.length];
            for (int i = 0; i < rows.size(); i++) {
                totaldata[0][i] = rows.get(i);
            }
            for (int i = 0; i < cols.size(); i++) {
                totaldata[0][i + rows.size()] = cols.get(i);
            }
            for (int i = 0; i < list.size(); i++) {
                String[] strs = list.get(i).split(",");
                for (int j = 0; j < strs.length; j++) {
                    totaldata[i + 1][j] = strs[j];
                }
            }
        }

        return totaldata;
    }
}
