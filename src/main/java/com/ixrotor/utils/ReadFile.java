package com.ixrotor.utils;

import com.ixrotor.ngr.data.IOManagerUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stored text file.
 */
public class ReadFile {

	/**
	 * The UTF-8 text of a stored file (web path or full path); "" when there is no such file.
	 */
	public static String getCustomFileContent(String serverPath) throws IOException {
		IDataReader reader = IOManagerUtils.getReader();
		InputStream is = reader.getInputStream(serverPath);
		reader.close();
		if (is == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			is.close();
		}
	}
}
