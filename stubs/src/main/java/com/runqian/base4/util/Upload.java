/*
 * Stand-in for the reporting engine's upload reader, handing the parsing on to Apache Commons
 * FileUpload: the fields and files of a multipart/form-data request. A field not in the body is
 * looked up in the request (its query string).
 */
package com.runqian.base4.util;

import com.runqian.report4.usermodel.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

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
		if (!ServletFileUpload.isMultipartContent(request)) {
			return;
		}
		String charset = request.getCharacterEncoding() != null ? request.getCharacterEncoding() : Context.getJspCharset();
		List<FileItem> items;
		try {
			// held in memory, as a whole
			items = new ServletFileUpload(new DiskFileItemFactory(Integer.MAX_VALUE, null)).parseRequest(request);
		} catch (FileUploadException e) {
			throw new IOException(e);
		}
		for (FileItem item : items) {
			if (item.isFormField()) {
				if (!fields.containsKey(item.getFieldName())) {
					fields.put(item.getFieldName(), item.getString(charset));
				}
			} else if (item.getName() != null && item.getName().length() > 0) {
				String fileName = item.getName();
				int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
				fileNames.add(fileName.substring(slash + 1));
				files.add(item.get());
			}
		}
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
