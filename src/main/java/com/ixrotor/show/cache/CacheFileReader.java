/*
 * Reads pages of records from two files that share a base name: a ".idx" file of 8-byte longs,
 * each the offset of one record, and a ".dat" file where each record is a run of UTF strings. read
 * clamps the requested range to the number of index entries, then for each entry seeks the data
 * file and reads width strings. maxIndex reports the last valid index position. Each call opens
 * and closes its own files.
 */
package com.ixrotor.show.cache;

import com.ixrotor.common.log.GEZLoggerManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CacheFileReader {

	/**
	 * Path without extension; ".idx" and ".dat" are appended on each call.
	 */
	private String baseName;

	public CacheFileReader(String fileName) {
		this.baseName = fileName;
	}

	/**
	 * @param begin
	 *            为获取记录的起始索引
	 * @param length
	 *            为要获取的记录条数
	 * @param width
	 *            为每条记录中的字段数
	 * @return 二维对象数组，形如：[记录条数][每条记录中的字段数]
	 */
	public Object[][] read(int begin, int length, int width) {
		Object[][] rlt = null;
		RandomAccessFile indexReader = null;
		RandomAccessFile dataReader = null;
		try {
			// 以只读方式打开idx索引文件
			indexReader = new RandomAccessFile(this.baseName + "." + "idx", "r");
			// 以只读方式打开dat数据文件
			dataReader = new RandomAccessFile(this.baseName + "." + "dat", "r");
			// idx文件中每条记录的位置占8个字节；如果起始位置大于最大索引，则起始位置为最大索引。(index是从0开始)
			if (begin > indexReader.length() / 8 - 1) {
				// Example: an 80-byte index holds 10 records, so begin 15 becomes 9.
				begin = (int) (indexReader.length() / 8 - 1);
			}
			// 如果起始位置 + 要读取的长度 > 记录总数，则读取长度为记录总数 - 起始位置。
			if (begin + length > indexReader.length() / 8) {
				// Example: with 10 records, begin 9 and length 5 gives length 1.
				length = (int) (indexReader.length() / 8 - begin);
			}
			indexReader.seek(begin * 8);// 文件指针放在从begin开始索引的记录位置
			rlt = new Object[length][width];
			for (int i = 0; i < rlt.length; i++) {// 遍历当前页的每条记录
				// The offset is a long written big-endian, as RandomAccessFile reads it.
				long pos = indexReader.readLong();// 得到该行记录在dat文件中的位置
				dataReader.seek(pos);// 文件指针放在该行记录的位置
				for (int j = 0; j < rlt[i].length; j++) {// 遍历该行记录的每个字段
					rlt[i][j] = dataReader.readUTF();// 读取这个字段的值
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, e.getMessage());
			// Any failure returns null, not a partly filled array.
			rlt = null;
		} catch (IOException e) {
			e.printStackTrace();
			GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, e.getMessage());
			rlt = null;
		} finally {
			try {
				if (indexReader != null) {
					indexReader.close();
				}
				if (dataReader != null) {
					dataReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, e.getMessage());
				// A failure while closing also returns null, discarding rows already read.
				return null;
			}
		}
		return rlt;
	}

	/**
	 * 获取最大索引
	 * @return 最大索引，即idx文件中的记录数 - 1
	 */
	public long maxIndex(){
		long rlt = -1;
		RandomAccessFile indexReader = null;
		try {
			indexReader = new RandomAccessFile(this.baseName + "." + "idx", "r");
			// An empty, missing or unreadable file gives -1.
			rlt = indexReader.length() / 8 - 1;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, e.getMessage());
		}finally{
			try {
				if (indexReader != null) {
					indexReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, e.getMessage());
			}
		}
		return rlt;
	}
	
	public String getFileName() {
		return this.baseName;
	}

	public void setFileName(String fileName) {
		this.baseName = fileName;
	}

}
