package com.ixrotor.ngr.data.managers;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.dataset.ProcDataSetFactory;
import com.runqian.report4.dataset.SQLDataSetFactory;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.ProcDataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.show.utils.SQLUtils;
import com.ixrotor.show.utils.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * The data sets of the report center: each is described by the file
 * &lt;data set folder&gt;/&lt;data source&gt;.&lt;data set&gt;.xml (XMLUtils.getDatasetDoc), root
 * dataset[@datasource @name @type] where type is
 * - sql: table/select, compute, order, condition, relation, as SQLUtils builds the query;
 * - complex_sql: the query in the sql child;
 * - proc: the call in the procedure child (else in sql);
 * - custom: the IDataSetFactory class in custom_class (or @customDataSetClass), given the params as
 *   its args.
 * Params: parameters/parameter[@type @defaultValue @isDsParam @paramMode @outPutName]"@name", bound to
 * the "?" of the query in order (isDsParam="false" ones are not). Optional
 * fieldStructure[@field @alias @dataType] children describe the columns.
 */
public class DataSetTools {

	/**
	 * The columns the description lists, as the XML text
	 * &lt;dataSetStructure&gt;&lt;fieldStructure field alias dataType/&gt;...&lt;/dataSetStructure&gt;;
	 * "" when it lists none.
	 */
	public static String getDataSetStructure(String dataSourceName, String dataSetName) throws Exception {
		Element root = XMLUtils.getDatasetDoc(dataSourceName, dataSetName).getRootElement();
		List<Element> fields = root.getChildren("fieldStructure");
		if (fields.isEmpty()) {
			return "";
		}
		Element structure = new Element("dataSetStructure");
		for (Element field : fields) {
			structure.addContent((Element) field.clone());
		}
		return new XMLOutputter().outputString(structure);
	}

	/**
	 * The data set definition of the description.
	 */
	public static DataSetConfig getDataSetConfig(String dataSourceName, String dataSetName) throws Exception {
		Element root = XMLUtils.getDatasetDoc(dataSourceName, dataSetName).getRootElement();
		return createDataSetConfig(root, dataSourceName, dataSetName);
	}

	/**
	 * The context the data set is computed in for the request (see DataSetConfigContextManager).
	 */
	public static Context getContext(String dataSourceName, String dataSetName, HttpServletRequest request)
			throws Exception {
		return DataSetConfigContextManager.getContext(XMLUtils.getDatasetDoc(dataSourceName, dataSetName), request);
	}

	/**
	 * The data set computed by the factory in the context.
	 */
	public static DataSet calcDataSet(Context ctx, DataSetConfig dsc, IDataSetFactory factory, boolean retrieve) {
		return factory.createDataSet(ctx, dsc, retrieve);
	}

	/**
	 * The data set computed for the request (which may be null). beginRow and endRow give the
	 * 0-based window of records of a query data set; "-1" (or null) for no bound.
	 */
	public static DataSet getDataSet(String dataSourceName, String dataSetName, HttpServletRequest request,
			boolean retrieve, String beginRow, String endRow) throws Exception {
		Document doc = XMLUtils.getDatasetDoc(dataSourceName, dataSetName);
		Element root = doc.getRootElement();
		Context ctx = DataSetConfigContextManager.getContext(doc, request);
		DataSetConfig dsc = createDataSetConfig(root, dataSourceName, dataSetName);
		IDataSetFactory factory;
		if (dsc instanceof SQLDataSetConfig) {
			((SQLDataSetConfig) dsc).setBeginRow(beginRow);
			((SQLDataSetConfig) dsc).setEndRow(endRow);
			factory = new SQLDataSetFactory();
		} else if (dsc instanceof ProcDataSetConfig) {
			((ProcDataSetConfig) dsc).setBeginRow(beginRow);
			((ProcDataSetConfig) dsc).setEndRow(endRow);
			factory = new ProcDataSetFactory();
		} else {
			factory = (IDataSetFactory) Class.forName(customClass(root)).newInstance();
		}
		return calcDataSet(ctx, dsc, factory, retrieve);
	}

	/**
	 * One map per data set parameter, in order, from the parameter (name, data type code) to its
	 * value: with calc, the value in the data set's context for the request (a request parameter of
	 * that name, else the default value); else the default value. A missing value is "". Nothing is
	 * thrown: a description that cannot be read gives the parameters read so far.
	 */
	public static List<Map<Param, Object>> getDataSetParams(String dataSourceName, String dataSetName, boolean calc,
			HttpServletRequest request) {
		List<Map<Param, Object>> result = new ArrayList<Map<Param, Object>>();
		try {
			Document doc = XMLUtils.getDatasetDoc(dataSourceName, dataSetName);
			Element params = doc.getRootElement().getChild("parameters");
			if (params == null) {
				return result;
			}
			Context ctx = calc ? DataSetConfigContextManager.getContext(doc, request) : null;
			for (Element paramElement : (List<Element>) params.getChildren("parameter")) {
				String name = paramElement.getTextTrim().replace("@", "");
				Param param = new Param();
				param.setParamName(name);
				param.setParamType(paramElement.getAttributeValue("type"));
				Object value = ctx == null ? paramElement.getAttributeValue("defaultValue") : ctx.getParamValue(name);
				param.setValue(value == null ? null : value.toString());
				Map<Param, Object> map = new HashMap<Param, Object>();
				map.put(param, value == null ? "" : value);
				result.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The definition of a description's root element.
	 */
	private static DataSetConfig createDataSetConfig(Element root, String dataSourceName, String dataSetName)
			throws Exception {
		String type = root.getAttributeValue("type");
		if (type == null || type.trim().length() == 0) {
			type = customClass(root) != null ? "custom" : "complex_sql";
		}
		type = type.trim();
		DataSetConfig dsc;
		if ("sql".equalsIgnoreCase(type) || "complex_sql".equalsIgnoreCase(type)) {
			SQLDataSetConfig sdsc = "sql".equalsIgnoreCase(type) ? new SQLDataSetConfig() : new CSQLDataSetConfig();
			sdsc.setSQL("sql".equalsIgnoreCase(type) ? SQLUtils.getSql(root) : root.getChildText("sql"));
			for (Element param : dsParams(root)) {
				sdsc.addParam(paramName(param), paramType(param));
			}
			dsc = sdsc;
		} else if ("proc".equalsIgnoreCase(type)) {
			ProcDataSetConfig pdsc = new ProcDataSetConfig();
			String call = root.getChildText("procedure");
			pdsc.setSQL(call != null && call.trim().length() > 0 ? call : root.getChildText("sql"));
			for (Element param : dsParams(root)) {
				String mode = param.getAttributeValue("paramMode");
				String outputName = param.getAttributeValue("outPutName");
				pdsc.addParam(paramName(param), paramType(param),
						mode == null || mode.trim().length() == 0 ? 0 : Byte.parseByte(mode.trim()),
						outputName == null || "null".equals(outputName) ? "" : outputName);
			}
			dsc = pdsc;
		} else if ("custom".equalsIgnoreCase(type)) {
			if (customClass(root) == null) {
				throw new Exception("data set " + dataSourceName + "." + dataSetName + " names no custom class");
			}
			List<Element> params = dsParams(root);
			String[] argNames = new String[params.size()];
			String[] argValues = new String[params.size()];
			for (int i = 0; i < params.size(); i++) {
				argNames[i] = paramName(params.get(i));
				argValues[i] = params.get(i).getAttributeValue("defaultValue");
			}
			CustomDataSetConfig cdsc = new CustomDataSetConfig();
			cdsc.setArgNames(argNames);
			cdsc.setArgValues(argValues);
			dsc = cdsc;
		} else {
			throw new Exception("data set " + dataSourceName + "." + dataSetName + ": type " + type
					+ " is not supported");
		}
		dsc.setName(dataSetName);
		dsc.setDataSourceName(dataSourceName);
		return dsc;
	}

	/**
	 * The parameters bound to the query (isDsParam not "false").
	 */
	private static List<Element> dsParams(Element root) {
		List<Element> result = new ArrayList<Element>();
		Element params = root.getChild("parameters");
		if (params != null) {
			for (Element param : (List<Element>) params.getChildren("parameter")) {
				if (!"false".equalsIgnoreCase(param.getAttributeValue("isDsParam"))) {
					result.add(param);
				}
			}
		}
		return result;
	}

	private static String paramName(Element param) {
		return param.getTextTrim().replace("@", "");
	}

	/**
	 * The data type code of a parameter; 0 (any) when not given.
	 */
	private static byte paramType(Element param) {
		String type = param.getAttributeValue("type");
		return type == null || type.trim().length() == 0 ? 0 : Byte.parseByte(type.trim());
	}

	/**
	 * The factory class of a custom data set, or null.
	 */
	private static String customClass(Element root) {
		String className = root.getChildTextTrim("custom_class");
		if (className == null || className.length() == 0) {
			className = root.getAttributeValue("customDataSetClass");
		}
		return className == null || className.trim().length() == 0 ? null : className.trim();
	}
}
