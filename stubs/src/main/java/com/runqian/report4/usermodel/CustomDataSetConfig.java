/* Stand-in for the reporting engine's custom data set definition: a factory class of the project and the args it is given. */
package com.runqian.report4.usermodel;

/**
 * The factory class is the one set with setFactoryClass; the args are name/value pairs (the values
 * as text) that the factory reads.
 */
public class CustomDataSetConfig extends DataSetConfig {

	private static final long serialVersionUID = 1L;

	private String[] argNames;
	private String[] argValues;

	public String[] getArgNames() {
		return argNames;
	}

	public void setArgNames(String[] argNames) {
		this.argNames = argNames;
	}

	/**
	 * The values, in the order of getArgNames.
	 */
	public String[] getArgValue() {
		return argValues;
	}

	public void setArgValues(String[] argValues) {
		this.argValues = argValues;
	}
}
