package com.ixrotor.ngr.data.managers;

import com.runqian.base4.util.PwdUtils;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.runqian.report4.usermodel.Types;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.IDBManager;

import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Builds the context a data set description is computed in. The description is the XML of the
 * report center's data set (root dataset[@datasource @name @type] with
 * parameters/parameter[@type @defaultValue]"@name" and macros/macro[@defaultValue @macroType]"name").
 */
public class DataSetConfigContextManager {

	/**
	 * A context holding: the request's session and parameters; the data source of the data set
	 * (also as the default one); each data set parameter the request does not give, at its default
	 * value of its data type; each macro at the request's value, else at its default value (macroType
	 * 1: the default value is an expression, calculated in this context).
	 */
	public static Context getContext(Document datasetDoc, HttpServletRequest request) throws Exception {
		Element root = datasetDoc.getRootElement();
		Context ctx = new Context();
		if (request != null) {
			ctx.setHttpSession(request.getSession());
			Enumeration<String> names = request.getParameterNames();
			while (names.hasMoreElements()) {
				String name = names.nextElement();
				ctx.setParamValue(name, request.getParameter(name));
			}
		}
		setDataSource(ctx, root.getAttributeValue("datasource"));

		Element params = root.getChild("parameters");
		if (params != null) {
			for (Element param : (List<Element>) params.getChildren("parameter")) {
				String name = param.getTextTrim().replace("@", "");
				if (name.length() == 0 || ctx.getParamValue(name) != null) {
					continue;
				}
				String type = param.getAttributeValue("type");
				String value = param.getAttributeValue("defaultValue");
				if (type == null || type.trim().length() == 0) {
					ctx.setParamValue(name, value);
				} else {
					ctx.setParamValue(name, Types.getProperData(Byte.parseByte(type.trim()), value));
				}
			}
		}

		Element macros = root.getChild("macros");
		if (macros != null) {
			for (Element macro : (List<Element>) macros.getChildren("macro")) {
				String name = macro.getTextTrim();
				String value = request == null ? null : request.getParameter(name);
				if (value == null) {
					value = macro.getAttributeValue("defaultValue");
					if (value != null && "1".equals(macro.getAttributeValue("macroType"))) {
						Object v = Variant2.getValue(new Expression(ctx, value).calculate(ctx, false), false, false);
						value = v == null ? null : v.toString();
					}
				}
				ctx.setMacroValue(name, value);
			}
		}
		return ctx;
	}

	/**
	 * Puts the data source of that name into the context, as its default one.
	 */
	private static void setDataSource(Context ctx, String dataSourceName) {
		if (dataSourceName == null || dataSourceName.trim().length() == 0) {
			// the data set then runs on the data source of the settings
			return;
		}
		IDBManager dbManager = DataManagerUtils.newDBManager();
		DataSource ds;
		try {
			ds = dbManager.getDataSource(dataSourceName);
		} finally {
			dbManager.release();
		}
		if (ds == null) {
			return;
		}
		// a data source in a context holds its password encrypted
		ds.setPassword(PwdUtils.encrypt(ds.getPassword()));
		DataSourceConfig dsc = new DataSourceConfig();
		dsc.setDBType(ds.getDBType());
		dsc.setClientCharset(ds.getClientCharset());
		dsc.setDBCharset(ds.getDBCharset());
		dsc.setNeedTranContent(ds.getNeedTranContent());
		dsc.setNeedTranSentence(ds.getNeedTranSentence());
		ctx.setDataSourceConfig(dataSourceName, dsc);
		ctx.setConnectionFactory(dataSourceName, ds);
		ctx.setDefDataSourceName(dataSourceName);
	}
}
