package com.ixrotor.show.data.engine;

import com.runqian.report4.dataset.BuiltinDataSetFactory;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.usermodel.BuiltinDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.utils.NGRPathUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * 标准内置数据集
 * The data set (datasetType builtIn) whose columns and records the report definition holds: its
 * element datasets/dataset named by mainDatasetName, with &lt;column name="AREA"/&gt;... then
 * &lt;record&gt;&lt;v&gt;East&lt;/v&gt;...&lt;/record&gt;... (&lt;v null="true"/&gt; for a null). The values take the
 * data types of the report's fields; the report's selection, grouping, filters, order and paging
 * are then applied as for a custom data set. The text, XML and Excel engines read the columns and
 * records from the file named by the element's "file" attribute, in the data set folder.
 */
public class BuildInDataSetDataEngine  extends CustomDataSetDataEngine {

	@Override
	public Context createContext() {
		Context ctx = new Context();
		addParamsToContext(config.getParams(), ctx);
		return ctx;
	}

	@Override
	public DataSetConfig createDataSetConfig() {
		BuiltinDataSetConfig dsc = new BuiltinDataSetConfig();
		dsc.setName(config.getMainDatasetName());
		dsc.setDataSourceName(config.getMainDataSourceName());
		return dsc;
	}

	@Override
	public DataSet createDataSet() throws Exception {
		List<String[]> rows = readRecords(datasetElement());
		String[] names = rows.get(0);
		byte[] types = new byte[names.length];
		for (int i = 0; i < names.length; i++) {
			String type = config.getDataTypeMap() == null ? null : config.getDataTypeMap().get(names[i]);
			types[i] = type == null || type.trim().length() == 0 ? 0 : Byte.parseByte(type.trim());
		}
		BuiltinDataSetConfig dsc = (BuiltinDataSetConfig) dataSetConfig;
		dsc.setColNames(names);
		dsc.setColTypes(types);
		dsc.setValues(rows.subList(1, rows.size()).toArray(new String[rows.size() - 1][]));
		dataSet = new BuiltinDataSetFactory().createDataSet(context, dsc, true);
		return getNormalDataSet();
	}

	/**
	 * The column names, then the values of each record as text (null for a null).
	 */
	protected List<String[]> readRecords(Element dataset) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		List<Element> columns = dataset.getChildren("column");
		String[] names = new String[columns.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = columns.get(i).getAttributeValue("name");
		}
		rows.add(names);
		for (Element record : (List<Element>) dataset.getChildren("record")) {
			List<Element> values = record.getChildren("v");
			String[] row = new String[names.length];
			for (int i = 0; i < row.length && i < values.size(); i++) {
				row[i] = "true".equals(values.get(i).getAttributeValue("null")) ? null : values.get(i).getText();
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * The element datasets/dataset of the definition named by mainDatasetName.
	 */
	protected Element datasetElement() throws IOException {
		Element datasets = config.getDoc().getRootElement().getChild("datasets");
		if (datasets != null) {
			for (Element e : (List<Element>) datasets.getChildren("dataset")) {
				if (config.getMainDatasetName() != null && config.getMainDatasetName().equals(e.getAttributeValue("name"))) {
					return e;
				}
			}
		}
		throw new IOException("the report defines no data set " + config.getMainDatasetName());
	}

	/**
	 * The file named by the data set element's "file" attribute, in the data set folder.
	 */
	protected File dataFile(Element dataset) throws IOException {
		String name = dataset.getAttributeValue("file");
		return new File(PathUtils.getAppPhyPath() + NGRPathUtils.getDataSetXMLFilePath(), name == null ? "" : name);
	}

}
