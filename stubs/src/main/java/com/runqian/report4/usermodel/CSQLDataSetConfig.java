/* Stand-in for the reporting engine's SQL data set definition whose SQL holds condition macros; it is run as any SQL data set. */
package com.runqian.report4.usermodel;

public class CSQLDataSetConfig extends SQLDataSetConfig {

	private static final long serialVersionUID = 1L;
}
