package com.fendavik.config.utils;

import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

/**
 * Class loaders over class folders of the web app, e.g. custom chart classes.
 */
public class GezClassUtil {

	/** One loader per folder, so a class is loaded once. */
	private static final Map<String, URLClassLoader> loaders = new HashMap<String, URLClassLoader>();

	/**
	 * A URLClassLoader over the folder appRelativeDir ("mis2/x" or "/mis2/x") under the web app's
	 * root; its parent is the web app's loader.
	 */
	public static synchronized ClassLoader getClassLoader(String appRelativeDir) throws MalformedURLException {
		String dir = PathUtils.getAppPhyPath() + (appRelativeDir.startsWith("/") ? "" : "/") + appRelativeDir;
		URLClassLoader loader = loaders.get(dir);
		if (loader == null) {
			String uri = new File(dir).getAbsoluteFile().toURI().toString();
			// A URL without the trailing slash would be read as a jar.
			if (!uri.endsWith("/")) {
				uri += "/";
			}
			loader = new URLClassLoader(new URL[] { new URL(uri) }, GezClassUtil.class.getClassLoader());
			loaders.put(dir, loader);
		}
		return loader;
	}
}
