package com.ixrotor.commonquery.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads a text file.
 */
public class ReadFile {

	/**
	 * The UTF-8 text of the file at a full path; "" when there is no such file.
	 */
	public static String getFileContent(String filePath) throws IOException {
		File f = new File(filePath);
		if (!f.isFile()) {
			return "";
		}
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
