/* Stand-in for the reporting engine's export settings of a report. */
package com.runqian.report4.usermodel;

import java.io.Serializable;

public class ExportConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Whether an export keeps the report's pages (true) or writes it as one page (false). */
	private boolean fullyPaged = true;

	public ExportConfig() {
	}

	public void setFullyPaged(boolean fullyPaged) {
		this.fullyPaged = fullyPaged;
	}

	/**
	 * Read by the report writer.
	 */
	public boolean isFullyPaged() {
		return fullyPaged;
	}
}
