/*
 * Stores rows of strings in two files named by fileName plus ".idx" and ".dat". The data file
 * holds each cell as a writeUTF string. The index file holds one 8-byte offset per row, pointing
 * at that row's first cell in the data file. The two-argument-free write methods append rows to
 * the end of both files; the three-argument write rebuilds both files through "_temp" copies so
 * new rows are interleaved between old ones; merge appends row data and then rewrites the index so
 * new rows follow old rows sharing their leading key cells. Rows carry no cell count, so a reader
 * must know the width.
 */
package com.ixrotor.show.cache;

import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.show.utils.ArrayUtils;
import com.ixrotor.show.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONArray;
import org.json.JSONException;

public class CacheFileWriter {

	/**
	 * Base path without extension; every method adds "." plus idx or dat (and "_temp" for the
	 * rebuild copies).
	 */
	private String fileName;

	public CacheFileWriter(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Appends each element of data, itself a JSONArray of cells, as one row; any I/O or JSON
	 * failure is logged and returns false, and rows written before the failure stay in both files.
	 */
	public boolean write(JSONArray data) {
		RandomAccessFile indexWriter = null;
		RandomAccessFile dataWriter = null;

		try {
			indexWriter = new RandomAccessFile(fileName + "." + "idx", "rw");
			dataWriter = new RandomAccessFile(fileName + "." + "dat", "rw");

			// 设置索引文件指针为末尾
			indexWriter.seek(indexWriter.length());

			// 设置数据文件指针为末尾
			dataWriter.seek(dataWriter.length());

			// The index entry is taken from the data pointer before the row's cells are written,
			// so it marks where the row starts.
			for (int i = 0; i < data.length(); i++) {
				// 获取数据文件指针
				long pos = dataWriter.getFilePointer();

				// 写数据文件指针
				indexWriter.writeLong(pos);

				JSONArray row = data.getJSONArray(i);
				for (int j = 0; j < row.length(); j++) {
					dataWriter.writeUTF(row.getString(j));
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, e.getMessage());
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, e.getMessage());
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, e.getMessage());
			return false;
		} finally {
			// A failed close also returns false, replacing the true that a complete write would
			// otherwise return.
			try {
				if (indexWriter != null) {
					indexWriter.close();
				}

				if (dataWriter != null) {
					dataWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, e.getMessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * Same append as the JSONArray version, storing each cell's toString(); a null cell throws
	 * NullPointerException, which is not caught here.
	 */
	public boolean write(Object[][] data) {
		RandomAccessFile indexWriter = null;
		RandomAccessFile dataWriter = null;
		try {
			indexWriter = new RandomAccessFile(fileName + "." + "idx", "rw");
			dataWriter = new RandomAccessFile(fileName + "." + "dat", "rw");

			// 设置索引文件指针为末尾
			indexWriter.seek(indexWriter.length());

			// 设置数据文件指针为末尾
			dataWriter.seek(dataWriter.length());

			for (int i = 0; i < data.length; i++) {
				// 获取数据文件指针
				long pos = dataWriter.getFilePointer();

				// 写数据文件指针
				indexWriter.writeLong(pos);

				Object[] row = data[i];
				for (int j = 0; j < row.length; j++) {
					dataWriter.writeUTF(row[j].toString());
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, e.getMessage());
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, e.getMessage());
			return false;
		} finally {
			try {
				if (indexWriter != null) {
					indexWriter.close();
				}

				if (dataWriter != null) {
					dataWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, e.getMessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * 每写入一行新数据前，先从原文件复制space行（每行width列）到临时文件，最后用临时文件替换原文件
	 */
	public boolean write(Object[][] data, int space, int width) {
		RandomAccessFile indexReader = null;
		RandomAccessFile dataReader = null;
		RandomAccessFile indexWriter = null;
		RandomAccessFile dataWriter = null;

		String indexFileName = fileName + "." + "idx";
		String dataFileName = fileName + "." + "dat";
		String tempIndexFileName = fileName + "_temp" + "." + "idx";
		String tempDataFileName = fileName + "_temp" + "." + "dat";
		boolean completed = false;

		try {
			FileUtils.createFile(tempIndexFileName);
			FileUtils.createFile(tempDataFileName);

			// The originals are opened read-only, so a missing one raises FileNotFoundException;
			// finally still runs with completed false and deletes the empty temp files.
			indexReader = new RandomAccessFile(indexFileName, "r");
			dataReader = new RandomAccessFile(dataFileName, "r");
			indexWriter = new RandomAccessFile(tempIndexFileName, "rw");
			dataWriter = new RandomAccessFile(tempDataFileName, "rw");

			indexReader.seek(0);
			dataReader.seek(0);
			indexWriter.seek(0);
			dataWriter.seek(0);

			// With 2 new rows and space 3, the output order is old0, old1, old2, new0, old3, old4,
			// old5, new1, then the old rows left after old5.
			for (int i = 0; i < data.length; i++) {
				// Precondition: the original index must hold at least data.length × space rows,
				// each with exactly width cells, otherwise readLong or readUTF throws
				// EOFException, completed stays false and the originals are left as they were.
				for (int s = 0; s < space; s++) {
					// 获取数据文件指针
					long writePos = dataWriter.getFilePointer();

					// 写数据文件指针
					indexWriter.writeLong(writePos);

					// 读原文件索引
					long pos = indexReader.readLong();

					// 设置原文件数据文件指针
					dataReader.seek(pos);

					for (int j = 0; j < width; j++) {
						String utfValue = dataReader.readUTF();
						dataWriter.writeUTF(utfValue);
					}
				}

				// 获取数据文件指针
				long writePos = dataWriter.getFilePointer();

				// 写数据文件指针
				indexWriter.writeLong(writePos);

				Object[] row = data[i];
				for (int j = 0; j < row.length; j++) {
					dataWriter.writeUTF(row[j].toString());
				}
			}
			// 复制原文件剩余的行
			while (indexReader.getFilePointer() < indexReader.length()) {
				indexWriter.writeLong(dataWriter.getFilePointer());
				dataReader.seek(indexReader.readLong());
				for (int j = 0; j < width; j++) {
					dataWriter.writeUTF(dataReader.readUTF());
				}
			}
			// Set only after every row is copied, so finally swaps in the temp files only on
			// success.
			completed = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, e.getMessage());
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, e.getMessage());
			return false;
		} finally {
			try {
				if (indexWriter != null) {
					indexWriter.close();
				}

				if (dataWriter != null) {
					dataWriter.close();
				}

				if (indexReader != null) {
					indexReader.close();
				}

				if (dataReader != null) {
					dataReader.close();
				}

				// The streams are closed above before the originals are deleted and the temp files
				// renamed into their place, so no open handle refers to a file being replaced.
				if (completed) {
					FileUtils.deleteFile(new File(indexFileName));
					FileUtils.deleteFile(new File(dataFileName));

					FileUtils.renameFile(tempIndexFileName, indexFileName);
					FileUtils.renameFile(tempDataFileName, dataFileName);
				} else {
					FileUtils.deleteFile(new File(tempIndexFileName));
					FileUtils.deleteFile(new File(tempDataFileName));
				}
			} catch (IOException e) {
				e.printStackTrace();
				GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, e.getMessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * Appends data's rows to the data file, then rewrites the whole index so each new row whose
	 * first keyLen cells equal an old row's lands right after that run of old rows; existing row
	 * bytes never move, only index order changes. Empty data returns false before any file is
	 * opened.
	 */
	public boolean merge(Object[][] data, int width, int keyLen) {
		if (data.length <= 0)
			return false;

		RandomAccessFile indexReader = null;
		RandomAccessFile dataReader = null;
		RandomAccessFile indexWriter = null;
		RandomAccessFile dataWriter = null;

		String indexFileName = fileName + "." + "idx";
		String dataFileName = fileName + "." + "dat";

		try {
			indexReader = new RandomAccessFile(indexFileName, "r");
			dataReader = new RandomAccessFile(dataFileName, "r");
			indexWriter = new RandomAccessFile(indexFileName, "rw");
			dataWriter = new RandomAccessFile(dataFileName, "rw");

			// Offsets of the newly appended rows, in input order.
			long[] appendIndexArr = new long[data.length];
			for (int i = 0; i < data.length; i++) {
				dataWriter.seek(dataWriter.length());

				appendIndexArr[i] = dataWriter.getFilePointer();

				for (int j = 0; j < data[i].length; j++) {
					dataWriter.writeUTF(data[i][j].toString());
				}
			}

			// Each index entry is 8 bytes, so length / 8 gives the old row count.
			long[] indexArr = new long[(int) (indexReader.length() / 8)];
			indexReader.seek(0);
			for(int i = 0; i < indexArr.length; i++)
				indexArr[i] = indexReader.readLong();
			
			// Since data is non-empty the merged index is longer than the old one, so rewriting
			// from offset 0 below overwrites every old entry.
			long[] mergedIndexArr = new long[indexArr.length + appendIndexArr.length];
			
			int newIndex = 0;
			int oldIndex = 0;
			int mergedIndex = 0;
			// Trace with keyLen 1, old keys A, A, B and new keys A, C: new0 matches old0, so old0
			// and old1 are emitted, the run stops at B and new0 follows; C differs from B, so old2
			// is emitted; with old rows used up the else branch appends new1, giving old0, old1,
			// new0, old2, new1.
			while(mergedIndex < mergedIndexArr.length){
				// With no old rows the appended offsets are the whole result.
				if(indexArr.length == 0){
					mergedIndexArr = appendIndexArr;
					break;
				}
				
				// Once new rows run out, newObjects stays empty, newKey stays null and old rows
				// are copied through one at a time.
				Object[] newObjects = new Object[0];
				if(newIndex < data.length)
					newObjects = data[newIndex];
				
				Object[] newKey = null;
				if(keyLen < newObjects.length)
					newKey = ArrayUtils.subArray(newObjects, 0, keyLen);
				
				Object[] oldKey = null;
				if(oldIndex < indexArr.length)
					oldKey = readKey(dataReader, indexArr[oldIndex], keyLen);

				if(ArrayUtils.equals(newKey, oldKey)){
					mergedIndexArr[mergedIndex++] = indexArr[oldIndex++];
					while(oldIndex < indexArr.length){
						oldKey = readKey(dataReader, indexArr[oldIndex], keyLen);
						if(ArrayUtils.equals(newKey, oldKey)){
							mergedIndexArr[mergedIndex++] = indexArr[oldIndex++];
						}else{
							break;
						}
					}
					
					mergedIndexArr[mergedIndex++] = appendIndexArr[newIndex++];
					// Later new rows are compared with the same newKey, so consecutive new rows
					// sharing a key stay together.
					while(newIndex < appendIndexArr.length){
						oldKey = ArrayUtils.subArray(data[newIndex], 0, keyLen);
						if(ArrayUtils.equals(newKey, oldKey)){
							mergedIndexArr[mergedIndex++] = appendIndexArr[newIndex++];
						}else{
							break;
						}
					}
				}else{
					if(oldIndex < indexArr.length){
						mergedIndexArr[mergedIndex++] = indexArr[oldIndex++];
					}else{
						// New rows whose keys match no remaining old row go at the end in input
						// order.
						while(newIndex < appendIndexArr.length){
							mergedIndexArr[mergedIndex++] = appendIndexArr[newIndex++];
						}
					}
				}
			}

			indexWriter.seek(0);
			for(int i = 0; i < mergedIndexArr.length; i++)
				indexWriter.writeLong(mergedIndexArr[i]);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, e.getMessage());
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, e.getMessage());
			return false;
		} finally {
			try {
				if (indexWriter != null) {
					indexWriter.close();
				}

				if (dataWriter != null) {
					dataWriter.close();
				}

				if (indexReader != null) {
					indexReader.close();
				}

				if (dataReader != null) {
					dataReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, e.getMessage());
				return false;
			}
		}

		return true;
	}

	/**
	 * Reads the first keyLen cells of the row at pos; it moves dataReader's pointer, so each call
	 * seeks afresh.
	 */
	private Object[] readKey(RandomAccessFile dataReader, long pos, int keyLen) throws IOException {
		Object[] key = new Object[keyLen];
		dataReader.seek(pos);
		for(int k = 0; k < key.length; k++)
			key[k] = dataReader.readUTF();
		return key;
	}
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Only constructs a CacheFileReader on a fixed path; nothing is written.
	 */
	public static void main(String[] args) throws JSONException {
		String dir = "D:\\apache-tomcat-6.0.20\\webapps\\ShowFastPivot\\mis2\\show\\cache\\";

		String detailFileName = dir + "11112_demouser_客户ID_雇员ID_订购日期_到货日期_运货商_运货费_detail";
		new CacheFileReader(detailFileName);
		
		for(int i = 20; i < 40; i++);
	}

}
