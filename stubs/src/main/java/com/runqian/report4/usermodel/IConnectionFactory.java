/* Stand-in for the reporting engine's connection factory: what a context holds for each data source name. */
package com.runqian.report4.usermodel;

import java.sql.Connection;

public interface IConnectionFactory {

	/**
	 * A new connection; the caller closes it.
	 */
	Connection getConnection() throws Exception;
}
