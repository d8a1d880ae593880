/*
 * Runs one of several read-or-configure actions, chosen by the integer "action" request parameter,
 * and returns its result as a string. Most actions call static members of ShowReportAttr,
 * ViewReportAttr, GraphTest or ParamUtil. The private helpers read a style XML file, query a
 * table, register a schema or reset the "SR" log output. Some actions also read "params",
 * "schemaID", "level" or "path".
 */
package com.ixrotor.show.test.servlet;

import com.fendavik.common.ModuleEntry;
import com.fendavik.exception.FendavikException;
import com.runqian.mis2.util.DBAccess;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.common.schema.SchemaDefine;
import com.ixrotor.common.schema.SchemaPool;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.test.GraphTest;
import com.ixrotor.show.test.ShowReportAttr;
import com.ixrotor.show.test.ViewReportAttr;
import com.ixrotor.show.utils.XMLUtils;
import com.ixrotor.showReport.utils.ParamUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class SRTestServlet extends ModuleEntry{

	/**
	 * Codes matched against the parsed "action" value; codes 8 to 10 are literals with no named
	 * constant.
	 */
	public static final int ACTION_GET_SR_PARAMS = 0;
	public static final int ACTION_GET_VR_PARAMS = 1;
	public static final int ACTION_GET_VR_PARAMSFORM = 2;
	public static final int ACTION_GET_GLOBALSTYLE_PARAMS = 3;
	public static final int ACTION_GET_STYLE_PARAMS = 4;
	public static final int ACTION_GET_SCHEMAID = 5;
	public static final int ACTION_GET_SCHEMAPARAMS = 6;
	public static final int ACTION_GET_LOGGERLEVEL = 7;
	
	@Override
	public String processParameterMap(Map<String, String[]> parameters) throws FendavikException {
		// A missing "action" entry or a non-numeric value throws here, outside the try block, so
		// it is not wrapped like the dispatch failures below.
		int action = Integer.parseInt(parameters.get("action")[0]);
		
		String result = "";
		
		try{
			switch(action){
			case ACTION_GET_SR_PARAMS:
				result = ShowReportAttr.getAttrParams();
				break;
			case ACTION_GET_VR_PARAMS:
				result = ViewReportAttr.getCtxParams();
				break;
			case ACTION_GET_VR_PARAMSFORM:
				result = ShowReportAttr.getParamsForm();
				ShowReportAttr.setReportParamsId(null);
				break;
			// Code 3 returns the XML style map from getStyleConfig, and code 4 the database value
			// from getGlobalStyle.
			case ACTION_GET_GLOBALSTYLE_PARAMS:
				result = getStyleConfig();
				break;
			case ACTION_GET_STYLE_PARAMS:
				result = getGlobalStyle();
				break;
			case ACTION_GET_SCHEMAID:
				result = registerSchema(parameters.get("params")[0]);
				break;
			case ACTION_GET_SCHEMAPARAMS:
				result = ParamUtil.getSchemaParams(parameters.get("schemaID")[0]).toString();
				break;
			case ACTION_GET_LOGGERLEVEL:
				result = setLoggerLevel(parameters.get("level")[0]);
				break;
				//TODO:测试代码，非重要
			case 8:
				ViewReportAttr.setCtx(null);
				result = "";
				break;
			case 9:
				result = GraphTest.getParams(parameters.get("path")[0]);
				break;
			case 10:
				result = GraphTest.draw(parameters.get("path")[0]);
				break;
			default:
				throw new Exception("无效动作标识" + action);
			}
		}catch(Throwable e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return result;
	}

	private String registerSchema(String params) {
		String schemaID = SchemaPool.putSchema(new SchemaDefine(params));
		return schemaID;
	}

	private String getStyleConfig() {
		// Each config element adds its "name" child text as key and its "text" child text as
		// value, and a repeated name keeps the last value. The result is HashMap.toString, e.g.
		// "{bg=red, font=Arial}", in no fixed order.
		Map styleMap = new HashMap();
		String filepath = PathUtils.getAppPhyPath();
		Document doc = XMLUtils.getDoc(filepath+"/mis2/vrsr/config/showReportStyleConfig.xml");
		Element root = doc.getRootElement();
		List child = root.getChildren("config");
		for (int i = 0 ; i < child.size(); i++ ) {
			Element chiledElement = (Element)child.get(i);
			String name = chiledElement.getChildText("name");
			String value = chiledElement.getChildText("text");
			styleMap.put(name, value);
		}
		return styleMap.toString();
	}
	
	private String getGlobalStyle() {
		String style = "";
		String resID = ShowReportAttr.getResID();
		DBAccess dba = null;
		try {
			dba = new DBAccess();
			// When several rows match, the loop keeps the last row's SYS_BACK2; with no rows the
			// result stays "".
			ResultSet rs = dba.executeQuery("select * from t_res where RES_ID="+resID);
			while (rs.next()) {
				style = rs.getString("SYS_BACK2");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
		return style;
	}
	
	private String setLoggerLevel(String level) {
		try {
			// The "SR" output is removed before being added again with the new level, and the two
			// messages below name that level.
			GEZLoggerManager.removeLogOutput("SR");
			GEZLoggerManager.addLogOutput("SR", "", "SR", level, true);
			GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_INFO, "[SR][INFO输出]日志级别为" + level);
			GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_DEBUG, "[SR][DEBUG输出]日志级别为" + level);
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return "success";
	}
	


}
