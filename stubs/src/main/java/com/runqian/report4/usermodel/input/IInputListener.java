/* Stand-in for the reporting engine's input listener, told about the saving of an input report's data. */
package com.runqian.report4.usermodel.input;

public interface IInputListener {

	/**
	 * Called once the saved data have been committed.
	 */
	void afterCommit() throws Exception;
}
