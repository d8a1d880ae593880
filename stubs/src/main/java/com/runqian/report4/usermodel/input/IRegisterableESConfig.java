/* Stand-in for the reporting engine's settings of a registered edit style. */
package com.runqian.report4.usermodel.input;

public interface IRegisterableESConfig {

	/**
	 * The settings as text; ${name} stands for the value of cell or param name.
	 */
	String getConfigString();
}
