package com.ixrotor.export.excute.mht;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataSource;
import javax.activation.MimetypesFileTypeMap;

public class AttachmentDataSource implements DataSource {

    private final MimetypesFileTypeMap mimeTypeMap = new MimetypesFileTypeMap();
	
    private final String url;
    private final String type;
	private byte[] data = null;
	/**
	 * Maps the two hints used by Html2Mht, "image" and "text", to fixed types, so every image is
	 * labelled image/jpeg whatever its actual format.
	 */
	private final Map typeMap = new HashMap();
	
	public AttachmentDataSource(String strUrl,String strType) {
		typeMap.put("image", "image/jpeg");
		typeMap.put("text", "text/plain");
		this.type = strType;
		this.url = strUrl;
		// Only the path used for loading is trimmed; url keeps the original string for getName.
		strUrl = strUrl.trim();
		data = Html2MhtUtils.getBinaryFile(strUrl.replace("file://", ""));
	}

	public String getContentType() {
		return resolveContentType(getName());
	}

	public String getName() {
		char separator = File.separatorChar;
		// Splits only on File.separatorChar, so a URL whose parts are joined by the other kind of
		// slash is returned whole.
		if (this.url.lastIndexOf(separator) >= 0) {
			return this.url.substring(this.url.lastIndexOf(separator) + 1);
		} else {
			return this.url;
		}
	}

	private String resolveContentType(String fileName) {
		String contentType = (String) this.typeMap.get(this.type);
		if (contentType == null) {
			try{
				contentType = this.mimeTypeMap.getContentType(fileName);
			}catch(Exception e){
				
			}
		}
		if (contentType == null) {
			contentType = "application/octet-stream";
		}
		return contentType;
	}

	public InputStream getInputStream() throws IOException {
		// A file that could not be loaded gives an empty stream instead of null.
		if (this.data == null) {
			this.data = new byte[0];
		}
		return new java.io.ByteArrayInputStream(this.data);
	}

	public OutputStream getOutputStream() throws IOException {
		// Each call returns a new buffer, so written bytes are not kept.
		return new java.io.ByteArrayOutputStream();
	}
}
