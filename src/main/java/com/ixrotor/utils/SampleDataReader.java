package com.ixrotor.utils;

import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Reads the stored files from the web application's folder.
 */
public class SampleDataReader implements IDataReader {

	public InputStream getInputStream(String path) {
		if (path == null) {
			return null;
		}
		File f = toFile(path);
		if (!f.isFile()) {
			return null;
		}
		try {
			return new FileInputStream(f);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	public Date getFileLastModifyTime(String path) {
		return new Date(toFile(path).lastModified());
	}

	public List<String> getFileList(String dirPath) {
		List<String> names = new ArrayList<String>();
		File[] files = toFile(dirPath).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					String name = f.getName();
					int dot = name.lastIndexOf('.');
					names.add(dot > 0 ? name.substring(0, dot) : name);
				}
			}
		}
		Collections.sort(names);
		return names;
	}

	public void close() {
	}

	/**
	 * The file of a path: a path inside the web root as it is; otherwise the path under the web
	 * root, unless that is absent and the path names an existing file or folder of its own
	 * (a full path outside the web root).
	 */
	static File toFile(String path) {
		String p = path.replace('\\', '/');
		while (p.contains("//")) {
			p = p.replace("//", "/");
		}
		String root = PathUtils.getAppPhyPath();
		if (root == null || p.equals(root) || p.startsWith(root + "/")) {
			return new File(p);
		}
		File inRoot = new File(root + (p.startsWith("/") ? "" : "/") + p);
		if (inRoot.exists()) {
			return inRoot;
		}
		File own = new File(p);
		if (own.isAbsolute()) {
			File parent = own.getParentFile();
			if (own.exists() || (parent != null && parent.isDirectory() && !"/".equals(parent.getPath()))) {
				return own;
			}
		}
		return inRoot;
	}
}
