package com.ixrotor.show.utils;

import com.ixrotor.utils.ReadFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers of the report caches.
 */
public class FileUtils {

	/**
	 * Makes an empty file (emptying one that exists), with its missing folders.
	 * A failure is printed; the caller's next open of the file reports it.
	 */
	public static void createFile(String fileName) {
		File f = new File(fileName);
		File dir = f.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory()) {
			dir.mkdirs();
		}
		try {
			new FileOutputStream(f).close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the file; nothing happens when it is absent.
	 */
	public static void deleteFile(File file) {
		if (file != null && file.exists()) {
			file.delete();
		}
	}

	/**
	 * Renames a file, replacing the target if it exists.
	 */
	public static void renameFile(String from, String to) {
		File target = new File(to);
		if (target.exists()) {
			target.delete();
		}
		new File(from).renameTo(target);
	}

	/**
	 * The UTF-8 text of a stored file (web path or full path); "" when absent.
	 */
	public static String getCustomFileContent(String path) throws IOException {
		return ReadFile.getCustomFileContent(path);
	}
}
