/*
 * Resolves each path to a file the same way SampleDataReader does, so a file written here is found
 * again by the reader.
 */
package com.ixrotor.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the stored files into the web application's folder.
 */
public class CustomerDataWriter implements IDataWriter {

	public OutputStream getOutputStream(String path) throws IOException {
		File f = SampleDataReader.toFile(path);
		File dir = f.getParentFile();
		// An existing folder, or one made now, lets the write go on; a folder that cannot be made
		// throws before any file is opened.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot make folder " + dir);
		}
		return new FileOutputStream(f);
	}

	public boolean fileExists(String path) {
		return path != null && SampleDataReader.toFile(path).exists();
	}

	public void close() {
	}
}
