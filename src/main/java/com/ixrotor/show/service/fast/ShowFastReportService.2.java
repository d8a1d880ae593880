package com.ixrotor.show.service.fast;

import com.runqian.mis2.access.UserInfo;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.view.html.LinkUrlListener;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.cache.ReportCacheDataManager;
import com.ixrotor.show.cache.fast.FastReportCacheDataManager;
import com.ixrotor.show.config.ShowConfig;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.service.ACommonQueryOper;
import com.ixrotor.show.service.IUpdateConfigDoc;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.show.utils.ArrayUtils;
import com.ixrotor.show.utils.CommonUtils;
import com.ixrotor.show.utils.ParamUtils;
import com.ixrotor.showReport.utils.ShowReportUtils;
import com.ixrotor.view.listener.LinkForSecListener;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowFastReportService extends ShowReportService {

	private LinkUrlListener linkUrlListener = new LinkForSecListener();

	private HttpServletRequest servletRequest;

    private void buildRowIndexes(FastReportCacheDataManager cacheDataManager, List allData, int levelCount,
			int statPosition, List statsList) throws Exception {
		cacheDataManager.initRowState(allData, levelCount, statsList);
		FastReportConfig config = cacheDataManager.getReportConfig();
		int groupStyle = config.getGroupStyle();
		if (config.isShowDetails()) {
			levelCount++;
		}
		int index = 0;
		for (int level = 0; level < levelCount; level++) {
			if (config.isShowDetails()) {
				index = levelCount - level - 1;
			} else {
				index = levelCount - level;
			}
			Object[][] orgiData = (Object[][]) allData.get(index);
			if (level == 0) {
				Object[][] orgiTotalData;
				if (statPosition == 0) {
					cacheDataManager.addRowIndexRecode(0, 0, orgiData.length - 1, statPosition);
				} else if (statPosition == 1) {
					orgiTotalData = getTotalRowData(cacheDataManager);
					orgiData = ArrayUtils.concat(orgiData, ArrayUtils.subArray(orgiTotalData, 1, 1));
					cacheDataManager.insertRowState(-1, cacheDataManager.getRowState().size(), 1, (byte) -2);
					cacheDataManager.addRowIndexRecode(0, 0, orgiData.length - 1, statPosition);
				} else if(statPosition == 2){
					orgiTotalData = getTotalRowData(cacheDataManager);// 添加合计到数据下侧末尾
					orgiData = ArrayUtils.concat(orgiData, ArrayUtils.subArray(orgiTotalData, 1, 1));
					cacheDataManager.insertRowState(-1, cacheDataManager.getRowState().size(), 1, (byte) -2);
					cacheDataManager.addRowIndexRecode(0, 0, orgiData.length - 1, statPosition);
				}
				allData.set(index, orgiData);
			} else {
				fillLevelRows(cacheDataManager, orgiData, level, groupStyle, statsList);
			}
		}
	}

	public void createCacheDataManager1(Document doc, String reportID, String userID, HttpServletRequest request) {
		try {
			HttpSession session = request.getSession();
			int tempId = -1;
			try {
				tempId = Integer.parseInt(reportID);
			} catch (Exception e) {
			}
			String cacheDataManagerName = ParamUtils.getParameter(request, "cacheDataManagerName", true);
			String cacheFileParam = ParamUtils.getParameter(request, "cacheFileDir", true);
			if (cacheFileParam == null || cacheDataManagerName == null) {
				String configFile = "/WEB-INF/showConfig.xml";
				configFile = PathUtils.getGezRealPath(request, configFile);
				ShowConfig.init(configFile);
				cacheFileParam = ParamUtils.getParameter(request, "cacheFileDir", true);
				cacheDataManagerName = ParamUtils.getParameter(request, "cacheDataManagerName", true);
			}
			String cacheFileDir = CommonUtils.getAbsolutePath(request, cacheFileParam);

			if (doc != null) {
				Object obj = session.getAttribute(cacheDataManagerName);
				if (obj == null) {
					obj = new HashMap<String, ReportCacheDataManager>();
				}
				Map<String, ReportCacheDataManager> cacheDataManagerMap = (Map<String, ReportCacheDataManager>) obj;
				IUpdateConfigDoc iuc = new CustomUpdateConfigDoc(doc);
				iuc.changeAllFieldsToSelectField();
				addParamsToDoc(request, doc);
				addCommonQueryToDoc(request, doc);
				Map<String, Object> customMap = new HashMap<String, Object>();
				customMap.put("request", request);
				FastReportCacheDataManager result = new FastReportCacheDataManager(doc, cacheFileDir, reportID, userID,
						customMap);
				cacheDataManagerMap.put(reportID, result);
				session.setAttribute(cacheDataManagerName, cacheDataManagerMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	private Document loadReportDocument(HttpServletRequest request) throws Exception {
		String reportId = ParamUtils.getParameter(request, "resID", true);
		String reportPath = ParamUtils.getParameter(request, "fastReportDir", true);
		String serverPath = ParamUtils.getParameter(request, "serverPath", true);
		Document doc = null;

		try{
			doc = ShowReportUtils.getFastPivotDocument(reportId, reportPath, serverPath);
		}catch(Exception e){
			doc = ShowReportUtils.getDocumentByReportDefineId(getReportDefineId(request), doc);
		}

		IUpdateConfigDoc iuc = new CustomUpdateConfigDoc(doc);
		iuc.changeAllFieldsToSelectField();
		addParamsToDoc(request, doc);
		applyQueryToDoc(request, doc);
		return doc;
	}

	private void applyQueryToDoc(HttpServletRequest request, Document doc) {
		String query = ParamUtils.getParameterFromRequest(request, "query", true, "");
		if(query == null || "".equals(query.trim())){
			return;
		}
		try{
			JSONObject jo = new JSONObject(query);
			if(jo.has("sql")){
				addCommonQueryToDoc(request, doc);
			}else{
				ACommonQueryOper aqo = new FastCommonQueryOper(doc, request);
				aqo.saveCommonQuery();
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}



	@Override
	protected void addCommonQueryToDoc(HttpServletRequest request, Document doc) {

		try {
			String query = ParamUtils.getParameterFromRequest(request, "query", true, "");
			if (query == null || query.length() < 2)
				return;
			JSONObject json = new JSONObject(query);

			if (json.has("condition")) {
				FastReportConfig fastConfig = getFastReportConfig(request);
				FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) fastConfig.getCacheDataManager();
				Context ctx = cacheDataManager.getContext();
				if (ctx == null) {
					cacheDataManager.initContext(request);
					ctx = cacheDataManager.getContext();
				}
				JSONObject condJSON = json.getJSONObject("condition");
				String[] names = JSONObject.getNames(condJSON);
				if (names != null) {
					for (String name : names) {
						ctx.setParamValue(name, condJSON.get(name));
					}
				}

				Element root = doc.getRootElement();
				if(root.getChild("querys")!=null && root.getChildText("querys").length()>1){
				JSONObject querys = new JSONObject(Base64Util.Base64Decode(root.getChildText("querys")));
				JSONObject _query = this.changeCommonQueryDefaultValue(querys, condJSON);
				root.removeChild("querys");
				Element querysElement = new Element("querys");
				querysElement.setText(Base64Util.Base64Encode(_query.toString()));
				root.addContent(querysElement);
				}

				Element dataset = null;
				Element datasetsNode = root.getChild("datasets");
				if (datasetsNode != null) {
					dataset = datasetsNode.getChild("dataset");
				}
				if (dataset == null) {
					dataset = root.getChild("dataset");
				}
				Element macrosNode = dataset.getChild("macros");
				if (macrosNode != null) {
					List<Element> macrosList = macrosNode.getChildren("macro");
					for (int f = 0; f < macrosList.size(); f++) {
						Element macroNode = macrosList.get(f);
						String paramName = macroNode.getTextTrim().replace("@", "");
						if (condJSON.has(paramName)) {
							Object o = condJSON.get(paramName);
							if (o != null && !"".equals(o)) {
								macroNode.setAttribute("defaultValue", o.toString());
								ctx.setMacroValue(paramName, o.toString());
							}
						}
					}
				}
			}
			if (json.has("query")) {
				JSONObject jo = null;
				jo = json.getJSONObject("query");
				JSONArray sqlJSON = jo.getJSONArray("sql");
				for (int i = 0; i < sqlJSON.length(); i++) {
					JSONObject jsonObjMcro = (JSONObject) sqlJSON.get(i);
					String value = jsonObjMcro.getString("value");
					value = removePrefix(value, doc);
					jsonObjMcro.put("value", value);
				}
				Element root = doc.getRootElement();
				root.removeChild("commonQueryCondition");
				Element commonQuery = new Element("commonQueryCondition");
				commonQuery.setText(Base64Util.Base64Encode(jo.toString()));
				root.addContent(commonQuery);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String saveQuerysToDoc(HttpServletRequest request)throws Exception{

		FastReportConfig frConfig = getFastReportConfig(request);
		Document doc = frConfig.getDoc();
		addCommonQueryToDoc(request, doc);
		Map<String, Object> customMap = new HashMap<String, Object>();
		customMap.put("request", request);

		frConfig.reload(doc, customMap);


		String result = "{\"result\":\"success\"}";
		return result;

	}

	public FastReportConfig getFastReportConfig(HttpServletRequest request) {
		FastReportConfig fastReportConfig = null;
		String reportDefineId = getReportDefineId(request);
		String reportId = ParamUtils.getParameter(request, "resID", true);
		String userId = (String) request.getSession().getAttribute("userId");
		String refreshData = ParamUtils.getParameter(request, "refresh", false);
		String setJson = ParamUtils.getParameter(request, "setJson", true);
		String cacheFileDir = CommonUtils.getAbsolutePath(request, ParamUtils.getParameter(request, "cacheFileDir", true));

		if (reportDefineId != null) {
			fastReportConfig = (FastReportConfig) ReportConfigManager.getInstance().getReportConfig(reportDefineId);
		} else {
			try {
				Document doc = loadReportDocument(request);
				Map<String, Object> customMap = new HashMap<String, Object>();
				customMap.put("request", request);
				fastReportConfig = new FastReportConfig(doc, customMap);
				reportDefineId = ReportConfigManager.getInstance().cacheReportConfig(fastReportConfig);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Document doc = null;
		JSONObject json = null;
		Context ctx = null;
		FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) fastReportConfig
				.getCacheDataManager();

		if ("no".equals(refreshData) && cacheDataManager != null) {
			ctx = cacheDataManager.getContext();
			doc = fastReportConfig.getDoc();
			cacheDataManager.clearCache();
			cacheDataManager = null;
		}
		if (cacheDataManager == null) {
			Map<String, Object> customMap = new HashMap<String, Object>();
			customMap.put("request", request);
			try {
				if (setJson != null) {
					json = new JSONObject(setJson);
					if (json.has("colName")) {
						String key = json.getString("colName");
						key = Base64Util.Base64Decode(key);
						json.getString("sort");
						String hideCol = json.getString("inVisible");
						String clearHid = json.getString("clearHid");
						JSONArray arr = json.getJSONArray("filterData");
						JSONArray fieldArr = new JSONArray();
						String where = "";
						if (arr.length() > 0) {
							where = Base64Util.Base64Decode(arr.getString(0));
							for (int ii = 1; ii < arr.length(); ii++) {
								where = where + "," + Base64Util.Base64Decode(arr.getString(ii)) + "";
							}
						}
						List<String> hidFiles = fastReportConfig.getInVisibleCols();
						JSONObject tmpObj = null;
						if ("true".equals(clearHid)) {
							for (int ii = 0; ii < hidFiles.size(); ii++) {
								if (!key.equals(hidFiles.get(ii))) {
									tmpObj = new JSONObject();
									String _key = (String)fastReportConfig.getDispFieldMap().get(hidFiles.get(ii));
									tmpObj.put("name", _key!=null? _key : (String) hidFiles.get(ii));
									tmpObj.put("inVisible", "false");
									tmpObj.put("data", "");
									fieldArr.put(tmpObj);
								}
							}
						}
						tmpObj = new JSONObject();
						tmpObj.put("name", key);
						if ("true".equals(hideCol)) {
							tmpObj.put("inVisible", "true");
						} else {
							tmpObj.put("inVisible", "false");
						}
						tmpObj.put("data", where);
						fieldArr.put(tmpObj);
						FastDocOperate fdo = new FastDocOperate(doc, request);
						fdo.setFilterInfo(fieldArr);
					}
					Map<String, String> map = fastReportConfig.getOrderMap();
					if (json.has("colName")) {
						String key = json.getString("colName");
						key = Base64Util.Base64Decode(key);
						String sort = json.getString("sort");
						Map<String,String> tempMap=fastReportConfig.getDispFieldMap();
						Iterator<String> iter=map.keySet().iterator();
						List<String> grouplist=fastReportConfig.getGroupFields();
						List<String> tempList=new ArrayList<String>();
						if(grouplist.contains(key)==false){
							while(iter.hasNext()) {
								String it = iter.next();
								if(grouplist.contains(it)==false){
									tempList.add(it);
								}
							}
						}
						iter=tempMap.keySet().iterator();
						while(iter.hasNext()) {
							String a=iter.next();
							if(key.equals(a)){
								key=tempMap.get(a);
							}
						}
						for(int i=0;i<tempList.size();i++){
							map.remove(tempList.get(i));
						}
						if ("asc".equals(sort.toLowerCase())) {
							map.put(key, "asc");
						} else if ("desc".equals(sort.toLowerCase())) {
							map.put(key, "desc");
						}
						fastReportConfig.reload(doc, customMap);
						fastReportConfig.setOrderMap(map);
					}
					cacheDataManager = new FastReportCacheDataManager(reportDefineId, cacheFileDir, reportId, userId,
							customMap);
				} else {
					cacheDataManager = new FastReportCacheDataManager(reportDefineId, cacheFileDir, reportId, userId,
							customMap);
				}
			} catch (JSONException e1) {
				cacheDataManager = new FastReportCacheDataManager(reportDefineId, cacheFileDir, reportId, userId,
						customMap);
			}
			if (ctx != null) {
				cacheDataManager.setContext(ctx);
				fastReportConfig.setParamValue(cacheDataManager.getContext());
			} else {
				cacheDataManager.initContext(request);
			}
		}
		fastReportConfig.setCacheDataManager(cacheDataManager);
		return fastReportConfig;
	}



	/**
	 * 快速报表保存操作
	 */
	public String saveReportConfigDocument(HttpServletRequest request, HttpServletResponse response) throws Throwable {
		JSONObject result = new JSONObject();

		try {

			FastReportConfig frConfig = getFastReportConfig(request);
			Document doc = frConfig.getDocument();
			cleanRootElement(doc.getRootElement());

			Base64Util.Base64Decode("colWidthStr", request);
			updateRootElement(doc.getRootElement(), request, frConfig);

            UserInfo ui = (UserInfo)request.getSession().getAttribute("sys_UserInfo");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date(System.currentTimeMillis());
            String currentTime = sdf.format(date);


            String operation = request.getParameter("operation");
			if ("save_as".equals(operation)) {

				String filePath = request.getParameter("filePath");
				String fileName = request.getParameter("fileName");
				String fileExtName = request.getParameter("fileExtName");
				String realFilePath = filePath + "/" + fileName + "." + fileExtName;
				realFilePath = realFilePath.replace("\\", "/");
				realFilePath = realFilePath.replace("//", "/");

				Map<String, Object> resourceParams = new HashMap();
				resourceParams.put("order", request.getParameter("order"));
				resourceParams.put("fatherId",  request.getParameter("resDirId"));
				resourceParams.put("type", 12);
				resourceParams.put("name",  request.getParameter("resName"));
				resourceParams.put("description",  request.getParameter("resDes"));
				resourceParams.put("path", "/mis2/fastReport/jsbb/fastreport.jsp?usemodel=integrat&resName="+ Base64Util.Base64Encode(request.getParameter("resName"))+"&sys_docType=12");
				resourceParams.put("isLeaf", 1);
				resourceParams.put("isEncodePath", 0);
				resourceParams.put("hasArg", 0);
				resourceParams.put("inherited", 1);
				resourceParams.put("sysStatus", 1);
				resourceParams.put("haspostil", 0);
				resourceParams.put("isAbsolute", 1);
				resourceParams.put("isMenu", 0);
				resourceParams.put("creator", ui.getUserId());
				resourceParams.put("showLeaf", 0);
				resourceParams.put("urlTarget", 0);
				resourceParams.put("appointResId", 0);
				resourceParams.put("modifyUser", ui.getUserId());
				resourceParams.put("createDate", currentTime);
				resourceParams.put("modifyDate", currentTime);
				resourceParams.put("openWith", 0);
				resourceParams.put("alias", "");
				resourceParams.put("domainId", 0);
				resourceParams.put("serverPath", realFilePath);
				Map<String, Object> entityParams = new HashMap<String, Object>();
				entityParams.put("realFilePath", realFilePath);
				entityParams.put("configDoc", doc);
				result.put("status", "success");
			} else {
				Map<String, Object> resourceParams = new HashMap();
				int id = -1;
				try{
					id = Integer.parseInt(ParamUtils.getParameter(request, "resID", true));
				}catch(Exception e){}
				resourceParams.put("id", id);
				resourceParams.put("modifyTime", new Date().getTime());
				resourceParams.put("modifyUser", ui.getUserId());
	            resourceParams.put("modifyDate", currentTime);

				String resource = invokeResourceService(resourceParams);
				if("saveAs".equals(resource)){
					result.put("status", "fail");
					result.put("message", "该资源修改冲突，需要另存为新资源。");
				}else{
					String realFilePath = ParamUtils.getParameter(request, "serverPath", true);
					Map<String, Object> entityParams = new HashMap<String, Object>();
					entityParams.put("realFilePath", realFilePath);
					entityParams.put("configDoc", doc);
					result.put("status", "success");
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			try {
				result.put("status", "fail");
				result.put("message", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result.toString();
	}

	private String invokeResourceService(Map<String, Object> resourceParams){
		String resource = "";
		try {
			Class<?> cla = null;
			cla = Class.forName("com.fendavik.resource.service.GroupReportResourceService");
			Method method = cla.getMethod("resourceService", new Class[] {Map.class});
			Object[] params = new Object[1];
			params[0] = resourceParams;
			resource = (String)method.invoke(cla.newInstance(), params);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return resource;
	}



}
