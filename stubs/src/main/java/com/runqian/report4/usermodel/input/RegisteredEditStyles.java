/* Stand-in for the reporting engine's registry of edit styles (codes above 20). */
package com.runqian.report4.usermodel.input;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Styles are registered by the report reader, from the editStyle declarations of the definitions it
 * reads.
 */
public class RegisteredEditStyles {

	private static final RegisteredEditStyles INSTANCE = new RegisteredEditStyles();

	private final Map<Byte, RegisteredEditStyle> styles = new ConcurrentHashMap<Byte, RegisteredEditStyle>();

	private RegisteredEditStyles() {
	}

	public static RegisteredEditStyles getInstance() {
		return INSTANCE;
	}

	/**
	 * Used by the report reader.
	 */
	public void register(RegisteredEditStyle style) {
		styles.put(Byte.valueOf(style.getCode()), style);
	}

	/**
	 * The style registered under code, or null.
	 */
	public RegisteredEditStyle getEditStyle(byte code) {
		return styles.get(Byte.valueOf(code));
	}
}
