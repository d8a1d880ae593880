/* Stand-in for the reporting engine's param and macro preparation before a report is calculated. */
package com.runqian.report4.model;

import com.runqian.base4.util.ReportError;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.Macro;
import com.runqian.report4.usermodel.MacroMetaData;
import com.runqian.report4.usermodel.Param;
import com.runqian.report4.usermodel.ParamMetaData;
import com.runqian.report4.usermodel.Types;

/**
 * Params and macros of type 0 hold a value (params: text converted to their data type), those of
 * type 1 an expression (without its leading "="), calculated with the context.
 */
public class CalcReport {

	/**
	 * Puts every param of pmd into ctx: the value of a type 0 param, the result of a type 1 one.
	 */
	public static void calcStaticParam(ParamMetaData pmd, Context ctx) {
		if (pmd == null) {
			return;
		}
		for (int i = 0; i < pmd.getParamCount(); i++) {
			Param p = pmd.getParam(i);
			if (p.getParamType() == 1) {
				ctx.setParamValue(p.getParamName(), calculate(ctx, p.getValue()));
			} else {
				ctx.setParamValue(p.getParamName(), convert(p.getDataType(), p.getValue()));
			}
		}
	}

	/**
	 * Params carry no calculated attributes in the stand-in (no value lists for a param form), so
	 * there is nothing to calculate.
	 */
	public static void calcAttribute(ParamMetaData pmd, Context ctx) {
	}

	/**
	 * Puts the result of every type 1 param of pmd into ctx.
	 */
	public static void calcDynamicParam(ParamMetaData pmd, Context ctx) {
		if (pmd == null) {
			return;
		}
		for (int i = 0; i < pmd.getParamCount(); i++) {
			Param p = pmd.getParam(i);
			if (p.getParamType() == 1) {
				ctx.setParamValue(p.getParamName(), calculate(ctx, p.getValue()));
			}
		}
	}

	/**
	 * Puts the result (as text) of every type 1 macro of mmd into ctx.
	 */
	public static void calcDynamicMacro(MacroMetaData mmd, Context ctx) {
		if (mmd == null) {
			return;
		}
		for (int i = 0; i < mmd.getMacroCount(); i++) {
			Macro m = mmd.getMacro(i);
			if (m.getType() == 1) {
				Object v = calculate(ctx, m.getMacroValue());
				ctx.setMacroValue(m.getMacroName(), v == null ? null : v.toString());
			}
		}
	}

	/**
	 * Readies ctx to calculate rd: each type 0 param and macro ctx has no value for gets its default
	 * value, then the type 1 params and macros are calculated.
	 */
	public static void prepareCalculate(IReport rd, Context ctx) {
		ParamMetaData pmd = rd.getParamMetaData();
		if (pmd != null) {
			for (int i = 0; i < pmd.getParamCount(); i++) {
				Param p = pmd.getParam(i);
				if (p.getParamType() == 0 && ctx.getParamValue(p.getParamName()) == null && p.getValue() != null
						&& p.getValue().length() > 0) {
					ctx.setParamValue(p.getParamName(), convert(p.getDataType(), p.getValue()));
				}
			}
			calcDynamicParam(pmd, ctx);
		}
		MacroMetaData mmd = rd.getMacroMetaData();
		if (mmd != null) {
			for (int i = 0; i < mmd.getMacroCount(); i++) {
				Macro m = mmd.getMacro(i);
				if (m.getType() == 0 && ctx.getMacroValue(m.getMacroName()) == null) {
					ctx.setMacroValue(m.getMacroName(), m.getMacroValue());
				}
			}
			calcDynamicMacro(mmd, ctx);
		}
	}

	/**
	 * text as a value of the data type; the text itself when it does not convert.
	 */
	static Object convert(byte dataType, String text) {
		if (text == null) {
			return null;
		}
		try {
			return Types.getProperData(dataType, text);
		} catch (Exception e) {
			return text;
		}
	}

	/**
	 * The result of an expression ("=" before it is allowed); null for no expression.
	 */
	static Object calculate(Context ctx, String exp) {
		if (exp == null || exp.trim().length() == 0) {
			return null;
		}
		String text = exp.trim();
		if (text.startsWith("=")) {
			text = text.substring(1);
		}
		try {
			return new Expression(ctx, text).calculate(ctx, false);
		} catch (ReportError e) {
			throw e;
		} catch (Exception e) {
			throw new ReportError("expression " + exp + ": " + e.getMessage());
		}
	}
}
