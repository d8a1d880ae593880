package com.ixrotor.show.data.engine;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jdom.Element;

/**
 * The data set (datasetType excel) of a workbook (.xls or .xlsx): its first sheet, the first row
 * naming the columns; each cell as it is shown, an empty cell a null.
 */
public class ExcelDataSetDataEngine extends BuildInDataSetDataEngine {

    @Override
    protected List<String[]> readRecords(Element dataset) throws Exception {
        List<String[]> rows = new ArrayList<String[]>();
        Workbook book = WorkbookFactory.create(dataFile(dataset), null, true);
        try {
            Sheet sheet = book.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            Row first = sheet.getRow(sheet.getFirstRowNum());
            int width = first == null ? 0 : first.getLastCellNum();
            for (Row row : sheet) {
                String[] values = new String[width];
                for (int i = 0; i < width; i++) {
                    String text = row.getCell(i) == null ? "" : formatter.formatCellValue(row.getCell(i));
                    values[i] = text.length() == 0 ? null : text;
                }
                rows.add(values);
            }
        } finally {
            book.close();
        }
        return rows;
    }

}
