package com.ixrotor.console.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The console's setting groups by name, one ConfigModel each.
 */
public class ConfigModelFactory {

	private static final Map<String, ConfigModel> MODELS = new HashMap<String, ConfigModel>();

	/**
	 * The setting group of that name; call load() to read its current settings.
	 */
	public static synchronized ConfigModel getModel(String name) {
		ConfigModel model = MODELS.get(name);
		if (model == null) {
			model = new ConfigModel(name);
			MODELS.put(name, model);
		}
		return model;
	}
}
