/*
 * Turns report cell values into display text, hyperlink URLs and alarm flags. setADH reads a
 * report or pivot XML definition into static per-field maps of formats, links and alarm settings.
 * getHref builds a cell's link in one of two ways: by rewriting an inline expression string, or by
 * looking up a registered short link together with its database-stored parameter relations and
 * Base64-encoded query values. getExpValue picks one of three display rules: format, expression or
 * code table. Code tables are cached per data source, dataset and column pair until
 * removeTableDataSet drops them; all state is static and shared by every caller.
 */
package com.ixrotor.show.utils;

import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.Types;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.ngr.data.model.MyLink;
import com.ixrotor.ngr.link.dao.LinkDao;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.link.LinkManager;
import com.ixrotor.show.link.LinkVO;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitUtils {

	/**
	 * Display format per field title (reports) or field name (pivots), filled by setADH; a later
	 * field with the same key overwrites the earlier entry.
	 */
	private static Map dispFormats = new HashMap();

	private static Map hrefs = new HashMap();

	/**
	 * Each value is a JSONObject built with append, which wraps every value in a JSON array, so
	 * readers see {"exp":["..."]} rather than a plain string.
	 */
	private static Map alarmConfigs = new HashMap();
	
	/**
	 * Report parameters of the current getHref call, read by evalExp; each getHref call replaces
	 * the map rather than merging into it.
	 */
	private static Map paramMap = new HashMap();
	
	private static Map<String,LinkVO> linkVoCache = new HashMap<String,LinkVO>();

	private static Map<String,String> textCache = new HashMap<String,String>();
	
	/**
	 * Keys are source_dataset_codeCol_displayCol; a ConcurrentHashMap lets removeTableDataSet
	 * iterate and remove while other threads add tables.
	 */
	private static Map<String,Map<String,String>> codeTableCache = new ConcurrentHashMap<String,Map<String,String>>();
	
	/**
	 * Only JSONException is caught: a report root lacking selectFields or groupFields, or a pivot
	 * root lacking rowDims, colDims or stats, makes getChild return null and the call throws.
	 */
	public static void setADH(Element root) {
		String rootName = root.getName();
		if ("pivot".equals(rootName)) {
			try {
				loadPivotFields(root);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				loadReportFields(root);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// 处理普通报表
	private static void loadReportFields(Element root) throws JSONException {
		List<Element> selectFields = root.getChild("selectFields").getChildren();
		List<Element> groupFields = root.getChild("groupFields").getChildren();
		loadFields(selectFields);
		loadFields(groupFields);
	}

	private static void loadFields(List<Element> fields) throws JSONException {
		Element field = null;
		for (int i = 0; i < fields.size(); i++) {
			field = (Element) fields.get(i);
			String title = field.getAttributeValue("title");
			String dispFormat = field.getAttributeValue("dispFormat");
			String href = field.getAttributeValue("href");
			Element alarm = field.getChild("alarm");
			dispFormats.put(title, dispFormat);
			hrefs.put(title, href);
			Element alarm2 = field.getChild("alarm");
			// alarm and alarm2 are both the first alarm child, so this check also guards the reads
			// of alarm below.
			if (alarm2 != null) {

				JSONObject jo = new JSONObject();
				jo.append("exp", alarm.getAttributeValue("exp"));
				jo.append("style", alarm.getAttributeValue("style"));
				jo.append("styleValue", alarm.getAttributeValue("styleValue"));
				jo.append("wholeLine", alarm.getAttributeValue("wholeLine"));

				alarmConfigs.put(title, jo);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void loadPivotFields(Element root) throws JSONException {
		List<Element> rowDims = root.getChild("rowDims").getChildren();
		List<Element> colDims = root.getChild("colDims").getChildren();
		List<Element> stats = root.getChild("stats").getChildren();
		loadPivotDims(rowDims);
		loadPivotDims(colDims);
		loadPivotDims(stats);
	}

	private static void loadPivotDims(List<Element> fields) throws JSONException {
		Element dim = null;
		for (int i = 0; i < fields.size(); i++) {
			dim = (Element) fields.get(i);
			String field = dim.getAttributeValue("field");
			String format = dim.getAttributeValue("format");
			String href = dim.getAttributeValue("href");
			// Pivot links are stored only when present, while the format is stored even when null.
			if (href != null) {
				hrefs.put(field, href);
			}
			Element alarm = dim.getChild("alarm");
			dispFormats.put(field, format);
			// Alarm settings are kept only for dims that carry an alarmExp attribute.
			if (dim.getAttributeValue("alarmExp") != null) {
				JSONObject jo = new JSONObject();
				jo.append("alarmExp", dim.getAttributeValue("alarmExp"));
				jo.append("alarmForeColor",
				    dim.getAttributeValue("alarmForeColor"));
				jo.append("alarmBackColor",
				    dim.getAttributeValue("alarmBackColor"));
				alarmConfigs.put(field, jo);
			}
		}
	}

	public static void getADH(JSONObject jo) throws JSONException {
	}

	/**
	 * Keys must be Strings or the cast throws ClassCastException.
	 */
	private static JSONObject toJson(Map map) throws JSONException {
		JSONObject jo = new JSONObject();
		Set key = map.keySet();
		Iterator it = key.iterator();
		while (it.hasNext()) {
			String s = (String) it.next();
			jo.put(s, map.get(s));
		}
		return jo;
	}

	/**
	 * hyperlink+exp 应该由属性得到。
	 * @param href
	 * @param exp
	 * @return
	 */
	public static String getHref(String href, String exp,String dataSourceName,String dataSetName,String columnName,String cellValue,Context ctx) {
		// The class lock covers both setting paramMap and the evalExp calls inside genLinkUrl that
		// read it, so concurrent calls cannot mix their parameters; without a context the empty
		// map makes evalExp skip parameters.
		synchronized (UnitUtils.class) {
			if(ctx!=null){
				paramMap = ctx.getAllParamMap();
			}else{
				paramMap = new HashMap();
			}
			return genLinkUrl(href, exp,dataSourceName,dataSetName,columnName,cellValue);
		}
	}

	/**
	 * 构造表达式得出的linkUrl
	 * @param linkId 
	 * @param exp 
	 * @return
	 */
	protected static String genLinkUrl(String linkId, String exp,String dataSourceName,String datasetName,String columnName,String cellValue) {
		String url = "";

		// A leading '-' marks an inline link expression; any other id is looked up as a registered
		// short link.
		if (linkId.indexOf("-") == 0) {
			if(linkId.indexOf("_|_")!=-1){
				linkId = linkId.substring(0,linkId.indexOf("_|_"));
			}
			if (exp != null) {
				exp = exp.replaceAll("\\'", "\"");
			}
			// When "link" sits at index 3 or 4, or LinkServlet appears, the id itself is the URL
			// expression, prefixed with the app name and /mis2 as a quoted string term that the
			// cleanup below merges into one path.
			if (linkId.indexOf("link") == 4 || linkId.indexOf("link") == 3 || linkId.indexOf("LinkServlet")!=-1) {
				//对WEB路径进行处理
				url = "\""+PathUtils.getAppName() + "/mis2\" + "+linkId.substring(1).replace("value()", String.valueOf(cellValue)).replaceAll("&amp;", "&");
			}else {
				if (exp != null) {
					// In the -= form, any " + encode("value()") + " concatenation collapses to the
					// raw cell value; quoteReplacement keeps $ or \ in the value literal.
					if (exp.indexOf("-=") == 0) {
						url = exp.substring(2).replaceAll("\\\"\\s*\\+\\s*encode\\(\\\"value\\(\\)\\\"\\)(\\s*\\+\\s*\\\")*", Matcher.quoteReplacement(String.valueOf(cellValue))).replace(
						    "value()", String.valueOf(cellValue)).replaceAll("&amp;",
						    "&");
					} else {
						url = exp.substring(1).replace("value()", String.valueOf(cellValue)).replaceAll("&amp;", "&");
					}
				}
			} 
			url = url.replaceAll("\\'", "\"");
			url = url.replace("\\", "");
			// Each parameter written as =" + expr is evaluated; e.g. /r?a=" + pA + "&b=" + pB
			// splits into a, pA + "&b and pB, and if pA evaluates to 5 and pB to 7 the URL becomes
			// /r?a=5&b=7.
			if(url.indexOf("?")>0){
			   String[] tempStr = url.split("\\?")[1].split("\\=\\\" \\+ ");
			   for(int i=1;i<tempStr.length;i++){
					if(i!=tempStr.length-1){
					url = url.replace("\" + "+tempStr[i].split(" \\+ ")[0]+" + \"",evalExp(tempStr[i].split(" \\+ ")[0].replaceAll("\"", "'"),"",""));
					}else{
					url = url.replace("\" + "+tempStr[i].split(" \\+ ")[0],evalExp(tempStr[i].split(" \\+ ")[0].replaceAll("\"", "'"),"",""));
					}
			   }
			}
			// Strips the remaining concatenation operators and quotes, leaving a plain URL.
			url = url.replace(" + ", "").replaceAll("\"", "");
		} else {
			// Relation lookup failures are swallowed, leaving "" so buildQueryString keeps
			// configured defaults; a null ml still fails at the URL build below, outside the try.
			LinkVO ml = LinkManager.getMyLinkByShortLink("/" + linkId);
			String relationString = "";
			try {
				relationString = getFieldLinkExp(columnName,dataSourceName,datasetName,ml.getShortLink());
			} catch (Throwable e) {
			}
			url = PathUtils.getAppName() + ml.getShortLink() + buildQueryString(ml.getParams(),relationString,cellValue);
		}

		return url;
	}
	
	/**
	 * 根据连接对象获取参数配置信息
	 * @param shortLink
	 * @return 返回参数配置信息为json字符串形式
	 * @throws Throwable 
	 */
	public static String getFieldLinkExp(String fieldName,String mainDataSourceName,String mainDatasetName,String shortLink) throws Throwable {
		// Returns a JSON array text with one {href,name,param,exp,desc} object per matching
		// rt_ngr_dsfieldlink row, "[]" when none match; on a database error the objects built so
		// far are still returned.
		LinkDao linkDao = new LinkDao();
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		DBAccess dba = null;
		ResultSet rs = null;
		StringBuffer sbList = new StringBuffer();
		try {
			dba = new DBAccess();
			String sql = "select Short_Link,Param_Name,Expression from rt_ngr_dsfieldlink where DataSource_Name = ? and DataSet_Name = ? and DSField_Name = ?  and Short_Link = ?";
			List<String> params = new ArrayList<String>();
			params.add(mainDataSourceName);
			params.add(mainDatasetName);
			params.add(fieldName);
			params.add(shortLink);
			rs = dba.executeQuery(sql,params);
			while (rs.next()) {
				String Short_Link = rs.getString("Short_Link");
				MyLink myLink = linkDao.getMyLinkByShortLink(Short_Link); 
				String param = rs.getString("Param_Name");
				String exp = rs.getString("Expression");
				
				sbList.append("{");
				sbList.append("\"href\":\"" + Short_Link + "\",");
				sbList.append("\"name\":\"" + myLink.getLinkName() + "\",");
				sbList.append("\"param\":\"" + param + "\",");
				// Double quotes inside the expression are backslash-escaped, e.g. a "x" b becomes
				// a \"x\" b, so the JSON string stays closed.
				sbList.append("\"exp\":\"" + exp.replaceAll("\\\"", "\\\\\"") + "\",");
				int isRes = linkDao.getMyLinkByShortLink(Short_Link).getIsRes();
				// When isRes is 1 the link URL holds a resource id and is shown as its resource
				// path; otherwise the URL itself is the description.
				if (isRes == 1) {
					sbList.append("\"desc\":\"" + getResPathByResID(linkDao.getMyLinkByShortLink(Short_Link).getLinkUrl()) + "\"");
				} else {
					sbList.append("\"desc\":\"" + linkDao.getMyLinkByShortLink(Short_Link).getLinkUrl() + "\"");
				}
				sbList.append("},");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (dba != null) {
					dba.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String listStr = sbList.toString();
		// Drops the comma left after the last object.
		if (listStr.endsWith(",")) {
			listStr = listStr.substring(0, listStr.length() - 1);
		}
		sb.append(listStr);
		sb.append("]");
		return sb.toString();
	}
	/**
	 * 根据资源ID获取资源路径
	 * @param resID
	 * @return：资源路径
	 */
	public static String getResPathByResID(String resID) {
		// Returns the resource's ancestor names and its own name joined by >, or "" when the id
		// has no row or the query fails.
		String rlt = "";
		DBAccess dba = null;
		try {
			String sql = "select * from t_res where res_id=?";
			dba = new DBAccess();
			List<String> params = new ArrayList<String>();
			params.add(resID);
			ResultSet rs = dba.executeQuery(sql, params);
			if (rs.next()) {
				String resName = rs.getString("res_name");
				String fatherIDs = rs.getString("res_gradepath");
				// res_gradepath is a comma list of ancestor ids, each looked up with the same
				// statement; e.g. ids "1, 7" named A and B give A>B>own name, and ids with no row
				// are skipped.
				String[] fatherIDArray = fatherIDs.split(",");
				for (int i = 0; i < fatherIDArray.length; i++) {
					List<String> subParams = new ArrayList<String>();
					subParams.add(fatherIDArray[i].trim());
					ResultSet rsSub = dba.executeQuery(sql, subParams);
					if (rsSub.next()) {
						rlt += rsSub.getString("res_name") + ">";
					}
					rsSub.close();
				}
				rlt += resName;
				rs.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(dba != null){
				dba.close();
			}
		}
		return rlt;
	}
	
	/**
	 * 	计算表达式,执行一个函数，获得贺函数返回结果，考虑到函数参数中可能包含字段表达式
	 * @param url
	 * @param dataSourceName
	 * @param datasetName
	 * @return
	 */
	@SuppressWarnings("finally")
	private static String evalExp(String url,String dataSourceName,String datasetName) {
		// A fresh context per call takes parameters only when paramMap is non-empty; a failed or
		// null result yields "".
		Context ctx = new Context();
		if(paramMap.size()>0){
			ctx.setParamMap(paramMap);
		}
		Expression param = new Expression(ctx,url);
		Object result1 = null;
		try {
			result1 = Variant2.getValue(
			param.calculate(ctx, false),false,false);
		} catch (Exception e) {
			  e.printStackTrace();
		}
		return result1 == null ? "" : result1.toString();
	}
	
	/**
	 * Each ';' entry is name,?,default; e.g. "id,x,0;;n,y," gives ?id=<Base64 of 0>&n=<Base64 of
	 * "">. Empty entries are skipped, and an entry with fewer than three fields throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String buildQueryString(String args,String jsonStr,String cellValue) {
		if (args == null) {
			return "";
		}
		String[] argArr = args.split(";");
		StringBuffer sb = new StringBuffer("");
		for (int i = 0; i < argArr.length; i++) {
			if (!"".equals(argArr[i])) {
				// split with limit -1 keeps a trailing empty default instead of dropping it.
				String pn = argArr[i].split(",",-1)[0];
				String pv = argArr[i].split(",",-1)[2];
				//用config值默认赋值，如果关联表达式有配置则取关联表达式（value()）值
				pv = resolveParamValue(jsonStr, pn,pv,cellValue);
				if (sb.length() == 0) {
					sb.append("?");
				} else {					
					sb.append("&");
				}
				sb.append(pn).append("=").append(Base64Util.Base64Encode(pv));
			}
		}

		return sb.toString();

	}

	/**
	 * 解析关联表达式，取得值
	 * @param jsonStr
	 * @param paramName
	 * @param defaultValue
	 * @param cellValue
	 * @return
	 */
	private static String resolveParamValue(String jsonStr, String paramName,String defaultValue,String cellValue){
		// Only the first relation whose param matches decides: an exp of exactly value() gives the
		// cell value, any other exp keeps the default. Unparseable JSON, including "", keeps the
		// default.
		String rlt = defaultValue;
		try {
			JSONArray relationArray = new JSONArray(jsonStr);
			for(int i=0;i<relationArray.length();i++){
				JSONObject jsObject = relationArray.getJSONObject(i);
				if(paramName.equals(jsObject.getString("param"))){
					if("value()".equals(jsObject.getString("exp"))){
						rlt = cellValue;
					}
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rlt;
	}
	
	/**
	 * <p>
	 * 函数名称：getExpValue
	 * </p>
	 * <p>
	 * 工作描述：获取表达式计算结果
	 * </p>
	 * @param cellValue
	 * @param json
	 * @return
	 * @return rlt
	 */
	public static String getExpValue(String cellValue, String json,byte type,String datasourceName) {
		JSONObject jo = null;
		// Definitions use ' for JSON quotes and ` for literal single quotes, e.g. {'exp':'`a`'}
		// becomes {"exp":"'a'"}.
		json = json.replace("'", "\"").replace("`", "'");
		String format = null;
		String codeCol = null;
		String displayCol = null;
		String dataset = null;
		String exp = null;
		try {
			// getString throws at the first missing key, so every key after it stays null; a
			// definition using format must therefore also contain exp.
			jo = new JSONObject(json);
			exp = jo.getString("exp");
			format = jo.getString("format");
			codeCol = jo.getString("codeCol");
			displayCol = jo.getString("displayCol");
			dataset = jo.getString("dataset");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String rlt = null;
		// Precedence is format, then expression, then code table; an empty result of any rule
		// falls back to the raw cell value.
		if (format != null && !"".equals(format.trim())) {
			rlt = getFormatValue(cellValue, format, type);
		} else if (exp != null && !"".equals(exp.trim())) {
			exp = toMapExp(exp);
			String tempValue = exp.replace("当前值",String.valueOf(cellValue));
			// Type codes above 6 get the value quoted as a string literal, while lower codes
			// insert it bare.
			if(type > 6) {
				tempValue = exp.replace("当前值","'"+cellValue+"'");
			}
			if(getCalcResult2(tempValue) != null) {
				rlt = getCalcResult2(tempValue).toString();
			}
		} else if (codeCol != null && !"".equals(codeCol) && displayCol != null && !"".equals(displayCol) && dataset != null && !"".equals(dataset)) {
			Map<String,String> table = loadCodeTable(datasourceName, dataset, codeCol, displayCol);
			rlt = table.get(cellValue);
		}
		if (rlt == null || "".equals(rlt)) {
			rlt = cellValue;
		}
		return rlt;
	}

	/**
	 * On a cache miss, the whole dataset is read; rows and column numbers are 1-based, hence the
	 * -1. Null cells are stored as "null". On failure, the partly filled table is returned but not
	 * cached, so the next call reloads it.
	 */
	private static Map<String,String> loadCodeTable(String datasourceName,String dataset,String codeCol,String displayCol) {
		String key = datasourceName + "_" + dataset + "_" + codeCol + "_" + displayCol;
		Map<String,String> table = codeTableCache.get(key);
		if(table == null) {
			try {
				table = new HashMap<String,String>();
				DataSet ds = com.ixrotor.ngr.data.managers.DataSetTools.getDataSet(datasourceName,dataset,null,true,"-1","-1");
				Object[] row;
				for(int i = 1;i<=ds.getRowCount();i++) {
					row = (Object[]) ds.getRowData(i);
					table.put(row[ds.getColNo(codeCol)-1] + "", row[ds.getColNo(displayCol)-1] + "");
				}
				codeTableCache.put(key, table);
			} catch(Exception e) {
				Logger.error("获取码表出错：" + e.getMessage());
			}
		}
		return table;
	}
	
	public static void removeTableDataSet(String datasourceName,String dataset) {
		// 缓存的key还带有codeCol和displayCol，按前缀移除
		String key = datasourceName + "_" + dataset + "_";
		Iterator<String> it = codeTableCache.keySet().iterator();
		while (it.hasNext()) {
			if (it.next().startsWith(key)) {
				it.remove();
			}
		}
	}
	
	@SuppressWarnings("static-access")
  private static String toMapExp(String exp) {
  	String tempExp = exp.trim().toLowerCase();
    if(tempExp.indexOf("map")!=-1 && tempExp.startsWith("map")){
    	int sp = exp.toLowerCase().indexOf("map(")+4;
     	String last = exp.substring(sp);
     	String result = "smap(当前值,";
     	result += last;
     	return result;
    }
    return exp;
  }
  

	/**
	 * Uses an empty context, so report parameters are not visible, and calculation exceptions
	 * propagate to the caller.
	 */
	public static Object getCalcResult2(String exp) {
    Context con = new Context();
    Expression paramTrueValue = new Expression(con, exp);
    Object result = paramTrueValue.calcExcelExp(con, false);
    return result;
  }
	
	public static String getFormatValue(String cellValue, String format, byte type) {
		// Negative type codes are treated as their positive value; a conversion or format failure
		// returns the original text.
		type = (byte) Math.abs(type);
		if (cellValue != null && !"".equals(cellValue.trim())) {
			Object value = null;
			try {
				value = Types.getProperData(type, cellValue);
				value = Variant2.format(value, format);
			} catch (Exception e) {
				value = cellValue;
			}
			return value.toString();
		}
		return cellValue;
	}
	
	/**
	 * Without the 当前值 placeholder, the result is false. E.g. 当前值&gt;100并且当前值&lt;200 with 150
	 * becomes 150>100 && 150<200.
	 */
	public static boolean getIsAlarm(String cellValue, String alermExp) {
		if (alermExp.indexOf("当前值") == -1) {
			return false;
		}
		alermExp = alermExp.replaceAll("&gt;", ">");
		alermExp = alermExp.replaceAll("&lt;", "<");
		alermExp = alermExp.replace("当前值", String.valueOf(cellValue));
		alermExp = alermExp.replaceAll("并且", " && ");
		alermExp = alermExp.replaceAll("或者", " or ");
		boolean alerm = evalCondition(alermExp);
		return alerm;
	}
	
	/**
	 * Only a result whose text equals true, ignoring case, counts; null, "null", any other value
	 * and any exception give false.
	 */
	private static boolean evalCondition(String exp) {
		boolean flag = false;
		try {
			Context con = new Context();
			Expression paramTrueValue = new Expression(con, exp);
			Object result = Variant2.getValue(paramTrueValue.calculate(con, false),false,false);
			// 值为null时视为false
			if(result == null || "null".equals(result.toString())) return flag;
			flag = Boolean.parseBoolean(result.toString()); 
		} catch (Exception e) {
		}
		return flag;
	}
}
