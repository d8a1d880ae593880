/*
 * Stand-in for the reporting engine's flash (SWF) generator. It writes a small valid SWF file per
 * call into <appPath>/<NGRPathUtils.getSWFPath()>/gezFlashPrint/flash (the folder the flash print
 * cleans up): the frame is the paper size, there is one frame per page, and the pages' text is
 * carried in the file's metadata as XML (<report pagerStyle=".." pages=".."><page n=".."><row><c>
 * text</c>...</row></page></report>). Nothing is drawn: the stand-in has no flash renderer.
 */
package cn.com.runqian.javaswf;

import com.ixrotor.utils.NGRPathUtils;
import com.runqian.report4.cache.PagerCache;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.PageBuilder;
import com.runqian.report4.usermodel.PagerInfo;
import com.runqian.report4.view.CellGrid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;

import javax.servlet.http.HttpServletRequest;

public class GenSwf {

	private final boolean compress;
	private final String appPath;
	private byte pagerStyle;

	/**
	 * compress: "true" writes a zlib-compressed SWF; appPath: real folder of the web app.
	 */
	public GenSwf(String compress, String appPath) {
		this.compress = "true".equalsIgnoreCase(compress);
		this.appPath = appPath;
	}

	public void setPagerStyle(byte pagerStyle) {
		this.pagerStyle = pagerStyle;
	}

	/**
	 * The report paged by its own print setup; answers the file name.
	 */
	public String generateFlashByIReport(IReport report, Map params) throws IOException {
		return write(new PageBuilder(report));
	}

	/**
	 * The report paged on the paper size of pi (millimetres); answers the file name.
	 */
	public String generateFlashByIReport(IReport report, PagerInfo pi, HttpServletRequest request) throws IOException {
		return write(new PageBuilder(report, pi.getPaperWidth(), pi.getPaperHeight()));
	}

	/**
	 * The pages of the paging cache; answers the file name.
	 */
	public String generateFlashByPagerCache(PagerCache pc, HttpServletRequest request) throws IOException {
		return write(pc.getPageBuilder());
	}

	private String write(PageBuilder pb) throws IOException {
		int count = pb.getPageCount();
		StringBuilder xml = new StringBuilder();
		xml.append("<report pagerStyle=\"").append(pagerStyle).append("\" pages=\"").append(count).append("\">");
		for (int p = 1; p <= count; p++) {
			CellGrid grid = new CellGrid(pb.getPage(p));
			xml.append("<page n=\"").append(p).append("\">");
			for (int r : grid.getRows()) {
				xml.append("<row>");
				for (short c : grid.getCols()) {
					xml.append("<c>").append(grid.isCovered(r, c) ? "" : escape(grid.getText(r, c))).append("</c>");
				}
				xml.append("</row>");
			}
			xml.append("</page>");
		}
		xml.append("</report>");

		PagerInfo pi = pb.getPagerInfo();
		int w = twips(pi.getPaperWidth() > 0 ? pi.getPaperWidth() : 210f);
		int h = twips(pi.getPaperHeight() > 0 ? pi.getPaperHeight() : 297f);
		byte[] swf = swf(w, h, Math.max(count, 1), xml.toString());

		File dir = new File(appPath + NGRPathUtils.getSWFPath() + "gezFlashPrint/flash");
		dir.mkdirs();
		String name = UUID.randomUUID().toString().replace("-", "") + ".swf";
		OutputStream out = new FileOutputStream(new File(dir, name));
		try {
			out.write(swf);
		} finally {
			out.close();
		}
		return name;
	}

	/** Millimetres to twips (1/20 point). */
	private static int twips(float mm) {
		return Math.round(mm / 25.4f * 1440f);
	}

	private byte[] swf(int width, int height, int frames, String metadata) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// frame size: a RECT of 0..width, 0..height
		int nbits = Math.max(bits(width), bits(height));
		BitWriter bw = new BitWriter(body);
		bw.write(nbits, 5);
		bw.write(0, nbits);
		bw.write(width, nbits);
		bw.write(0, nbits);
		bw.write(height, nbits);
		bw.flush();
		body.write(0); // frame rate 12.0 (8.8 fixed point)
		body.write(12);
		ui16(body, frames);
		tag(body, 69, new byte[] { 0x10, 0, 0, 0 }); // FileAttributes: has metadata
		byte[] meta = metadata.getBytes(StandardCharsets.UTF_8);
		byte[] metaz = new byte[meta.length + 1];
		System.arraycopy(meta, 0, metaz, 0, meta.length);
		tag(body, 77, metaz); // Metadata
		tag(body, 9, new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff }); // SetBackgroundColor white
		for (int i = 0; i < frames; i++) {
			tag(body, 1, new byte[0]); // ShowFrame
		}
		tag(body, 0, new byte[0]); // End

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(compress ? 'C' : 'F');
		file.write('W');
		file.write('S');
		file.write(10);
		ui32(file, 8 + body.size());
		if (compress) {
			DeflaterOutputStream z = new DeflaterOutputStream(file);
			body.writeTo(z);
			z.finish();
		} else {
			body.writeTo(file);
		}
		return file.toByteArray();
	}

	/** Bits of a signed field holding v >= 0. */
	private static int bits(int v) {
		return 32 - Integer.numberOfLeadingZeros(v) + 1;
	}

	private static void tag(ByteArrayOutputStream out, int code, byte[] data) {
		if (data.length < 63) {
			ui16(out, (code << 6) | data.length);
		} else {
			ui16(out, (code << 6) | 0x3f);
			ui32(out, data.length);
		}
		out.write(data, 0, data.length);
	}

	private static void ui16(ByteArrayOutputStream out, int v) {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}

	private static void ui32(ByteArrayOutputStream out, int v) {
		ui16(out, v & 0xffff);
		ui16(out, (v >>> 16) & 0xffff);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Writes bit fields, most significant bit first. */
	private static class BitWriter {
		private final ByteArrayOutputStream out;
		private int acc;
		private int n;

		BitWriter(ByteArrayOutputStream out) {
			this.out = out;
		}

		void write(int value, int bits) {
			for (int i = bits - 1; i >= 0; i--) {
				acc = (acc << 1) | ((value >> i) & 1);
				if (++n == 8) {
					out.write(acc);
					acc = 0;
					n = 0;
				}
			}
		}

		void flush() {
			if (n > 0) {
				out.write(acc << (8 - n));
				acc = 0;
				n = 0;
			}
		}
	}
}
