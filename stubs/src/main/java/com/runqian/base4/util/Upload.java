/*
 * Stand-in for the reporting engine's upload reader: parses a multipart/form-data request into
 * its fields and files. A field not in the body is looked up in the request (its query string).
 */
package com.runqian.base4.util;

import com.runqian.report4.usermodel.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Upload {

	private final HttpServletRequest request;
	private final Map<String, String> fields = new HashMap<String, String>();
	private final List<String> fileNames = new ArrayList<String>();
	private final List<byte[]> files = new ArrayList<byte[]>();

	/**
	 * Reads the whole body. Field values are decoded with the request's charset, else the pages'
	 * charset. A file input left empty is not counted as a file.
	 */
	public Upload(ServletConfig config, HttpServletRequest request, HttpServletResponse response) throws IOException {
		this.request = request;
		String type = request.getContentType();
		String boundary = type == null ? null : attribute(type, "boundary");
		if (type == null || !type.toLowerCase().startsWith("multipart/form-data") || boundary == null) {
			return;
		}
		String charset = request.getCharacterEncoding() != null ? request.getCharacterEncoding() : Context.getJspCharset();
		byte[] body = readAll(request.getInputStream());
		byte[] delim = ("--" + boundary).getBytes("ISO-8859-1");
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the boundary
			int headEnd = indexOf(body, new byte[] { '\r', '\n', '\r', '\n' }, start);
			if (headEnd < 0) {
				break;
			}
			int next = indexOf(body, delim, headEnd + 4);
			if (next < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, charset);
			int dataEnd = next - 2; // CRLF before the boundary
			byte[] data = new byte[Math.max(dataEnd - (headEnd + 4), 0)];
			System.arraycopy(body, headEnd + 4, data, 0, data.length);
			part(head, data, charset);
			pos = next;
		}
	}

	private void part(String head, byte[] data, String charset) throws UnsupportedEncodingException {
		String disposition = null;
		for (String line : head.split("\r\n")) {
			if (line.toLowerCase().startsWith("content-disposition:")) {
				disposition = line.substring(line.indexOf(':') + 1);
			}
		}
		if (disposition == null) {
			return;
		}
		String name = attribute(disposition, "name");
		String fileName = attribute(disposition, "filename");
		if (fileName == null) {
			if (name != null && !fields.containsKey(name)) {
				fields.put(name, new String(data, charset));
			}
		} else if (fileName.length() > 0) {
			int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
			fileNames.add(fileName.substring(slash + 1));
			files.add(data);
		}
	}

	/** The value of key=value or key="value" in a header. */
	private static String attribute(String header, String key) {
		for (String p : header.split(";")) {
			String t = p.trim();
			int eq = t.indexOf('=');
			if (eq > 0 && t.substring(0, eq).trim().equalsIgnoreCase(key)) {
				String v = t.substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] find, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - find.length; i++) {
			for (int k = 0; k < find.length; k++) {
				if (data[i + k] != find[k]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/**
	 * A field of the body, else a parameter of the request, else null.
	 */
	public String getParameter(String name) {
		String v = fields.get(name);
		return v != null ? v : request.getParameter(name);
	}

	/**
	 * Name (without folders) of the index-th uploaded file, or null.
	 */
	public String getFileName(int index) {
		return index >= 0 && index < fileNames.size() ? fileNames.get(index) : null;
	}

	/**
	 * Content of the index-th uploaded file, or null.
	 */
	public ByteArrayInputStream getByteArrayInputStream(int index) {
		return index >= 0 && index < files.size() ? new ByteArrayInputStream(files.get(index)) : null;
	}
}
