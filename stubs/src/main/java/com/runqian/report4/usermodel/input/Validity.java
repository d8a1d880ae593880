/* Stand-in for the reporting engine's input validity rule: an expression that must hold, and the prompt shown when it does not. */
package com.runqian.report4.usermodel.input;

import java.io.Serializable;

public class Validity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String exp;
	private final String prompt;

	/**
	 * Used by the report reader.
	 */
	public Validity(String exp, String prompt) {
		this.exp = exp;
		this.prompt = prompt;
	}

	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	public String getPrompt() {
		return prompt;
	}
}
