/*
 * Extends the engine's group engine so each group item is loaded from its sub-report configuration
 * through ShowReportUtils. It also lets the group's validity and auto-calc expressions have their
 * ${...} references replaced with computed values. getValidityList and getAutoCalcList first build
 * three index-aligned lists of HTML id, report and context for every item. They then pass each
 * expression through replaceExpressions, which hands each ${...} body to evalExpression. The
 * reportGroup and context fields set in the constructor are what getReport and getReportEntry
 * read.
 */
package com.ixrotor.group.engine;

import com.runqian.base4.util.Sentence;
import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.model.CellLocation;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.engine.ExtCell;
import com.runqian.report4.model.engine.ExtCellSet;
import com.runqian.report4.model.engine2.ExtRow;
import com.runqian.report4.model.engine2.RowReport;
import com.runqian.report4.model.engine2.SrcCell;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.ReportGroup;
import com.runqian.report4.usermodel.ReportGroupItem;
import com.runqian.report4.usermodel.SubReportConfig;
import com.runqian.report4.usermodel.input.AutoCalc;
import com.runqian.report4.usermodel.input.Validity;
import com.ixrotor.group.domain.newGroupSheetLoader;
import com.ixrotor.showReport.utils.ShowReportUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GroupEngine extends com.runqian.report4.view.GroupEngine {
    /**
     * Kept from the constructor; getReport reads item names and sub-report configurations from
     * this group.
     */
    private ReportGroup reportGroup;
    /**
     * The one context used when building every item's report cache, rather than the per-item
     * getContext(i).
     */
    private Context context;

    public GroupEngine(ReportGroup rg, Context context, long timeout) throws Throwable {
        super(rg,context,timeout);
        reportGroup = rg;
        this.context = context;
    }

    /**
     * Loads the item definition the same way getReport does, but returns the cache entry itself
     * instead of a built report.
     */
    private ReportEntry getReportEntry(int index) {
        ReportGroupItem rgi = reportGroup.getItem(index);
        String name = rgi.getName();
        SubReportConfig src = reportGroup.getReportMetaData().getSubReportConfig(name);
        String url = src.getURL();
        byte urlType = src.getURLType();
        ReportEntry entry = null;
        CacheManager cm = CacheManager.getInstance();
        IReport define = null;
        Random r = new Random();
            // Each call makes a new name, e.g. time 5000 and random 7 give "group_item_50007", so
            // every call gets its own cache entry.
            String entryName = "group_item_" + System.currentTimeMillis()
                                + r.nextInt(100);
            // URL types 0 and 1 are read relative to the main directory, type 3 uses the
            // definition held in the config, and any other type reads the URL as given.
            if (urlType == 0 || urlType == 1) {
                try {
                    // 按main目录下的路径读取
                    define = (IReport) ShowReportUtils
                                    .getReportDefineWithPath(Context
                                                    .getMainDir()
                                                    + "/"+ src.getURL(),
                                            18);
                } catch (Exception e) {
                    // On a read failure the exception is printed and define stays null, which is
                    // still passed to the loader below.
                    e.printStackTrace();
                }
            } else if (urlType == 3) {
                define = (ReportDefine) src.getSubReportDefine();
            } else {
                // 其他类型直接按url读取
                InputStream in = null;
                try {
                    define = (IReport) ShowReportUtils
                                    .getReportDefineWithPath(url,
                                            18);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        newGroupSheetLoader localGroupSheetLoader = new newGroupSheetLoader(
                define);
        entry = cm.getReportEntry(entryName, localGroupSheetLoader);
        return entry;
    }
    

	/**
	 * 获取Group中每个复杂表的条件验证输出
	 * @return List 
	 */
	public List getValidityList() {
		// The three lists share indexes, so position i holds item i's id, report and context;
		// evalExpression relies on that alignment.
		int size = count();
		List idList = new ArrayList(size);
		List rptList = new ArrayList(size);
		List ctxList = new ArrayList(size);

		for (int i = 0; i < size; i++) {
			String id = getHtmlId(i);
			IReport report = null;
			try {
				report = getReport(i);
			} catch (Throwable e) {
				// A failure loading any one item aborts the whole call as an unchecked exception.
				throw new RuntimeException(e);
			}
			Context ctx = getContext(i);
			idList.add(id);
			rptList.add(report);
			ctxList.add(ctx);
		}
		List vl = reportGroup.getValidityList();
		// With no validity list the loop is skipped and null is returned.
		if(vl==null){
			size=0;
		}else{
			size = vl.size();
		}
		
		for (int i = 0; i < size; i++) {
			Validity v = (Validity) vl.get(i);
			String exp = v.getExp();
			String vs = replaceExpressions(exp, idList, rptList, ctxList);
			// The Validity objects held by the group are changed in place, and the list returned
			// is the group's own list.
			v.setExp(vs);
		}
		return vl;
	}
    

	/**
	 * 获取Group中每个复杂表的自动计算输出
	 * @return List 
	 */
	public List getAutoCalcList() {
		int size = count();
		List idList = new ArrayList(size);
		List rptList = new ArrayList(size);
		List ctxList = new ArrayList(size);

		for (int i = 0; i < size; i++) {
			String id = getHtmlId(i);
			IReport report = null;
			try {
				report = getReport(i);
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
			Context ctx = getContext(i);
			idList.add(id);
			rptList.add(report);
			ctxList.add(ctx);
		}
		List vl = reportGroup.getAutoCalcList();
		if(vl==null){
			size=0;
		}else{
			size = vl.size();
		}
		
		for (int i = 0; i < size; i++) {
			AutoCalc v = (AutoCalc) vl.get(i);
			String exp = v.getExp();
			String vs = replaceExpressions(exp, idList, rptList, ctxList);
			v.setExp(vs);
			// The cell name is rewritten as well, so a name like ${r2.B3} becomes "r2_" followed
			// by that cell's value.
			String cellName = v.getCellName();
			vs = replaceExpressions(cellName, idList, rptList, ctxList);
			v.setCellName(vs);
			// Prints each rewritten pair to standard output.
			System.out.println(v.getCellName()+":LLL::"+v.getExp());
		}
		return vl;
	}
    
	//替换掉exp中的引用计算成值
    private String replaceExpressions(String s, List idList, List rptList,
				List ctxList) {
		// Example: for "A${r1.C4}B", start is 1, the closing brace is at 8, exp is "r1.C4"; if
		// that evaluates to "r1_7" the result is "Ar1_7B". A null input gives "".
		String result = "";
		if (s == null) {
			return result;
		}

		int seek = 0;
		int start;
		while ((start = s.indexOf("${", seek)) >= 0) {
			int end = Sentence.scanBrace(s, start + 1);
			// Without a matching closing brace, the rest of the string, including "${", is copied
			// unchanged.
			if (end < 0) {
				result += s.substring(seek);
				return result;
			}
			String exp = s.substring(start + 2, end);
			Object res = evalExpression(exp, idList, rptList, ctxList);
			// A null value drops the whole ${...} placeholder from the output.
			if (res == null) {
				result += s.substring(seek, start);
			} else {
				result += s.substring(seek, start)
						+ Variant2.toString(res);
			}
			seek = end + 1;
		}
		result += s.substring(seek);
		return result;
	}
    
    //计算引用表达式，形如 报表id.表达式；单元格引用返回 id_值
    private Object evalExpression(String s, List idList, List rptList, List ctxList) {
		// A blank expression gives an empty string without touching any report.
		if (s == null || s.trim().length() < 1) {
			return "";
		}
		int loc = s.indexOf(".");
		int index = 0;
		String exp = s;
		// Only the text before the first dot is tried as a report id. For "r1.C4" with r1 at index
		// 1, item 1 evaluates "C4"; with no dot or an unknown id, the whole string is evaluated
		// against item 0.
		if (loc > 0) {
			String fid = s.substring(0, loc);
			int find = idList.indexOf(fid);
			if (find >= 0) {
				index = find;
				exp = s.substring(loc + 1);
			}
		}
		IReport cs = (IReport) rptList.get(index);
		Context ctx = (Context) ctxList.get(index);
		String id = (String) idList.get(index);
		// Both branches put the report's current position at its first cell before the expression
		// is built against it.
		if (cs instanceof ExtCellSet) {
			ExtCell cell = (ExtCell) ((ExtCellSet) cs).getCell(1, (short) 1);
			((ExtCellSet) cs).setCurrent(cell);
		} else {
			ExtRow row = ((RowReport) cs)
					.getExtRow(1);
			SrcCell cell = row
					.getCell((short) 1);
			((RowReport) cs).setCurrent(row, cell);
		}
		// A non-cell expression returns its calculated value object; a cell reference returns text
		// prefixed with the report id and an underscore.
		if (CellLocation.parse(exp) == null) {
			Expression expression = new Expression(
					cs, ctx, exp);
			return expression.calculate(ctx, false);
		} else {
			Expression expression = new Expression(
					cs, ctx, exp);
			String res = Variant2.toString(expression.calcExcelExp(ctx,
					true));
			return id + "_" + res;
		}
	}
	


	  @Override
	  public IReport getReport(int index) throws Throwable {
	        // Builds the definition exactly as getReportEntry does, registers it under a fresh
	        // cache name, and builds the report from that new entry.
	        ReportGroupItem rgi = reportGroup.getItem(index);
	        String name = rgi.getName();
	        SubReportConfig src = reportGroup.getReportMetaData().getSubReportConfig(name);
	        String url = src.getURL();
	        byte urlType = src.getURLType();
	        ReportEntry entry = null;
	        CacheManager cm = CacheManager.getInstance();
	        IReport define = null;
	        Random r = new Random();
	            String entryName = "group_item_" + System.currentTimeMillis()
	                                + r.nextInt(100);
	            if (urlType == 0 || urlType == 1) {
	                try {
	                    // 按main目录下的路径读取
	                    define = (IReport) ShowReportUtils
	                                    .getReportDefineWithPath(Context
	                                                    .getMainDir()
	                                                    + "/"+ src.getURL(),
	                            		18);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            } else if (urlType == 3) {
	                define = (ReportDefine) src.getSubReportDefine();
	            } else {
	                // 其他类型直接按url读取
	                InputStream in = null;
	                try {
	                    define = (IReport) ShowReportUtils
	                                    .getReportDefineWithPath(url,
	                            		18);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	        newGroupSheetLoader localGroupSheetLoader = new newGroupSheetLoader(
	                define);
	        entry = cm.getReportEntry(entryName, localGroupSheetLoader);
	        // Uses the engine-wide context field for every index.
	        return entry.getReportCache(context, 1L).getReport(false);
	    }
	
}
