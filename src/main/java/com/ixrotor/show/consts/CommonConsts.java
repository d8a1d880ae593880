/*
 * Holds two marker strings; EMPTY_STRING holds a word, not the empty string.
 */
package com.ixrotor.show.consts;

public class CommonConsts {
	//空串
	public static final String EMPTY_STRING = "EMPTY_STRING";
	//空值
	public static final String NULL_STRING = "NULL"; 
}
