/*
 * Rewrites report formula strings into Excel-ready or JavaScript-ready form, and holds a report
 * definition, its calculation context and its computed report for that work. A definition passed
 * in with a context has every non-empty cell auto-calc formula rewritten at once by
 * replaceParamForExcel. Alternatively, the definition, context and computed report are all taken
 * from the report cache. The static converters work on plain strings: the two param converters
 * rewrite ${a:b} ranges, replaceFuncForExcel swaps configured functions for their Excel templates,
 * and replaceFuncForJs copies the text while collecting the configured function names it meets.
 */
package com.ixrotor.view.listener;

import com.runqian.base4.util.Sentence;
import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.Engine;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.input.InputProperty;
import com.ixrotor.excel.func.ExcelFunc;
import com.ixrotor.excel.func.ExcelFuncParam;
import com.ixrotor.excel.func.ExcelFuncUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

//excel校验类
public class ViewReportValidate {
	
	/**
	 * 实与
	 */
	public IReport ir;

	/**
	 * 样与
	 */
	public IReport rd;
	
	/**
	 * Calculation context handed with rd to the engine in getIReport.
	 */
	public Context ctx;
	
	/**
	 * Rows and columns are walked from 1 up to the definition's counts; only cells with an input
	 * property are touched, and an empty or null auto-calc is left as it is.
	 */
	public ViewReportValidate(IReport rd,Context ctx) {	
		this.rd = rd;
        this.ctx = ctx;
		for(int row=1;row<=rd.getRowCount();row++){
			for(short col=1;col<=rd.getColCount();col++){
				INormalCell inc = rd.getCell(row, col);
				InputProperty ip = inc.getInputProperty();
				if(ip != null){
					String calcStr = ip.getAutoCalc();
					if(calcStr != null && !"".equals(calcStr)){
						ip.setAutoCalc(replaceParamForExcel(ip.getAutoCalc()));
					
					}
					// The property and the cell are written back for every cell that has an input
					// property, whether or not its formula changed.
					inc.setInputProperty(ip);
					rd.setCell(row, col, inc);
				}
				
			}
		}
	}
	
	public IReport getIReport(){
		// A new engine is built on each call, so every call recalculates and overwrites ir.
		Engine en = new Engine(rd, ctx);
    	ir = en.calc();
    	return ir;
    }
	
	public IReport getReportDefine() {
		 return rd;
	}
	
	/**
	    * 替换单元格中取值区域公式中的东西为excel公式  ${XXX:XXX}转区域${XXX}:${XXX}  ${XXX}转${XXX};
	    * @param formula
	    * @return
	    */
	   public static String replaceParamForExcel(String formula){
		   String result = "";
		   try {
			   // Splitting on ${ leaves the text before the first placeholder in strs[0], and each
			   // later piece starts with a placeholder body; for "SUM(${A1:B3})" the pieces are
			   // "SUM(" and "A1:B3})", giving "SUM(${A1}:${B3})".
			   String[] strs = formula.split("\\$\\{");
			   result += strs[0];
			   for (int i = 1; i < strs.length; i++) {
				   int temp = strs[i].indexOf("}");
				   if(temp >= 0){
					   String str = strs[i].substring(0, temp);
					   String[] tmpStrs = str.split(":");
					   // Only a body that splits into exactly two parts becomes a range; "A1", or
					   // "A1:" whose trailing empty part split drops, is re-emitted with its ${
					   // prefix unchanged.
					   if(tmpStrs.length == 2){
						   result += "${" + tmpStrs[0] + "}:${" + tmpStrs[1] + "}";
						   result += strs[i].substring(temp+1);
					   }else{
						   result += "${" + strs[i];
					   }
				   }else{
					   result += "${" + strs[i];
				   }
			   }
		   } catch (Exception e) {
			   e.printStackTrace();
			   // On any failure the input is returned as it was, so a null formula comes back
			   // null.
			   result = formula;
		   }
		   return result;
	   }
	   
	   /**
	    * 替换单元格中取值区域公式中的东西为js公式  ${XXX:XXX}转区域getValueArea(${XXX},${XXX})  ${XXX}转${XXX};
	    * @param formula
	    * @return
	    */
	   public static String replaceParamForJs(String formula, boolean isLine){
		   String result = "";
		   try {
			   String[] strs = formula.split("\\$\\{");
			   result += strs[0];
			   for (int i = 1; i < strs.length; i++) {
				   int temp = strs[i].indexOf("}");
				   if(temp >= 0){
					   String str = strs[i].substring(0, temp);
					   String tempStr = strs[i].substring(temp+1);
					   String[] tmpStrs = str.split(":");
					   if(tmpStrs.length == 2){
						   // A body whose first part holds "(" and whose second holds ")" is taken
						   // as a function call with a colon in its argument and is kept whole.
						   if(tmpStrs[0].indexOf("(") >= 0 && tmpStrs[1].indexOf(")") >= 0){
							   //函数
							   result += "${" + str + "}" + tempStr;
						   }else{
							   // With isLine the ${ } wrappers are dropped: "${A1:B2}+1" becomes
							   // "getValueArea(A1,B2)+1", and without it
							   // "getValueArea(${A1},${B2})+1".
							   if(isLine){
								   result += "getValueArea(" + tmpStrs[0] + "," + tmpStrs[1] + ")" + tempStr;
							   }else{
								   result += "getValueArea(${" + tmpStrs[0] + "},${" + tmpStrs[1] + "})" + tempStr;
							   }
						   }
					   }else{
						   // A single placeholder "${x}" becomes plain "x" when isLine is set, and
						   // otherwise is kept.
						   if(isLine){
							   result += str + tempStr;
						   }else{
							   result += "${" + str + "}" + tempStr;
						   }
						   
					   }
				   }else{
					   // A ${ with no closing brace is copied back unchanged.
					   result += "${" + strs[i];
				   }
			   }
		   } catch (Exception e) {
			   e.printStackTrace();
			   result = formula;
		   }
		   return result;
	   }
	   
	   /**
	    * 替换单元格中公式函数转为excel公式
	    * @param formula
	    * @return
	 * @throws Exception 
	    */
	   public static String replaceFuncForExcel(String formula) throws Exception{
		   String result = "";
		   try{
			   
			   System.out.println("替换前的表达式表达式："+formula);
			   Map<String, ExcelFunc> m = ExcelFuncUtils.getFuncConfigMap();//得到函数配置关系表 函数配置JS公式和ExcelJS
			   // Quoted text and identifiers not in the function map are copied as they are, and
			   // any other character is copied on its own.
			   for (int i = 0, j = formula.length(); i < j;) {//循环整个公式
	    			
	    			char c = formula.charAt(i);
	    			System.out.println("循环表达式，当前位置："+i+" 字符："+c);
	    			int k;
	    			
	    	    	//是否存在双引号和单引号，如果有就跳过
	    			if((c == '\'' || c == '"')  && (k = Sentence.scanQuotation(formula, i, '\\')) >= 0){
	    				String str = formula.substring(i, k+1);
	    				result += str;
	    				i = k + 1;
	    				System.out.println("跳过引号");
	    				continue;
	    			}
	    			
	    			
	    			if (Character.isJavaIdentifierStart(c)) {
						//判断读到的字符是否是标识符的开始
	    				int k1 = Sentence.scanIdentifier(formula, i);
						//扫描到标识符的结尾
						String str = "";
						// k1 is the index of the identifier's last character; when the identifier
						// reaches the end of the formula, the rest of the string is taken.
						if (k1 < j-1){
	    					str = formula.substring(i,k1+1);
	    				}else{
	    					str = formula.substring(i);
	    				}
						if (m.containsKey(str)) {
							//判断读到的字符是否是写好的JS函数或者EXCEL函数
	    					ExcelFunc exp = m.get(str);
	    					List<ExcelFuncParam> paramList = exp.getParams();
	    					int o;
	    					int kNum = 0;
	    					String param = "";
	    					int pNum = 0;
	    					List<String> values = new ArrayList<String>();
	    					//逐字符扫描函数括号内的内容，按顶层逗号拆分出各参数的值
	    					do {
								// kNum counts open parentheses, so only a comma or closing
								// parenthesis at depth 1 ends an argument, while nested brackets
								// stay inside param. Parentheses that never close make this read
								// past the end, and that error reaches the caller wrapped.
								c = formula.charAt(++k1);
								if (c == '(') {
									//遇到左括号，分析是第几个左括号
	    							if(kNum != 0) param += c;
	    							kNum++;
	    						}else if(')' == c){
									//遇到右括号，分析是第几个右括号，拼接参数
	    							if(--kNum == 0) {
	    								// Each ${name} in the argument is unwrapped to name, so
	    								// "${A1}+1" becomes "A1+1", before the argument is
	    								// converted recursively so that nested configured
	    								// functions are replaced too.
	    								o = 1;
	    								String[] strs = param.split("\\$\\{");
	    								param = strs[0];
	    								for (; o < strs.length; o++) {
											int temp = strs[o].indexOf("}");
											if(temp >= 0){
												param += strs[o].substring(0, temp) + strs[o].substring(temp+1) ;
											}else{
												param += "${" + strs[o];
											}
										}
	    								System.out.print("1:参数："+param+"->");
	    								values.add(replaceFuncForExcel(param));
	    								System.out.println(values.get(pNum));
	    								pNum++;
	    							}
	    							param += c;
	    						}else if(',' == c && kNum == 1){
	    							// A top-level comma ends an argument in the same way and
	    							// resets param for the next one.
	    							o = 1;
	    							String[] strs = param.split("\\$\\{");
	    							param = strs[0];
	    							for (; o < strs.length; o++) {
	    								int temp = strs[o].indexOf("}");
										if(temp >= 0){
											param += strs[o].substring(0, temp) + strs[o].substring(temp+1) ;
										}else{
											param += "${" + strs[o];
										}
									}
									System.out.print("2:参数："+param+"->");
									values.add(replaceFuncForExcel(param));
									System.out.println(values.get(pNum));
									pNum ++;
									param = "";
								}else{
									param += c;
								}
							} while (kNum != 0);
							
							// Each ${paramName} in the Excel template is replaced by the argument
							// at the same position in the configured parameter list. For an entry
							// f with parameters a and b and template SUM(${a},${b}), "f(${A1},2)"
							// yields "SUM(A1,2)". Parameters beyond the arguments given keep their
							// placeholder.
							String temp = exp.getExcel();
							int y = 0,z = paramList.size();
							for (; y < z; y++) {
								ExcelFuncParam ep = paramList.get(y);
								if (y >= values.size()) continue;
								try {
									// Each $ and \ in the value is quoted because replaceAll treats
									// them in the replacement as group references and escapes; a
									// value like "$A$1" is inserted literally rather than read as groups.
									temp = temp.replaceAll("\\$\\{" + ep.getParamName() + "}", Matcher.quoteReplacement(values.get(y)));
								} catch (Exception e) {
									 // A failed substitution is printed and leaves that
									 // parameter's placeholder in place.
									 e.printStackTrace();
								}
							}
							result += temp;
						}else{
							result += str;
						}

						// Scanning resumes after the last character read: the end of the name, or
						// the closing parenthesis of a configured call.
						i = k1+1;
					}else{
	    				result += String.valueOf(c);
	    				i++;
	    			}
	    		} 
		   
			   System.out.println("替换后的表达式："+result);
		   }catch (Throwable t){
	    		t.printStackTrace();
	    		// Any error, runtime ones included, is printed and then reaches the caller as a
	    		// checked Exception.
	    		throw new Exception(t);
	    	}  
		   return result;
	   }
	   
	   /**
	    * 替换单元格中公式函数转为js公式
	    * @param formula
	    * @return
	 * @throws Exception 
	    */
	   public static String replaceFuncForJs(String result, String formula, List<String> funcs) throws Exception{
		   Map<String, ExcelFunc> m = ExcelFuncUtils.getFuncConfigMap();//得到函数配置关系表 函数配置JS公式和ExcelJS
		   // Output is appended to the result passed in and then returned, so recursive calls
		   // build one string; the formula text is copied and only funcs grows.
		   for (int i = 0, j = formula.length(); i < j;) {//循环整个公式
    			
    			char c = formula.charAt(i);
    			int k;
    			
    	    	//是否存在双引号和单引号，如果有就跳过
    			if((c == '\'' || c == '"')  && (k = Sentence.scanQuotation(formula, i, '\\')) >= 0){
    				String str = formula.substring(i, k+1);
    				result += str;
    				i = k + 1;
    				continue;
    			}
    			
    			if (Character.isJavaIdentifierStart(c)) {
					//判断读到的字符是否是标识符的开始
    				int k1 = Sentence.scanIdentifier(formula, i);
					//扫描到标识符的结尾
					String str = "";
					if (k1 < j-1){
    					str = formula.substring(i,k1+1);
    				}else{
    					str = formula.substring(i);
    				}
					if (m.containsKey(str)) {
						//判断读到的字符是否是写好的JS函数或者EXCEL函数
    					result += str;
						// Each configured name is recorded once in the caller's list, in order of
						// first appearance.
						if(!funcs.contains(str)){
							funcs.add(str);
						}
    					List<String> paramList = new ArrayList<String>();
    					int kNum = 0;
    					String param = "";
    					//逐字符扫描函数括号内的内容，按顶层逗号拆分出各参数并递归处理
    					do {
							// The depth-1 opening parenthesis goes straight to result. Each
							// top-level argument is converted by a recursive call onto result,
							// followed by its comma or closing parenthesis. So "f(g(1),2)" comes
							// out unchanged, while f and g, if configured, are added to funcs.
							c = formula.charAt(++k1);
							if (c == '(') {
								//遇到左括号，分析是第几个左括号
    							if(++kNum == 1) result += c;
    							else param += c;
    						}else if(')' == c){
								//遇到右括号，分析是第几个右括号，拼接参数
    							if(--kNum == 0) {
    								result = replaceFuncForJs(result, param, funcs) + c;
    								paramList.add(param);
    							}else{
    								param += c;
    							}
    						}else if(',' == c && kNum == 1){
    							result = replaceFuncForJs(result, param, funcs) + c;
								paramList.add(param);
								param = "";
							}else{
								param += c;
							}
						} while (kNum != 0);
					}else{
						result += str;
					}

					i = k1+1;
				}else{
    				result += String.valueOf(c);
    				i++;
    			}
    		} 
	   
		   return result;
	   }
	   
	   /**
		 * 构造函数主要作用是
		 * 1:获取实与
		 * 2:获取样与
		 */
	 	public ViewReportValidate(String reportName,String cacheId) {
	    	
	    	// The cached entry supplies the definition, its context and the computed report, so ir
	    	// is usable without calling getIReport.
	    	CacheManager cm=CacheManager.getInstance();
	    	ReportCache rc=cm.getReportCache(reportName, cacheId);
	    	rd=rc.getReportEntry().getReportDefine();
	    	ctx=rc.getContext();
	    	
	    	//设置实与
	    	ir = rc.getReport(false);
		}
	 	
		/**
		 * 获取excel表达式字符串
		 * @param row
		 * @param col
		 * @return
		 */
		public String getExcelStr(int row,short col,String str){
			// ir must already be set, either by the cache constructor or by getIReport.
			INormalCell inc = ir.getCell(row, col);
			inc.getInputProperty();
			String result = "";
			try {
				result = replaceFuncForExcel("test");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
			
		}
	
		/**
		 * 测试区
		 * @param args
		 */
		public static void main(String args[]){
			try {
				// The function map is loaded from two configuration files before a sample
				// expression is converted and printed.
				ExcelFuncUtils.init("D:/APPHOME/tomcat/webapps/lixian/mis2/custom/vrsr/customerJsExportExcelConfig.xml");
				ExcelFuncUtils.init("D:/APPHOME/tomcat/webapps/lixian/mis2/vrsr/config/jsExportExcelConfig.xml");
				System.out.println(replaceFuncForExcel("=testExpression4(1,2)"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}
}
