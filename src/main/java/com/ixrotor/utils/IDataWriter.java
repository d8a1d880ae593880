package com.ixrotor.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the stored files. Paths as for IDataReader.
 */
public interface IDataWriter {

	/**
	 * A stream that replaces the file's content; missing folders are made.
	 */
	OutputStream getOutputStream(String path) throws IOException;

	boolean fileExists(String path);

	/**
	 * Releases the writer; streams it handed out stay open.
	 */
	void close();
}
