/* Stand-in for the platform's signed-in user, which the session holds as "sys_UserInfo". */
package com.runqian.mis2.access;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String userId;
	/** Macro id -> the user's values of that macro, "name=value;name=value". */
	private final Map<Integer, String> macroValues;

	/**
	 * Made by the sign-in: the user's id and the values of the macros granted to the user.
	 */
	public UserInfo(String userId, Map<Integer, String> macroValues) {
		this.userId = userId;
		this.macroValues = macroValues == null ? new HashMap<Integer, String>()
				: new HashMap<Integer, String>(macroValues);
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * The user's values of a macro ("name=value;name=value"), or null when the user has none.
	 */
	public String getMacroValue(int macroId) {
		return macroValues.get(Integer.valueOf(macroId));
	}
}
