package com.ixrotor.show.service.fast;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.view.html.LinkUrlListener;
import com.ixrotor.show.cache.fast.FastReportCacheDataManager;
import com.ixrotor.show.config.ShowConfig;
import com.ixrotor.show.data.engine.CustomDataSetDataEngine;
import com.ixrotor.show.data.engine.DataEngineFactory;
import com.ixrotor.show.data.engine.IDataEngine;
import com.ixrotor.show.domain.Pointer;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.exporter.Exporter;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.show.utils.ArrayUtils;
import com.ixrotor.show.utils.CommonUtils;
import com.ixrotor.show.utils.ParamUtils;
import com.ixrotor.showReport.record.SRPerfRecord;
import com.ixrotor.view.listener.LinkForSecListener;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * easy报表服务类
 * 
 */
public class ShowFastReportService extends ShowReportService {

	private HttpServletRequest _$1;
	private LinkUrlListener _$2 = new LinkForSecListener();

	public String getReportConfig(HttpServletRequest request) throws JSONException, NumberFormatException, Exception {
		FastReportConfig fastConfig = getFastReportConfig(request);
		FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) fastConfig.getCacheDataManager();
		Map<String, Object> customMap = new HashMap<String, Object>();
		customMap.put("request", request);
		fastConfig.getDoc().getRootElement().getChildText("style");
		cacheDataManager.initContext(request);
		fastConfig.setParamValue(cacheDataManager.getContext());
		fastConfig.reload(fastConfig.getDoc(), customMap);
		JSONObject jo = getConfigJson(fastConfig, request);
		return jo.toString();
	}

	public JSONObject getConfigJson(FastReportConfig frc, HttpServletRequest request) throws Exception {
		String styleFilePath = CommonUtils.getAbsolutePath(request,
				ParamUtils.getParameter(request, "fastReportStyleDir", true)).replace("\\","/");
		if(!styleFilePath.endsWith("/")){
			styleFilePath += "/";
		}
		return getConfigJson(frc, styleFilePath);
	}

	public JSONObject getConfigJson(FastReportConfig frc, String styleFilePath) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("title", frc.getTitle());
		jo.put("foot", frc.getFoot());
		jo.put("css", getReportCss(frc, styleFilePath));
		jo.put("colWidth", frc.getColWidth());
		jo.put("rowHeight", frc.getRowHeight());
		jo.put("groupStyle", frc.getGroupStyle());
		jo.put("groupFields", _$1(frc.getGroupFields()));
		jo.put("selectFields", _$1(frc.getSelectFields()));
		jo.put("fieldStyles", CommonUtils.getFiledStyles(frc.getFieldStyles()));
		jo.put("newFieldStyles", _$1(frc.getNewFieldStyles()));
		jo.put("fieldStatStyles", _$2(frc.getFieldStatStyles()));
		jo.put("hiddenFields", _$1(frc.getHiddenFields()));
		jo.put("pageConfig", frc.getPageConfig());
		return jo;
	}
	
	public JSONObject getConfigJsonForExport(FastReportConfig frc, HttpServletRequest request) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("title", frc.getTitle());
		jo.put("foot", frc.getFoot());
		jo.put("css", getReportCss(request, frc));
		jo.put("colWidth", frc.getColWidth());
		jo.put("rowHeight", frc.getRowHeight());
		jo.put("groupStyle", frc.getGroupStyle());
		jo.put("groupFields", _$1(frc.getGroupFields()));
		jo.put("selectFields", _$1(frc.getSelectFields()));
		jo.put("fieldStyles", CommonUtils.getFiledStyles(frc.getFieldStyles()));
		jo.put("hiddenFields", _$1(frc.getHiddenFields()));
		jo.put("pageConfig", frc.getPageConfig());
		return jo;
	}

	public void cacheData(FastReportCacheDataManager cacheDataManager, int length) throws Exception {
		SRPerfRecord.calcReportStartNum++;
		FastReportConfig config = cacheDataManager.getReportConfig();
		if (config.getGroupFields().size() <= 0) {
			cacheDataManager.initRowState();
			SRPerfRecord.calcReportEndNum++;
			return;
		}
		int maxRowCount = config.getMaxRowCount();
		int maxColCount = config.getMaxColCount();
		if (maxRowCount * maxColCount == 0) {// 防止数据记录为空
			return;
		}
		boolean bool = maxRowCount < Long.parseLong(ShowConfig.getConfigValue("maxCellCount"));
		if (bool) {// 行数小于配置的个数
			boolean cacheSelectFields = true;
			// 读取报表数据的行数
			length = 20;
			_$1(cacheDataManager, cacheSelectFields, length);
		} else {
			_$3(cacheDataManager);
		}
		SRPerfRecord.calcReportEndNum++;
	}

	private void _$3(FastReportCacheDataManager cacheDataManager) throws Exception {
		FastReportConfig config = cacheDataManager.getReportConfig();
		int statPosition = config.getStatPosition();
		cacheDataManager.initRowState();
		Object[][] orgiData = _$1(config, 0, 0, 0, "");
		// 总体统计在后（统计在前与不统计已在addRowIndexReocd中处理）
		if (statPosition != 0) {
			Object[][] orgiTotalData = _$2(cacheDataManager);
			// 加这一行，是为了设置合并起始行，第一行的位置定为1，防止下面的代码出现索引负值的异常情况
			orgiData = ArrayUtils.concat(orgiData, ArrayUtils.subArray(orgiTotalData, 1, 1));

			// 多加一个，是为了统一处理，在addRowIndexRecode方法里多减一个
			cacheDataManager.insertRowState(-1, cacheDataManager.getRowState().size(), 1, (byte) -2);
		}
		// 为最高层分组建立索引
		cacheDataManager.addRowIndexRecode(0, 0, orgiData.length - 1, 0);
		cacheDataManager.writeCacheFile(orgiData, 0);
	}

	/**
	 * 求同层分组和统计的行索引
	 * 
	 * @param orgiData
	 * @param level
	 */
	private void _$1(FastReportCacheDataManager cacheDataManager, Object[][] orgiData, int level, int groupStyle, List statsList) {
		int begin = 0;
		if (groupStyle == 1 || groupStyle == 4) {
			if (level == 1 || statsList.size() == 1) {// 只有一层分组或统计总计只算一个的时候为level-1
				begin = level - 1;
			} else if (level > 1) {
				begin = level * statsList.size() - statsList.size();
			}
		}
		int count = 1;
		Object[] v1 = null;
		Object[] v2 = null;
		for (int i = 1; i < orgiData.length && begin >= 0; i++) {
			v1 = ArrayUtils.subArray(orgiData[i], 0, level);
			if (i < orgiData.length - 1) {
				v2 = ArrayUtils.subArray(orgiData[i + 1], 0, level);
			} else {
				v2 = null;
			}
			if (ArrayUtils.equals(v1, v2)) {
				count++;
			} else {
				cacheDataManager.addRowIndexRecode(level, begin, count, groupStyle, statsList.size());
				// 无论哪种分组方式，都要去除所有对应的统计行的索引
				for (int j = 0; j < statsList.size(); j++) {
					cacheDataManager.getRowState().remove(begin);// 此处为循环remove，因为循环一次statsList变小一个
				}
				if (groupStyle == 0 || groupStyle == 3) {// 普通分组与分组统计的索引定义
					cacheDataManager.insertRowState(level, begin, count);
					begin = begin + count;
				} else if (groupStyle == 1 || groupStyle == 4) {// 内统计分组的索引定义无论统计总计是否为一列，每次分组完都要增加统计行的索引
					cacheDataManager.insertRowState(level, begin, count);
					cacheDataManager.insertRowState(0, begin, statsList.size(), (byte) -1);
					begin = getNextRowNo(begin + count + statsList.size(), cacheDataManager.getRowState());
				} else if (groupStyle == 2 || groupStyle == 5 || groupStyle == 6) {// 内统计分组的索引定义，每次分组完都要增加统计行的索引
					cacheDataManager.insertRowState(level, begin, count);
					cacheDataManager.insertRowState(0, begin + count, statsList.size(), (byte) -1);
					begin = getNextRowNo(begin + count + statsList.size(), cacheDataManager.getRowState());
				}
				count = 1;
			}
		}
	}

	private JSONArray _$1(List<String> Fields) throws JSONException {
		JSONArray ja = new JSONArray();
		for (int i = 0; i < Fields.size(); i++) {
			ja.put(i, Fields.get(i));
		}
		return ja;
	}

	private JSONObject _$2(Map<String, Map<String, String>> fieldStatStyles) throws JSONException {
		JSONObject result = new JSONObject();
		for (String field : fieldStatStyles.keySet()) {
			JSONObject jsonCell = new JSONObject();
			Map<String, String> cell = fieldStatStyles.get(field);
			for (String key : cell.keySet()) {
				jsonCell.put(key, cell.get(key));
			}
			result.put(field, jsonCell);
		}
		return result;
	}

	private JSONObject _$1(Map<String, String> newFieldStyles) throws JSONException {
		JSONObject result = new JSONObject();
		if (newFieldStyles != null) {
			for (String field : newFieldStyles.keySet()) {
				String cell = newFieldStyles.get(field);
				JSONObject cssObj = _$1(cell);
				result.put(field, cssObj);
			}
		}
		return result;
	}

	public long getReportRowCount(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ParamUtils.getParameter(request, "resID", true);
		FastReportConfig fastConfig = getFastReportConfig(request);
		FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) fastConfig.getCacheDataManager();
		long r = cacheDataManager.getRowState().size();
		if(r <= 0){
			r = 1;
		}
		return r;
	}

	/**
	 * 取得行统计数据
	 * 
	 * @param cacheDataManager
	 * @return
	 */
	private Object[][] _$2(FastReportCacheDataManager cacheDataManager) throws Exception {
		Object[][] rlt = cacheDataManager.getRowTotalData();
		if (rlt != null) {
			return rlt;
		}
		FastReportConfig config = cacheDataManager.getReportConfig();
		config.initQueryConfig();
		Map<String, String> selects = config.getSelects();
		List<String> groups = config.getGroups();
		Map<String, String> statMap = config.getStatMap();
		Map<String, String> statMapForTotal = new HashMap<String, String>();
		for (String key : statMap.keySet()) {
			if (statMap.get(key).contains(",")) {
				statMapForTotal.put(key, "count");
			} else {
				statMapForTotal.put(key, statMap.get(key));
			}
		}
		if (config.getGroupFields().size() > 0) {// 有分组字段的情况下取分组合计,水平方向无合计行的表达式，按零分组
			boolean flag = true;// 无合计行表达式标识
			for (Object key : statMap.keySet()) {// 是否有合计行表达式判断，并且该表达式不能为空
				if (!"empty".equals(statMap.get(key))) {
					flag = false;
				}
			}

			for (int i = 0; i < (config.getGroupFields().size()); i++) {
				selects.put(config.getGroupFields().get(i), "empty");
			}
			selects.putAll(statMapForTotal);
			groups.add(config.getGroupFields().get(0));
			List<String> gs = config.getGroups();
			config.setGroups(new ArrayList<String>());
			config.setQueryType(CustomDataSetDataEngine.QueryType_GroupData);
			IDataEngine engine = DataEngineFactory.getDataEngineInstance(config.getDatasetType());
			if (flag) {// 填充空数据
				rlt = new Object[2][selects.size()];
				int i = 0;
				for (Object key : selects.keySet()) {
					rlt[0][i] = key;
					rlt[1][i] = "";
					i++;
				}
			} else {
				rlt = engine.fetch(config);
			}
			config.setGroups(gs);
		} else {
			return new Object[0][0];
		}
		Map aliasMap = config.getFieldAliasMap();
		String colValue = (String) aliasMap.get(rlt[0][0]);
		if (colValue == null) {
			colValue = (String) rlt[0][0];
		}
		rlt[1][0] = colValue + " 总计";
		cacheDataManager.setRowTotalData(rlt);
		return rlt;
	}

	/**
	 * 展开section
	 * 
	 * @param cacheDataManager
	 * @param begin
	 * @param count
	 * @throws Exception
	 */
    public void unfoldArea(FastReportCacheDataManager cacheDataManager, int begin, int count) throws Exception, JSONException {
		Pointer pointer = null;
		while ((pointer = _$1(cacheDataManager, begin, count)) != null) {
			_$3(cacheDataManager, pointer.getX(), pointer.getY());
		}
	}

	/**
	 * 根据begin,count查找 需要展开的组起始索引
	 * 
	 * @param fastCacheDataManager
	 * @param begin
	 * @param count
	 * @return
	 */
	private Pointer _$1(FastReportCacheDataManager fastCacheDataManager, int begin, int count) {
		Pointer pointer = null;
		int levelCount = fastCacheDataManager.getReportConfig().getGroupFields().size();
		if (fastCacheDataManager.getReportConfig().isShowDetails()) {
			// pass
		} else {
			levelCount--;
		}
		List<Byte[]> state = fastCacheDataManager.getRowState();
		// for 循环遍历要展开的无索引行
		for (int i = begin; i < begin + count && i < state.size(); i++) {
			Byte[] bytes = state.get(i);
			// 遍历要展开行的层级
			for (int j = 0; j < levelCount; j++) {
				if (bytes[j] == 0) {// 找到该行要展开的层级
					pointer = new Pointer(i, j);
					return pointer;
				}
			}
		}
		return pointer;
	}

	private String _$1(FastReportCacheDataManager cacheDataManager, JSONArray row, int level) {
		List<String> groupFileds = cacheDataManager.getReportConfig().getGroupFields();
		String cond = "";
		for (int i = 0; i <= level && i < groupFileds.size(); i++) {
			try {
				cond += groupFileds.get(i) + "=" + row.getJSONObject(i).getString("v") + "&";
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (cond.endsWith("&")) {
			cond = cond.substring(0, cond.lastIndexOf("&"));
		}
		return cond;
	}

    public String localExport(HttpServletRequest request, HttpServletResponse response) throws Throwable {
        String reportId = ParamUtils.getParameter(request, "resID", true);
        /*
         * 设置response
         */
        OutputStream out = getResponseOutPutStream(request, response, reportId);

        String format = ParamUtils.getParameterFromRequest(request, "format", false, "word");
        try {
            int rowCount;
            FastReportConfig fastConfig = getFastReportConfig(request);
            FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) fastConfig.getCacheDataManager();
            // 读的行数
            int perPageCount = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "perPageCount", false, "100"));
            JSONObject configJSON = cacheDataManager.getReportConfigJSON();
            boolean b = true;
            int pointer = 0;
            if(configJSON==null){
            	configJSON = getConfigJson(fastConfig, request);
            }

            Exporter exporter = new Exporter(out, format);
            exporter.open();
            if (format.equalsIgnoreCase("excel")) {
                do {
                    if (!b) {
                        break;
                    }
                    unfoldArea(cacheDataManager, pointer, perPageCount);
                    JSONObject report = getData(cacheDataManager, pointer, perPageCount, 0);
                    IReport rat = JSON2Rat(report, configJSON);
                    rowCount = report.getJSONArray("rowData").length();
                    if(rowCount <= 0 && pointer != 0){
                    	break;
                    }
                    exporter.createSheet(rat, reportId + "_" + pointer + "~" + (pointer+perPageCount));
                    pointer += perPageCount;
                } while (rowCount >= perPageCount);
            }
            b = true;
            pointer = 0;
            while (b) {
                unfoldArea(cacheDataManager, pointer, perPageCount);
                JSONObject report = getData(cacheDataManager, pointer, perPageCount, 0);
                IReport rat = JSON2Rat(report, configJSON);
                rowCount = report.getJSONArray("rowData").length();
                if(rowCount <= 0 && pointer != 0){
                	break;
                }
                exporter.export(rat, reportId + "_" + pointer + "~" + (pointer+perPageCount), pointer < perPageCount, rowCount < perPageCount);
                pointer += perPageCount;
                if (rowCount < perPageCount) {
                    break;
                }
            }
            exporter.close();
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    
    /**
     * 远程导出
     */
    public String remoteExport(HttpServletRequest request, HttpServletResponse response)
            throws Throwable {
        String result = null;

        // 生成文件路径
        String reportId = ParamUtils.getParameter(request, "resID", true);// 报表id
        String remoteExportDir = ParamUtils.getParameter(request,
                "remoteExportDir", false);
        OutputStream out = getFileOutPutStream(request, remoteExportDir,
                reportId);

        String format = ParamUtils.getParameterFromRequest(request, "format",
                false, "word");
        try {
            int rowCount;
            FastReportConfig fastConfig = getFastReportConfig(request);
            FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) fastConfig.getCacheDataManager();
            // 读的行数
            int perPageCount = Integer.parseInt(ParamUtils
                    .getParameterFromRequest(request, "perPageCount", false,
                            "100"));
            JSONObject configJSON = cacheDataManager.getReportConfigJSON();
            boolean b = true;
            int pointer = 0;

            Exporter exporter = new Exporter(out, format);
            exporter.open();
            if (format.equalsIgnoreCase("excel")) {
                do {
                    if (!b) {
                        break;
                    }
                    unfoldArea(cacheDataManager, pointer, perPageCount);
                    JSONObject report = getData(cacheDataManager, pointer,
                            perPageCount, 0);
                    IReport rat = JSON2Rat(report, configJSON);
                    exporter.createSheet(rat, reportId + "_" + pointer + "~"
                            + (pointer + perPageCount));
                    rowCount = report.getJSONArray("rowData").length();
                    pointer += perPageCount;
                } while (rowCount >= perPageCount);
            }
            b = true;
            pointer = 0;
            while (b) {
                unfoldArea(cacheDataManager, pointer, perPageCount);
                JSONObject report = getData(cacheDataManager, pointer,
                        perPageCount, 0);
                IReport rat = JSON2Rat(report, configJSON);
                rowCount = report.getJSONArray("rowData").length();
                exporter.export(rat, reportId + "_" + pointer + "~"
                        + (pointer + perPageCount), pointer < perPageCount,
                        rowCount < perPageCount);
                pointer += perPageCount;
                if (rowCount < perPageCount) {
                    break;
                }
            }
            exporter.close();

            // success
            result = "success";
        } catch (Exception e) {
            // fail
            result = "fail";
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONObject jo = new JSONObject();
        try {
            jo.put("result", result);
            jo.put("remoteExportDir", remoteExportDir);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

}
