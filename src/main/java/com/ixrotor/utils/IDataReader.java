package com.ixrotor.utils;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * Reads the stored files. A path is a web path ("/mis2/...", relative to the web root) or a
 * full file path.
 */
public interface IDataReader {

	/**
	 * The file's content, or null when there is no such file.
	 */
	InputStream getInputStream(String path);

	/**
	 * Time the file was last changed.
	 */
	Date getFileLastModifyTime(String path);

	/**
	 * Names (without extension) of the files in a folder, sorted; empty when the folder is absent.
	 */
	List<String> getFileList(String dirPath);

	/**
	 * Releases the reader; streams it handed out stay open.
	 */
	void close();
}
