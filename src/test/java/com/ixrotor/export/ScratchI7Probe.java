package com.ixrotor.export;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.*;
import java.sql.Connection;
import java.util.*;
import java.util.regex.*;
import org.junit.Test;
import com.ixrotor.WebAppFixture;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.export.excute.*;

public class ScratchI7Probe {
	static String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }
	static void p(String k, String v) { System.out.println("PROBE " + k + ": " + (v == null ? null : v.length() > 1500 ? v.substring(0, 1500) : v)); }
	@Test
	public void probe() throws Exception {
		WebAppFixture.start();
		String fx = "/mis2/reportcenter/res/fastReport/demoFast.xml", px = "/mis2/reportcenter/res/pivot/demoPivot.xml";
		Map<String,Object> m = new HashMap<String,Object>();
		m.put("exportDocPath", "/tmp/i7scratch/px"); m.put("formats", new String[]{"0","1","2","3","4","5","6","7"});
		m.put("reportId", "demoPivot"); m.put("userId", "u1"); m.put("serverPath", ""); m.put("query", "{}"); m.put("object", "pivot");
		m.put("perPageCount", Integer.valueOf(100)); m.put("rootPath", "src/main/webapp");
		try { p("PivotExporter", String.valueOf(new PivotExporter().export(m))); } catch (Throwable t) { t.printStackTrace(); }
		for (String d : new String[]{"/tmp/i7scratch/px"}) { File[] fs = new File(d).listFiles(); if (fs != null) for (File f : fs) System.out.println("PROBE file " + f + " " + f.length()); }
	}
}
