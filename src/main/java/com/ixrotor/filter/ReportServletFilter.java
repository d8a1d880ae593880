/*
 * Sets every response's content type to text/html with the report engine's JSP charset, then
 * always passes the request down the chain. It parses the action parameter as an integer, using -1
 * when it is missing or not numeric. For action 10 it compares the file parameter with five script
 * paths, but every branch is empty, so the request continues the same way whichever path matches.
 */
package com.ixrotor.filter;

import com.runqian.report4.usermodel.Context;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 设置响应的内容类型后放行请求
 */
public class ReportServletFilter implements Filter{
	
	/**
	 * js文件路径
	 */
	private static final String CALENDAR_JS = "/com/runqian/report4/input/calendar.js";
	private static final String CALENDAR4NS_JS = "/com/runqian/report4/input/calendar4ns.js";
	private static final String TREE_JS = "/com/runqian/report4/input/tree.js";
	private static final String SELECT_JS = "/com/runqian/report4/input/select.js";
	private static final String SELECT4NS_JS = "/com/runqian/report4/input/select4ns.js";
	
	/**
	 * 初始化 Filter
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		
	}
	
	/**
	 * 对用户请求进行操作 
	 */
	public void doFilter(ServletRequest req,ServletResponse resp,FilterChain chain) throws IOException, ServletException{
		HttpServletRequest request = (HttpServletRequest)req;
		HttpServletResponse response = (HttpServletResponse) resp;

		// Set before the chain runs, so the type holds unless later code sets another.
		response.setContentType("text/html;charset=" + Context.getJspCharset());
		
		//获取请求参数
		int action=-1;
		try{
			// Integer.parseInt throws NumberFormatException for a null parameter too, so a missing
			// action keeps -1, as does a value like "abc".
			action=Integer.parseInt(request.getParameter("action"));
		}catch(NumberFormatException e){
			//参数缺失或非数字时直接放行
		}
		// Each comparison below leads to an empty branch, so action 10 changes nothing about how
		// the request is handled.
		if(action == 10){	
			String file = request.getParameter("file");
			
			if(CALENDAR_JS.equals(file)){
				
			}else if(CALENDAR4NS_JS.equals(file)){
				
			}else if(TREE_JS.equals(file)){
				
			}else if(SELECT_JS.equals(file)){
				
			}else if(SELECT4NS_JS.equals(file)){
				
			}else{
				
			}
			
		}
		
		// Reached for every request, whatever the action or file values.
		chain.doFilter(request,response);
	}
	
	/**
	 * 销毁该Filter回调的方法
	 */
	public void destroy() {
		
	}

}
