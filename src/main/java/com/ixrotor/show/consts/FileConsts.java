/*
 * Holds file suffixes without a leading dot, the r and rw mode strings that
 * java.io.RandomAccessFile accepts, and an underscore name separator.
 */
package com.ixrotor.show.consts;

/**
* @Description 文件相关常量
*/
public class FileConsts {
	//数据表中的行索引文件后缀名
	public static final String FILE_EXTRA_INDEX = "idx";
	//数据表中的数据表文件后缀
	public static final String FILE_EXTRA_DATA = "dat";
	//生成图片文件后缀
	public static final String FILE_EXTRA_PNG = "png";	
	//生成图片文件后缀
	public static final String FILE_EXTRA_JPG = "jpg";	
	//随机读取文件模式
	public static final String FILE_MODE_READ = "r";
	//随机读取可写方式
	public static final String FILE_MODE_READ_AND_WRITE = "rw";
	public static final String FILE_NAME_SEPARATOR = "_";

}
