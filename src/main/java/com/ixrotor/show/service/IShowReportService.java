/*
 * Declares the report display operations a business class implements to serve fast reports: each
 * takes the servlet request and response and returns its result as a String, covering calculation,
 * data paging and folding, titles and footers, CSS, column widths, caching and local or remote
 * export.
 */
package com.ixrotor.show.service;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 报表展现接口
 * <li> 在业务逻辑处理类中实现此接口，以服务快速报表
 *
 */
public  interface IShowReportService {

	/**
	 * 报表计算
	 * @return
	 * @throws Exception
	 */
    public String calcReport(HttpServletRequest req, HttpServletResponse res) throws Exception ;
    
    /**
     * Like calcReport it may throw any Exception, so callers must handle checked failures.
     */
    public String getReportSize(HttpServletRequest req, HttpServletResponse res) throws Exception ;

    /**
     * 获取报表数据
     * @return
     * @throws Exception
     */
    public String getData(HttpServletRequest req, HttpServletResponse res) throws Exception ;
    
    /**
     * 获取单组报表数据
     * @return
     * @throws Exception
     */
	public String getFoldData(HttpServletRequest req, HttpServletResponse res) throws Exception ;
	
	/**
     * 获取展开报表数据
     * @return
     * @throws SQLException
     */
	public String getUnfoldData(HttpServletRequest req,HttpServletResponse res) throws SQLException;
	
	/**
     * 获取所有组报表数据
     * @return
     */
	public String getAllFoldData(HttpServletRequest req, HttpServletResponse res);
	
	/**
     * 获取所有展开报表数据
     * @return
     */
	public String getAllUnfoldData(HttpServletRequest req, HttpServletResponse res);
	
	/**
     * 清除服务器端缓存
     * @return
     */
	public String clearCache(HttpServletRequest req, HttpServletResponse res);
	
	/**
     * 获取报表标题和表尾
     * @return
     */
	public String getReportTitleAndFoot(HttpServletRequest req, HttpServletResponse res);
	
	/**
     * 获取报表Css
     * @return
     */
	public String getReportCss(HttpServletRequest req, HttpServletResponse res);

	/**
	 * Undocumented, but it shares the request-in, String-out contract of its neighbours.
	 */
	public String getReportFieldName(HttpServletRequest req, HttpServletResponse res);

	/**
     * 获取导出结果
     * @return
     */
	public String getExportResult(HttpServletRequest req, HttpServletResponse res);

	/**
	 * These four, like the other methods without a throws clause, cannot throw checked exceptions,
	 * so implementations must handle such failures themselves.
	 */
	public String getReportColWidth(HttpServletRequest req, HttpServletResponse res);
	public String getReportConfig(HttpServletRequest req, HttpServletResponse res);
	public String getReportCacheID(HttpServletRequest req, HttpServletResponse res);
	public String getRemoteExportReslt(HttpServletRequest req, HttpServletResponse res);

	/**
	 * Narrows the checked failure to SQLException, as getUnfoldData does, so an implementation may
	 * not throw a broader checked exception.
	 */
	public String getReportRowCount(HttpServletRequest req, HttpServletResponse res)throws SQLException;
	/**
	 * 获取报表的表头和表尾
	 * 
	 */
	
	public String getReportHeaderAndTotal(HttpServletRequest req, HttpServletResponse res);
	
	 /**
     * 报表导出
     * @return
     */
	public String localExport(HttpServletRequest req, HttpServletResponse res);
	/**
	 * 远程导出
	 * @param req
	 * @param res
	 * @return
	 */
	public String remoteExport(HttpServletRequest req, HttpServletResponse res);
}
