package com.ixrotor.show.data.engine;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The data set (datasetType xml) of an XML file: each child of the root element is a record, each
 * child of a record a field named by its element; the columns are the fields of the first record.
 * A field a record lacks is a null.
 */
public class XMLDataSetDataEngine extends BuildInDataSetDataEngine {

	@Override
	protected List<String[]> readRecords(Element dataset) throws Exception {
		List<Element> records = new SAXBuilder().build(dataFile(dataset)).getRootElement().getChildren();
		List<String[]> rows = new ArrayList<String[]>();
		List<Element> fields = records.isEmpty() ? new ArrayList<Element>() : records.get(0).getChildren();
		String[] names = new String[fields.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = fields.get(i).getName();
		}
		rows.add(names);
		for (Element record : records) {
			String[] row = new String[names.length];
			for (int i = 0; i < names.length; i++) {
				row[i] = record.getChildText(names[i]);
			}
			rows.add(row);
		}
		return rows;
	}

}
