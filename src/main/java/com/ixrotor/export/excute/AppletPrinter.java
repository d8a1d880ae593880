/*
 * Report exporter in which the start, export and end steps each return false without touching the
 * stream or the report, and the file-name step returns null.
 */
package com.ixrotor.export.excute;

import com.ixrotor.export.ExporterClass;

import java.io.OutputStream;
import java.util.Map;

public class AppletPrinter extends ExporterClass{
	public AppletPrinter() {
		super();
	}
	
	@Override
	public boolean doExport(Object report, Map params) {
		
		return false;
	}

	@Override
	public boolean exportEnd(Map params) {
		return false;
	}

	

	@Override
	public boolean exportStart(Map params, OutputStream os) {
		return false;
	}

	@Override
	public String exportFileName(Object report, Map params,
			String exportType) {
		return null;
	}
}
