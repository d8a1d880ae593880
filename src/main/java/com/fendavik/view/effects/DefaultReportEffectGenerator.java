package com.fendavik.view.effects;

import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IByteMap;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The report effects applied by the default view listener, before and after calculation. A cell's
 * effect is its custom property EFFECT_KEY: a JSON object with effectType and effectDetail (text;
 * for example "excelDispFormat:0.00" for the Excel export, or a JSON object of settings). This
 * generator brings every effect into that form, which the page and the exporters read: a missing
 * type or detail becomes "", and a detail given as an object becomes its JSON text. A value that
 * is not JSON stays as it is.
 */
public class DefaultReportEffectGenerator extends AbstractReportEffectGenerator {

	@Override
	public IReport generate(IReport report, Context context, Map<String, Object> params) {
		if (report == null) {
			return report;
		}
		for (int row = 1; row <= report.getRowCount(); row++) {
			for (short col = 1; col <= report.getColCount(); col++) {
				INormalCell cell = report.getCell(row, col);
				if (cell == null) {
					continue;
				}
				IByteMap props = cell.getCustomPropertiesMap();
				if (props == null || !props.containsKey(EFFECT_KEY)) {
					continue;
				}
				Object value = props.get(EFFECT_KEY);
				String text = value == null ? "" : value.toString().trim();
				if (text.length() > 0) {
					props.add(EFFECT_KEY, normalize(text));
				}
			}
		}
		return report;
	}

	private String normalize(String text) {
		JSONObject effect;
		try {
			effect = new JSONObject(text);
			if (!effect.has(EFFECT_TYPE)) {
				effect.put(EFFECT_TYPE, "");
			}
			Object detail = effect.has(EFFECT_DETAIL) ? effect.get(EFFECT_DETAIL) : "";
			effect.put(EFFECT_DETAIL, detail == JSONObject.NULL ? "" : detail.toString());
		} catch (JSONException e) {
			return text;
		}
		return effect.toString();
	}
}
