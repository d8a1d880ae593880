/* Stand-in for the reporting engine's cluster message: work done by the cluster member that holds a cache. */
package com.runqian.report4.cache;

import java.io.Serializable;

public interface Message extends Serializable {

	/**
	 * Does the work, on the member asked.
	 */
	void process();

	/**
	 * The result of process.
	 */
	Object getReturnValue();
}
