package com.fendavik.view.effects.impl;

import com.fendavik.exception.FendavikException;
import com.fendavik.view.effects.IRefreshDataGenerator;

import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refresh type "random": each cell answers a random whole number between the min and max of its
 * settings (0 and 100 by default), both included; for trying effects out without data.
 */
public class RandomRefreshDataGenerator implements IRefreshDataGenerator {

	private static final Random RANDOM = new Random();

	public JSONObject generate(Map<String, Object> params) throws FendavikException {
		JSONObject result = new JSONObject();
		JSONObject cells = (JSONObject) params.get("cells");
		if (cells == null) {
			return result;
		}
		try {
			for (Iterator it = cells.keys(); it.hasNext();) {
				String cellId = (String) it.next();
				JSONObject settings = cells.optJSONObject(cellId);
				int min = settings == null ? 0 : settings.optInt("min", 0);
				int max = settings == null ? 100 : settings.optInt("max", 100);
				result.put(cellId, min + (int) (RANDOM.nextDouble() * ((long) max - min + 1)));
			}
		} catch (JSONException e) {
			throw DefaultRefreshDataGenerator.fail("cannot write the random values", e);
		}
		return result;
	}
}
