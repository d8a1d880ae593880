/*
 * Base class for report effect generators: each subclass builds an IReport from a design report, a
 * context and a parameter map. A shared helper reads the string under the "effectDetail" key of a
 * JSON object and parses it into its own JSONObject.
 */
package com.fendavik.view.effects;

import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**报表特效接口类*/

public abstract class AbstractReportEffectGenerator {
	
	public static final byte EFFECT_KEY = 123; // {
	
	public static final String EFFECT_DETAIL = "effectDetail";
	
	public static final String EFFECT_TYPE = "effectType";
	
	/**
	 * 生成报表，子类实现
	 * @param designReportObj 设计报表
	 * @param context
	 * @param params 参数
	 */
	public abstract IReport generate(IReport designReportObj,Context context,Map<String,Object> params);
	
	/**
	 * 获取效果的详细信息
	 * @param obj
	 * @return 效果详细信息JSON
	 */
	public JSONObject getEffectDetail(JSONObject obj){
		// Forwards to the older, misspelled method, so both names return the same result.
		return getEffectDefail(obj);
	}
	
	/**
	 * 获取效果的详细信息
	 * @param obj
	 * @return 效果详细信息JSON
	 */
	@Deprecated
	public JSONObject getEffectDefail(JSONObject obj){
		JSONObject rtnObj = new JSONObject();
		try {
			// A missing key gives an empty string, which skips parsing and returns an empty
			// object.
			String detail = obj.has(EFFECT_DETAIL) ? obj.getString(EFFECT_DETAIL) : "";
			if(detail != null && !"".equals(detail)){
				// Each backslash is doubled, so the parser keeps it as a literal backslash; for
				// example, a\b inside a value parses back to a\b.
				detail = detail.replace("\\", "\\\\");
				rtnObj = new JSONObject(detail);
			}
		} catch (JSONException e) {
			// A parse failure prints the stack trace, and the method still returns the empty
			// object made above.
			e.printStackTrace();
		}
		return rtnObj;
	}

}
