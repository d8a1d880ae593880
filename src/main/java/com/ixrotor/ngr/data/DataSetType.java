package com.ixrotor.ngr.data;

/**
 * Codes of the data set types named in the report definitions (datasetType).
 */
public class DataSetType {

	/**
	 * The code of a type name, case ignored: builtIn 1, custom 2, sql 3, complex_sql 4, proc 5,
	 * txt 6, xml 7, excel 8; 0 for null or any other name.
	 */
	public static byte getByteByString(String type) {
		if (type == null) {
			return 0;
		}
		String t = type.trim();
		if ("builtIn".equalsIgnoreCase(t)) {
			return 1;
		} else if ("custom".equalsIgnoreCase(t)) {
			return 2;
		} else if ("sql".equalsIgnoreCase(t)) {
			return 3;
		} else if ("complex_sql".equalsIgnoreCase(t)) {
			return 4;
		} else if ("proc".equalsIgnoreCase(t)) {
			return 5;
		} else if ("txt".equalsIgnoreCase(t)) {
			return 6;
		} else if ("xml".equalsIgnoreCase(t)) {
			return 7;
		} else if ("excel".equalsIgnoreCase(t)) {
			return 8;
		}
		return 0;
	}
}
