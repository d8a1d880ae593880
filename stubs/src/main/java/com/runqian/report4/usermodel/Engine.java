/* Stand-in for the reporting engine's calculation: makes the calculated report of a definition with a context. */
package com.runqian.report4.usermodel;

import com.runqian.base4.util.ReportError;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.dataset.ProcDataSetFactory;
import com.runqian.report4.dataset.SQLDataSetFactory;
import com.runqian.report4.model.CalcReport;
import com.runqian.report4.model.ColCell;
import com.runqian.report4.model.NormalCell;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.RowCell;
import com.runqian.report4.model.engine.ExtCellSet;
import com.runqian.report4.model.engine.ExtNormalCell;
import com.runqian.report4.model.engine2.RowReport;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.graph.GraphCalculator;
import com.runqian.report4.usermodel.input.InputProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The calculation:
 * 1. the params and macros are prepared in the context (CalcReport.prepareCalculate);
 * 2. each data set of the definition is made by the factory its config names (getFactoryClass;
 *    without one, SQLDataSetFactory, or ProcDataSetFactory for a ProcDataSetConfig) with the
 *    context, unless the context already holds a data set of that name; the data sets made are
 *    in the context under their names during the calculation only;
 * 3. the cells are calculated row by row. A cell whose expression is "=ds.select(FIELD)" names the
 *    field FIELD of the data set ds: its row is repeated once per record of the data set (once,
 *    empty, when it has none) and the cell takes the record's value; the repeated rows are data
 *    rows (row type -91). Any other expression is calculated with Expression against the report
 *    and the context. Other cells keep their value (in each repeated row too). An input cell's
 *    writable expression decides whether it may be edited.
 * A line report (report type 1) is calculated into a RowReport, any other into an ExtCellSet. A
 * merged area within one row is kept in each repeated row; one across rows spans all the rows made
 * from them.
 */
public class Engine {

	private static final Pattern FIELD = Pattern.compile("^=\\s*([A-Za-z_][A-Za-z0-9_]*)\\.select\\(\\s*\"?([^\"()]+?)\"?\\s*\\)\\s*$");

	private final IReport define;
	private final Context ctx;
	private volatile boolean interrupted;

	public Engine(IReport define, Context ctx) {
		this.define = define;
		this.ctx = ctx == null ? new Context() : ctx;
	}

	/**
	 * Stops a calculation going on: it ends with a ReportError. Used by the report cache.
	 */
	public void interrupt() {
		interrupted = true;
	}

	public IReport calc() {
		if (!(define instanceof ReportDefine)) {
			throw new ReportError("not a report definition: " + define);
		}
		ReportDefine rd = (ReportDefine) define;
		CalcReport.prepareCalculate(rd, ctx);
		List<String> made = new ArrayList<String>();
		try {
			return calc(rd, makeDataSets(rd, made));
		} finally {
			Map ctxSets = ctx.getDataSetMap(false);
			for (int i = 0; i < made.size(); i++) {
				ctxSets.remove(made.get(i));
			}
		}
	}

	private IReport calc(ReportDefine rd, Map<String, DataSet> dataSets) {
		ExtCellSet result = rd.getReportType() == 1 ? new RowReport() : new ExtCellSet();
		result.copySettingsFrom(rd);
		short colCount = rd.getColCount();
		for (short c = 1; c <= colCount; c++) {
			result.addCol();
			ColCell src = (ColCell) rd.getColCell(c);
			ColCell dst = (ColCell) result.getColCell(c);
			dst.setColWidth(src.getColWidth());
			dst.setColVisible(src.getColVisible());
		}
		ExtCellSet.setCalculating(result);
		try {
			fill(rd, result, dataSets, colCount);
		} finally {
			ExtCellSet.setCalculating(null);
		}
		return result;
	}

	/**
	 * The data sets of rd by name; the names of those made (and put into the context) go to made.
	 */
	private Map<String, DataSet> makeDataSets(ReportDefine rd, List<String> made) {
		Map<String, DataSet> map = new HashMap<String, DataSet>();
		DataSetMetaData dsmd = rd.getDataSetMetaData();
		if (dsmd == null) {
			return map;
		}
		Map ctxSets = ctx.getDataSetMap(false);
		for (int i = 0; i < dsmd.getDataSetConfigCount(); i++) {
			checkInterrupt();
			DataSetConfig dsc = dsmd.getDataSetConfig(i);
			Object given = ctxSets.get(dsc.getName());
			DataSet ds;
			if (given instanceof DataSet) {
				ds = (DataSet) given;
			} else {
				ds = factory(dsc).createDataSet(ctx, dsc, true);
				ctxSets.put(dsc.getName(), ds);
				made.add(dsc.getName());
			}
			map.put(dsc.getName(), ds);
		}
		return map;
	}

	private static IDataSetFactory factory(DataSetConfig dsc) {
		String cls = dsc.getFactoryClass();
		if (cls == null || cls.trim().length() == 0) {
			return dsc instanceof ProcDataSetConfig ? (IDataSetFactory) new ProcDataSetFactory()
					: (IDataSetFactory) new SQLDataSetFactory();
		}
		try {
			return (IDataSetFactory) Class.forName(cls.trim()).newInstance();
		} catch (Exception e) {
			throw new ReportError("cannot make the data set factory " + cls + " of " + dsc.getName() + ": " + e);
		}
	}

	private void fill(ReportDefine rd, ExtCellSet result, Map<String, DataSet> dataSets, short colCount) {
		int rowCount = rd.getRowCount();
		int[] first = new int[rowCount + 1];
		int[] last = new int[rowCount + 1];
		List<Integer> defRowOf = new ArrayList<Integer>();
		defRowOf.add(Integer.valueOf(0));
		for (int r = 1; r <= rowCount; r++) {
			checkInterrupt();
			// the data set field of each expanding cell of the row
			DataSet[] sets = new DataSet[colCount + 1];
			int[] fieldCols = new int[colCount + 1];
			int records = -1;
			for (short c = 1; c <= colCount; c++) {
				String exp = exp(rd.getCell(r, c));
				Matcher m = exp == null ? null : FIELD.matcher(exp);
				if (m != null && m.matches()) {
					DataSet ds = dataSets.get(m.group(1));
					if (ds == null) {
						throw new ReportError("cell " + r + "," + c + ": no data set " + m.group(1));
					}
					int colNo = ds.getColNo(m.group(2));
					if (colNo <= 0) {
						throw new ReportError("cell " + r + "," + c + ": data set " + m.group(1) + " has no field " + m.group(2));
					}
					sets[c] = ds;
					fieldCols[c] = colNo;
					records = Math.max(records, ds.getRowCount());
				}
			}
			int copies = records < 0 ? 1 : Math.max(records, 1);
			Object[] calculated = new Object[colCount + 1];
			boolean[] done = new boolean[colCount + 1];
			first[r] = result.getRowCount() + 1;
			for (int i = 1; i <= copies; i++) {
				checkInterrupt();
				int outRow = result.getRowCount() + 1;
				INormalCell[] cells = new INormalCell[colCount + 1];
				for (short c = 1; c <= colCount; c++) {
					INormalCell src = rd.getCell(r, c);
					ExtNormalCell cell = new ExtNormalCell();
					if (src instanceof NormalCell) {
						cell.copyFrom((NormalCell) src);
					}
					cell.setRow(outRow);
					cell.setCol(c);
					cells[c] = cell;
					String exp = cell.getExp();
					if (sets[c] != null) {
						cell.setValue(i <= sets[c].getRowCount() ? sets[c].getData(i, fieldCols[c]) : null);
						cell.setExp(null);
					} else if (exp != null) {
						if (!done[c]) {
							result.setCurrent(cell);
							calculated[c] = calculate(result, exp);
							done[c] = true;
						}
						cell.setValue(calculated[c]);
						cell.setExp(null);
					}
				}
				RowCell rowCell = ((RowCell) rd.getRowCell(r)).copy();
				if (records >= 0) {
					rowCell.setRowType((byte) -91);
				}
				result.addRow(rowCell, cells);
				defRowOf.add(Integer.valueOf(r));
			}
			last[r] = result.getRowCount();
		}
		// merged areas to the rows made, and writable expressions
		for (int row = 1; row <= result.getRowCount(); row++) {
			int r = defRowOf.get(row).intValue();
			for (short c = 1; c <= colCount; c++) {
				INormalCell cell = result.getCell(row, c);
				Area a = cell.getMergedArea();
				if (a != null) {
					if (a.getBeginRow() == r && a.getEndRow() == r) {
						cell.setMergedArea(new Area(row, a.getBeginCol(), row, a.getEndCol()));
					} else {
						cell.setMergedArea(new Area(first[a.getBeginRow()], a.getBeginCol(), last[a.getEndRow()], a.getEndCol()));
					}
				}
				INormalCell def = rd.getCell(r, c);
				if (def != null && def.getGraphProperty() != null) {
					GraphCalculator.calc(ctx, result, row, c, (ExtNormalCell) cell, def.getGraphProperty());
				}
				InputProperty ip = cell.getInputProperty();
				if (ip != null && ip.getWritableExp() != null && ip.getWritableExp().trim().length() > 0) {
					result.setCurrent((ExtNormalCell) cell);
					Object w = calculate(result, ip.getWritableExp());
					ip.setWritable(w instanceof Boolean ? ((Boolean) w).booleanValue() : w != null && "true".equalsIgnoreCase(w.toString()));
				}
			}
		}
		result.setCurrent(null);
	}

	private static String exp(INormalCell cell) {
		return cell instanceof NormalCell ? ((NormalCell) cell).getExp() : null;
	}

	private Object calculate(IReport report, String exp) {
		String text = exp.trim();
		if (text.startsWith("=")) {
			text = text.substring(1);
		}
		try {
			return new Expression(report, ctx, text).calculate(ctx, false);
		} catch (ReportError e) {
			throw e;
		} catch (Exception e) {
			throw new ReportError("expression " + exp + ": " + e.getMessage());
		}
	}

	private void checkInterrupt() {
		if (interrupted) {
			throw new ReportError("the calculation was interrupted");
		}
	}
}
