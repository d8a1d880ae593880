package com.fendavik.tools.util;

import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.util.ReportUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Debug output of a report run: files in the folder gezdebug/&lt;debugId&gt; under the JVM temp dir.
 * The debug text of a run goes to "&lt;fileName&gt;.debug".
 */
public class GezDebugUtils {

	/**
	 * Creates the (empty) debug file fileName of the run, if it does not exist yet.
	 */
	public static void addDebugFile(String debugId, String fileName) throws IOException {
		new File(folder(debugId), safeName(fileName)).createNewFile();
	}

	/**
	 * Appends text (UTF-8) to the run's debug file "&lt;fileName&gt;.debug".
	 */
	public static void outputDebugText(String debugId, String fileName, String text) throws IOException {
		File file = new File(folder(debugId), safeName(fileName) + ".debug");
		Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
		try {
			w.write(text == null ? "" : text);
		} finally {
			w.close();
		}
	}

	/**
	 * Writes a report into the run's folder as fileName, in the engine's own format; type must be
	 * "raq" and report an IReport.
	 */
	public static void addReportFile(String debugId, String fileName, Object report, String type) throws Exception {
		if (!"raq".equals(type)) {
			throw new IllegalArgumentException("unsupported report file type: " + type);
		}
		if (!(report instanceof IReport)) {
			throw new IllegalArgumentException("not a report: " + report);
		}
		File file = new File(folder(debugId), safeName(fileName));
		ReportUtils.write(file.getAbsolutePath(), (IReport) report);
	}

	private static File folder(String debugId) throws IOException {
		File dir = new File(new File(System.getProperty("java.io.tmpdir"), "gezdebug"), safeName(debugId));
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		return dir;
	}

	/** Keeps a name inside its folder: separators and other unsafe characters become '_'. */
	private static String safeName(String name) {
		String s = String.valueOf(name).replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
		if (s.length() == 0 || ".".equals(s) || "..".equals(s)) {
			s = "_" + s;
		}
		return s;
	}
}
