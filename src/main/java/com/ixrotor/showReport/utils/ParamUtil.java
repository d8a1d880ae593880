/*
 * Builds the parameter map used to show a report by layering several sources.
 * initStyleConfigParams starts from defaults that initGlobalReportStyleConfig reads from the
 * showReport configuration; for a numeric resource id, loadResInfoParams adds fields and extra
 * parameters from the t_res table. getRequestParams and getSchemaParams collect request and schema
 * parameters, mergeParamMap lays them over the style map, and decodeParams optionally decodes
 * values. The map-building methods are static synchronized, so they run one at a time on the class
 * lock.
 */
package com.ixrotor.showReport.utils;

import com.runqian.mis2.sysmanage.resmanage.domain.ResInfo;
import com.runqian.mis2.util.DBAccess;
import com.ixrotor.common.schema.SchemaDefine;
import com.ixrotor.common.schema.SchemaPool;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.console.model.ConfigModel;
import com.ixrotor.console.model.ConfigModelFactory;

import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ParamUtil {
	/**
	 * Has the single key auto, holding the last loaded default map; each global load replaces this
	 * map and never reads it.
	 */
	private static Map<String,Map> styleCache;
	
	/**
	 * 初始化showReport.xml中配置的默认参数
	 * @param isReedCache 未使用
	 * @return
	 */
	public static synchronized Map<String,Map> initGlobalReportStyleConfig(boolean isReedCache) throws Throwable{
		Map<String, String> tempMap = new HashMap<String, String>();
		ConfigModel configModel = ConfigModelFactory.getModel("showReport");
		configModel.load();
		tempMap = configModel.getConfigs();
		
		// Only the paramsData entry is used. The result map is rebuilt from it, read first as a
		// JSON object whose values are taken as strings.
		String temp = tempMap.get("paramsData");
		tempMap = new HashMap<String, String>();
		if(temp!=null){
			try {
				JSONObject tempJson = new JSONObject(temp);
				String[] tempName = JSONObject.getNames(tempJson);
				for (int i = 0; i<tempName.length; i++) {
					tempMap.put(tempName[i], tempJson.getString(tempName[i]));
				}
			} catch (Throwable e) {
				//如果表达式中有问题  就抛异常  然后以别的方式继续做
				String[] strs = temp.split(";");
				if(strs!=null){
					for (int i = 0; i < strs.length; i++) {
						try{
							// The limit of 2 splits at the first '=' only, so 'b=x=y' stores
							// b→x=y; an entry without '=' throws on tmp[1] and is skipped.
							String[] tmp = strs[i].split("=",2);
							tempMap.put(tmp[0], tmp[1]);
						}catch(Exception ne){}
					}
				}
			}
		}
		// The cache is rebuilt even when paramsData is absent, and auto then maps to an empty map.
		styleCache = new HashMap<String,Map>();
		styleCache.put("auto", tempMap);
		return styleCache;
	}
	
	/**
	 * 获取请求中带入的参数
	 * @param request
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static synchronized Map<String,String> getRequestParams(HttpServletRequest request) throws UnsupportedEncodingException {
		Map<String,String> tempMap = new HashMap<String,String>();
		Enumeration enu = request.getParameterNames();
		// Until a name or value containing a Chinese ideograph is seen, each pair is rebuilt by
		// reading its ISO-8859-1 bytes as UTF-8. From the first such pair on, the remaining pairs
		// are kept as the request returned them.
		boolean flag = true;//检测是否是Linux乱码参数
		while (enu.hasMoreElements()) {
			String paraName = (String) enu.nextElement();
			String paramValue = request.getParameter(paraName);
			if (flag){
				//汉字型参数或参数值编码后再检测误判为没有乱码
				if(!isContainsChinese(paraName)&&!isContainsChinese(paramValue)){//解决URL传参Linux中文乱码问题
					paraName = new String(paraName.getBytes("ISO-8859-1"), "UTF-8");
					paramValue = new String(paramValue.getBytes("ISO-8859-1"), "UTF-8");
				}else{
					flag = false;
				}
			}
			tempMap.put(paraName, paramValue);
		}
		return tempMap;
	}
	
	/**
	 * 获取schemaId 中配置的参数
	 * @param schemaId
	 * @return
	 */
	public static synchronized Map<String,String> getSchemaParams(String schemaId) {
		Map<String,String> tempMap = new HashMap<String,String>();
		// A null or empty id gives a new empty map; otherwise the map from the schema's
		// getAttributes is returned as is.
		if(schemaId!=null && !"".equals(schemaId)){
			SchemaDefine schema = SchemaPool.getSchema(schemaId);
			tempMap = schema.getAttributes();
		}
		return tempMap;
	}
	
	/**
	 * styleMap初始化配置信息,参数获取的大管家~~~
	 * @param requestMap
	 * @return
	 */
	public static synchronized Map<String,String> initStyleConfigParams(Map<String,String> requestMap) throws Exception{
		// sys_fid takes priority over resID, and each counts only when it is non-empty.
		String resid = getValueFromParamMap(requestMap, "sys_fid", getValueFromParamMap(requestMap, "resID", ""));
		Map<String,Map> globalMap = null;
		// If loading the defaults throws, an empty cache is installed and styleMap starts empty.
		try{
			globalMap = initGlobalReportStyleConfig(true);
		}catch(Throwable t){
			styleCache = new HashMap<String,Map>();
			globalMap = styleCache;
		}
		Map<String,String> styleMap = globalMap.get("auto");
		if(styleMap==null){
			styleMap = new HashMap<String,String>();
		}else{
			// The copy keeps this request's additions out of the cached defaults.
			styleMap = new HashMap<String,String>(styleMap); 
		}
		String useModel = getValueFromParamMap(requestMap, "usemodel", "");
		String classInstance = getValueFromParamMap(requestMap, "conf_showReportClass", "");
		//判断当前调用客户端 是从平台调用还是 独立调用
		boolean flag = true;
		// "".endsWith(resid) is true only for an empty resid; a non-numeric resid such as 'abc'
		// also clears flag through the parse below.
		if(resid==null || "".endsWith(resid)){
			flag = false;
		}else{
			try{
				Integer.parseInt(resid);
			}catch(Exception e){
				flag = false;
			}
		}
		// styleMap is returned without resource data in alone mode, when the class parameter names
		// the V5 component, or when resid is not an integer. If loading the resource fails,
		// styleMap is returned as it then stands.
		if("alone".equals(useModel) || "com_ixrotor_showReport_ShowReportV5".equals(classInstance) || !flag){
			return styleMap;
		}else{
			try{
				return ParamUtil.loadResInfoParams(resid,styleMap,requestMap);
			}catch(Throwable t){
				return styleMap;
			}
		}
	}
	
	/**
	 * 根据resId获取平台传递的参数
	 * @param resId
	 * @return
	 * @throws Throwable 
	 */
	private static synchronized Map<String,String> loadResInfoParams(String resId,Map<String,String> globalMap,Map<String,String> requestMap) throws Throwable{
		// The text "null" marks that no SYS_BACK2 value was read; a query that finds no row leaves
		// it, and parsing below is skipped.
		String paraval = "null";
		ResInfo ri = new ResInfo();
		DBAccess dba = null;
		try {
			dba = new DBAccess();
			// Each matching row overwrites the resource entries in the map, so when several rows
			// match, the last one wins.
			ResultSet rs = dba.executeQuery("select * from t_res where RES_ID="+resId);
			while(rs.next()){
				ri.setResID(rs.getInt("res_id")) ;
				ri.setResOrder(rs.getInt("res_order")) ;
				ri.setResFatherID(rs.getInt("res_fatherid")) ;
				ri.setResType(rs.getInt("res_type")) ;
				ri.setResName(rs.getString("res_name")==null?"":rs.getString("res_name")) ;
				ri.setResDes(rs.getString("res_des")==null?"":rs.getString("res_des")) ;
				ri.setResPath(rs.getString("res_path")==null?"":rs.getString("res_path")) ;
				ri.setResHaspostil(rs.getString("Res_HasPostil")==null?"":rs.getString("Res_HasPostil")) ;
				ri.setResIsAbsolute(rs.getInt("res_isabsolute")) ;
				ri.setResIsLeaf(rs.getInt("res_isleaf")) ;
				ri.setResIsMenu(rs.getInt("res_ismenu")) ;
				ri.setResCreator(rs.getString("res_creator")==null?"":rs.getString("res_creator")) ;
				ri.setResIsEncodePath(rs.getInt("res_isencodepath")) ;
				ri.setResappointResID(rs.getInt("res_appointresid")) ;
				ri.setResGradePath(rs.getString("res_gradepath")==null?"":rs.getString("res_gradepath")) ;
				ri.setResIsInherit(rs.getInt("res_isinherit")) ;
				ri.setSysStatu(rs.getInt("sys_statu")) ;
				ri.setResHasArg(rs.getInt("res_hasarg")) ;
				ri.setResShowLeaf(rs.getInt("res_showleaf")) ;
				ri.setResOpenWith(rs.getInt("res_openwith")) ;
				ri.setResUrlTarget(rs.getString("res_urltarget")==null?"":rs.getString("res_urltarget")) ;
				ri.setResCreateDate(rs.getString("res_createdate")==null?"":rs.getString("res_createdate")) ;
				ri.setResModifyDate(rs.getString("res_modifydate")==null?"":rs.getString("res_modifydate")) ;
				ri.setResModifyuser(rs.getString("res_modifyuser")==null?"":rs.getString("res_modifyuser")) ;
				ri.setResAlias(rs.getString("res_alias")==null?"":rs.getString("res_alias"));
				ri.setResDomainID(rs.getInt("res_domain_id")) ;
				ri.setResServerPath(rs.getString("res_server_path")==null?"":rs.getString("res_server_path"));
				
				
				//加入参数信息
				paraval = rs.getString("SYS_BACK2");
				//加上文件信息
				globalMap.put("resName", ri.getResName());
				globalMap.put("raq", ri.getResName()); //平台返回的是raq参数值而不是represName
				globalMap.put("sys_docType", ri.getResType()+"");
				globalMap.put("resType", ri.getResType()+"");
				globalMap.put("saveAsName", ri.getResName());
				globalMap.put("res_server_path", ri.getResServerPath());
			}
		} catch (Exception ex) {
			ex.printStackTrace() ;
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
		//把平台传递的参数串解析到map中
		if(paraval!=null&&!"null".equals(paraval)){
			try{
				JSONObject json = null;
				try{
					json = new JSONObject(paraval);
					Iterator iter = json.keys();
					while(iter.hasNext()) {
						String key = iter.next().toString();
						String paravalue = json.getString(key.toString());
						globalMap.put(key, paravalue);
					}
				}catch(Exception jsonE){
					String[] strs = paraval.split(",");
					for(int i = 0;i<strs.length;i++){
						// Splits on every ':', so only the text between the first and second ':'
						// is kept; for example, 'path:c:/x' stores path→c. An entry without ':'
						// stores its name with an empty value.
						String[] temp = strs[i].split(":");
						if(temp.length>1){
							// jsFiles is appended to any existing value with ';' instead of
							// replacing it; for example, a.js then b.js gives a.js;b.js.
							if("jsFiles".equals(temp[0])){
								String value = globalMap.get(temp[0]);
								if(value==null || "".equals(value)){
									value = temp[1];
								}else{
									value += ";" + temp[1];
								}
								globalMap.put(temp[0], value);
							}else{
								globalMap.put(temp[0], temp[1]);
							}
						}else{
							globalMap.put(temp[0], "");
						}
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return globalMap;
	}
	
	
	/**
	 * @param paramMap 将requestParamsMap、schemaParamsMap合并
	 * @return
	 */
	public static synchronized Map<String,String> mergeParamMap(Map<String,Map<String,String>> paramMap){
		// If the request map or the schema map is missing, a NullPointerException is thrown.
		Map<String,String> requestParamsMap = paramMap.get("requestParamsMap");
		Map<String,String> schemaParamsMap = paramMap.get("schemaParamsMap");
		Map<String,String> styleMap = paramMap.get("styleMap");
		//requestParamsMap 的参数都放到schemaParamsMap 里面 有一个先后顺序
		Set<String> keySet = requestParamsMap.keySet();
	    Iterator it = keySet.iterator();
	    while(it.hasNext()){//参数优先级：请求中带的 --> schemaId 里面的 --> 默认配置文件里面的
	    	String key = (String)it.next();
	    	// Request values overwrite schema values inside the caller's schema map, so that map
	    	// is changed.
	    	schemaParamsMap.put(key, requestParamsMap.get(key));
	    }
	    //将合并完的参数放到styleMap中
		Set<String> keySet2 = schemaParamsMap.keySet();
	    Iterator it1 = keySet2.iterator();
	    while(it1.hasNext()){
	    	String key = (String)it1.next();
	    	// For jsFiles, the merged value is appended after the style value with ';', and an
	    	// empty merged value keeps the style value. Every other key replaces the style value,
	    	// even with null.
	    	if("jsFiles".equals(key)){
	    		//jsFiles追加到styleMap中已有的js文件之后
				String value = styleMap.get(key);
				String value2 = schemaParamsMap.get(key);
				if(value2==null || "".equals(value2)){
				}else{
					if(value==null || "".equals(value)){
						value = value2;
					}else{
						value += ";" + value2;
					}
				}
				styleMap.put(key, value);
			}else{
				styleMap.put(key, schemaParamsMap.get(key));
			}
	    }
		return styleMap;
    }
	
	
	/**
	 * 判断当前是否需要部分参数解密(非加密是全参数解密)
	 * @param map
	 * @return
	 */
	public static synchronized Map decodeParams(Map<String,String> map){
		Object encodeAllParam = map.get("encodeAllParam");
		Object encodeParamName = map.get("encodeParamName");
		// With encodeAllParam=yes, every value, including this flag, goes through Base64Decode,
		// and a value that fails keeps its text. Otherwise only the comma-separated names in
		// encodeParamName, plus six fixed names, go through autoDecode.
		if ("yes".equals(encodeAllParam)) {
			Set<String> keySet = map.keySet();
		    Iterator it = keySet.iterator();
		    while(it.hasNext()){
		    	String key = (String)it.next();
		    	try {
					map.put(key, Base64Util.Base64Decode(map.get(key)));
				} catch (Exception e) {}
		    }
		} else {
			if (encodeParamName != null) {
				String[] names = encodeParamName.toString().split(",");
				for (int i = 0; i < names.length; i++) {
					String key = names[i];
					try {
						map.put(key, autoDecode(map.get(key)));
					} catch (Exception e) {}		
				}
			}
			// This map form keeps a decoded value only when it contains no carriage return, and it
			// does not check the first character the way the string form does.
			autoDecode("resName",map);
			autoDecode("raq",map);
			autoDecode("arg",map);
			autoDecode("rpg",map);
			autoDecode("serverPath",map);
			autoDecode("fileNameWithPathB64",map);
		}
		return map;
	}
	
	/**
	 * 自动判断参数格式并解码
	 * @param paramName
	 * @param map
	 */
	public static void autoDecode(String paramName,Map<String,String> map){
		// A value counts as encoded only if it has no '/', is longer than 2 characters, is not all
		// digits, and re-encoding the decoded text gives back exactly the same string. A missing
		// key throws on value.contains, and the map is left unchanged.
		try {
			String value = map.get(paramName);

			if(value.contains("/"))return;
			if(value.length()<=2  || isNumeric(value))return;//明显不是加密的
			
			String temp = Base64Util.Base64Decode(map.get(paramName));

			//解码结果中含回车的不视为加密参数
			String regex = "\r";
			if(!temp.contains(regex)){ 
				
				String str = Base64Util.Base64Encode(temp);
				
				if(str.equals(value)){
					map.put(paramName, temp.trim());
				}
			}
		} catch (Exception e) {//解析失败，则不管
		}
	}
	/**
	 * Returns the input unchanged unless it passes the same checks as the map form and the decoded
	 * text starts with a letter, a digit, '/', '\\', '{' or '='. In that case the trimmed decoded
	 * text is returned. An empty decoded text throws on charAt, and the input is returned.
	 */
	public static String autoDecode(String paramValue){
		try{
			if(paramValue.contains("/"))return paramValue;
			if(paramValue.length()<=2 || isNumeric(paramValue))return paramValue;//明显不是加密的
			String temp = Base64Util.Base64Decode(paramValue);
				String str = Base64Util.Base64Encode(temp);
				if(!str.equals(paramValue)){
					return paramValue;
				}
				int i = 0;
				if(Character.isLetter(temp.charAt(i)) || (temp.charAt(i) >= '0' && temp.charAt(i) <= '9')){
					paramValue = temp.trim();
				}else if(temp.charAt(i) == '/' || temp.charAt(i)=='\\'){
					paramValue = temp.trim();
				}else if(temp.charAt(i) == '{' || temp.charAt(i)=='='){//包含json参数格式，也是解密参数
					paramValue = temp.trim();
				}
				return paramValue;
		} catch (Exception e) {//解析失败，则不管
			return paramValue;
		}
	}
	
	/**
	 * 判读Map中是否包含数据
	 * @param map
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static String getValueFromParamMap(Map<String,String> map, String key,String defaultValue){
		// Both null and empty values fall back to defaultValue, so an empty parameter never hides
		// the default.
		String rtnValue = defaultValue;
		if(map.get(key)!=null && !"".equals(map.get(key))){
			rtnValue = map.get(key);
		}
		return rtnValue;
	}
	
	/**
	 * 判断字符串是否为数字
	 * @param str
	 * @return
	 */
	public static boolean isNumeric(String str){ 
	    try{ 
	        // '*' also matches the empty string, so "" counts as numeric; only ASCII digits match,
	        // with no sign or decimal point, and null throws and returns false.
	        Pattern pattern = Pattern.compile("[0-9]*"); 
	        Matcher isNum = pattern.matcher(str);
	        if( !isNum.matches() ){
	            return false; 
	        } 
	        return true; 
	    }catch(Exception e){ 
	        return false; 
	    } 
	}
	
	/**
	 * 判断字符串是否包含汉字
	 * @param str
	 * @return
	 */
	public static boolean isContainsChinese(String str){
		boolean rtn = false;
	    String regEx = "[\\u4e00-\\u9fa5]";  
	    Pattern p = Pattern.compile(regEx);  
	    Matcher m = p.matcher(str);
	    if(m.find()){
	    	rtn = true;
	    }
	    return rtn;
	}
}
