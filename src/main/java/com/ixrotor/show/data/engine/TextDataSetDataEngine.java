package com.ixrotor.show.data.engine;

import com.ixrotor.csv.CSVUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * The data set (datasetType txt) of a text file: comma separated values in UTF-8, the first line
 * naming the columns; an empty value is a null.
 */
public class TextDataSetDataEngine extends BuildInDataSetDataEngine {

	@Override
	protected List<String[]> readRecords(Element dataset) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile(dataset)), "UTF-8"));
		try {
			for (String line; (line = in.readLine()) != null;) {
				if (line.trim().length() == 0) {
					continue;
				}
				String[] values = CSVUtils.splitCSV(line, true);
				for (int i = 0; i < values.length && !rows.isEmpty(); i++) {
					values[i] = values[i].length() == 0 ? null : values[i];
				}
				rows.add(values);
			}
		} finally {
			in.close();
		}
		return rows;
	}

}
