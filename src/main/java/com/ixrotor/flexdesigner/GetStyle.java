package com.ixrotor.flexdesigner;

import com.runqian.mis2.util.ReadConfInfo;

/**
 * The style library in use: its styles are the rows of T_STYLEFILE whose style_model is this
 * library's name.
 */
public class GetStyle {

	/** Library used when the setting conf_styleModel is not set. */
	private static final String DEFAULT_STYLE_MODEL = "globalStyle";

	/**
	 * Name of the global style library: the setting conf_styleModel, else "globalStyle".
	 */
	public static String getStyleName() {
		String model = ReadConfInfo.getProperty("conf_styleModel");
		if (model == null || model.trim().length() == 0) {
			return DEFAULT_STYLE_MODEL;
		}
		return model.trim();
	}
}
