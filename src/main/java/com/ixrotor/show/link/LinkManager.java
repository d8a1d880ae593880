/*
 * Stores hyperlinks, their parameters and field-to-parameter mappings in t_hyperlink,
 * t_hyperlinkparameter and rt_ngr_dsfieldlink, all keyed by the generated Short_Link name. Each
 * method opens its own DBAccess, even when one method calls another, and releases it through
 * closeResources in a finally block. Parameters travel as one string of name,description,default
 * entries joined by semicolons, which saveLink and modifyMyLink split into rows and getParamsText
 * joins back. Inserts, updates and link deletions wrap failures in RuntimeException, while
 * field-mapping deletions and the public lookups print the error and return their default result.
 */
package com.ixrotor.show.link;

import com.runqian.mis2.util.DBAccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * 超链管理器
 *
 */
public class LinkManager {

	/**
	 * 添加新的超链
	 * @param myLink 要添加的超链
	 */
	public static synchronized void saveLink(LinkVO myLink){
		// The method is synchronized on the class, so two saveLink calls in this process cannot
		// both read the same free name from createShortLink before either inserts it.
		PreparedStatement pstmt = null;		
		String sql = null;
		DBAccess dba = null;
		try {
			//得到新超链的简单名称，以便进行之后的插入操作
			String shortLink = createShortLink();
			dba = new DBAccess();
			sql = "insert into t_hyperlink (Short_Link,Link_Name,Link_Href,Link_Descript,Link_IsRes) values(?,?,?,?,?)";
			
			List sqlparams = new ArrayList();
			sqlparams.add(shortLink);
			sqlparams.add(myLink.getLinkName());
			sqlparams.add(myLink.getLinkUrl());
			sqlparams.add(myLink.getLinkDes());
			sqlparams.add(myLink.getIsRes());
			dba.executeUpdate(sql, sqlparams);
			
			//将参数列表插进参数表。
			sql = "insert into t_hyperlinkparameter (Short_Link,Param_Name,Param_Descript,Param_Default) values(?,?,?,?)";
			// A blank params string adds no parameter rows; a null one throws
			// NullPointerException, which the catch wraps in RuntimeException.
			if(!"".equals(myLink.getParams().trim())){
				String params[] = myLink.getParams().split(";");
				for(String param :params){
					// Entries that trim to ",," have an empty name, description and default and
					// are skipped.
					if(!",,".equals(param.trim())){ 
						// String.split drops trailing empty pieces, so "p1,," yields only ["p1"]
						// and the missing description and default become empty strings;
						// "p1,Desc,5;p2" gives rows (p1,Desc,5) and (p2,"","").
						String[] temps = param.split(",");
						List sqlparams2 = new ArrayList();
						sqlparams2.add(shortLink);
						sqlparams2.add(temps[0]);
						sqlparams2.add(temps.length > 1 ? temps[1] : "");
						sqlparams2.add(temps.length > 2 ? temps[2] : "");
						dba.executeUpdate(sql, sqlparams2);
					}					
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally{
			closeResources(dba,pstmt,null);
		}
	}
	
	/**
	 * 根据已有的超链来新建一个超链简单名称
	 * @return 新的超链简单名称
	 */
	private static String createShortLink(){
		// Picks the smallest i from 1 upward for which "/link"+i is not stored: with /link1 and
		// /link3 present it returns /link2. Stored names that do not fit this pattern never block
		// a number.
		List<String> shortLinkList = new ArrayList<String>();
		String rlt = "/link";
		PreparedStatement pstmt = null;		
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select Short_Link from t_hyperlink";
			rs = dba.executeQuery(sql);
			while (rs.next()) {
				shortLinkList.add(rs.getString("Short_Link"));
			}
			// The empty case gives the same result the loop would, /link1.
			if(shortLinkList.size()==0){
				rlt += "1";
			}else{
				int i = 1;
				while(shortLinkList.contains(rlt+i)){
					i++;
				}
				rlt += i;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally{
			closeResources(dba,pstmt,rs);
		}
		return rlt;		
	}
	
	/**
	 * 判断添加的超链名称是否已经重复
	 * @param linkName 超链名称
	 * @return true或者false
	 */
	public static boolean isLinkNameRepeat(String linkName){
		// Returns true when at least one row has exactly this Link_Name; if the query fails the
		// error is printed and false is returned.
		boolean rlt = false;
		PreparedStatement pstmt = null;		
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select * from t_hyperlink where Link_Name=?";
			List sqlparams2 = new ArrayList();
			sqlparams2.add(linkName);
			rs = dba.executeQuery(sql,sqlparams2);
			while (rs.next()) {
				rlt = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeResources(dba,pstmt,rs);
		}
		return rlt;		
	}
	

	/**
	 * 更新已有的超链
	 * @param myLink 要更新的超链
	 */
	public static void modifyMyLink(LinkVO myLink){
		PreparedStatement pstmt = null;		
		String sql = null;
		DBAccess dba = null;
		try {
			dba = new DBAccess();

			// The row is found by Short_Link, which this method never changes; name, URL,
			// description and the resource flag are overwritten. The old parameter rows are then
			// all deleted through a separate connection and rebuilt from the params string.
			sql = "update t_hyperlink set Link_Href=?,Link_Name=?,Link_Descript=?, Link_IsRes=? where Short_Link=?";
			List sqlparams2 = new ArrayList();
			sqlparams2.add(myLink.getLinkUrl());
			sqlparams2.add(myLink.getLinkName());
			sqlparams2.add(myLink.getLinkDes());
			sqlparams2.add(myLink.getIsRes());
			sqlparams2.add(myLink.getShortLink());
			dba.executeUpdate(sql, sqlparams2);
			
			deleteParamsByShortLink(myLink.getShortLink()); //参数表中有关该超链的所有记录都删除
			
			sql = "insert into t_hyperlinkparameter (Short_Link,Param_Name,Param_Descript,Param_Default) values(?,?,?,?)";
			if(!"".equals(myLink.getParams().trim())){
				String params[] = myLink.getParams().split(";");
				// Collects the parameter names kept after the rebuild, so field mappings of
				// dropped ones can be removed: with old p1,p2 and new p1, mappings for p2 are
				// deleted.
				List<String> paramNameList = new ArrayList<String>();
				for(String param :params){
					if(!",,".equals(param.trim())){ //若是,,的话就不存
						String[] temps = param.split(",");
						List sqlparams = new ArrayList();
						sqlparams.add(myLink.getShortLink());
						sqlparams.add(temps[0]);
						sqlparams.add(temps.length > 1 ? temps[1] : "");
						sqlparams.add(temps.length > 2 ? temps[2] : "");
						dba.executeUpdate(sql, sqlparams);
						paramNameList.add(temps[0]);
					}					
				}
				// Runs only for non-blank params. With blank params every parameter row is
				// deleted, and so are the rows in rt_ngr_dsfieldlink.
				removeDeletedParam(myLink.getShortLink(),paramNameList);
			}else{
				removeFieldLinkRelationByShortLink(myLink.getShortLink());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally{
			closeResources(dba,pstmt,null);
		}
	}
	
	/**
	 * 删除参数表中相应shortLink的所有参数
	 * @param shortLink
	 */
	private static void deleteParamsByShortLink(String shortLink) {
		// Failure is rethrown, so modifyMyLink stops without inserting new parameters and
		// removeLink stops before removing field mappings.
		PreparedStatement pstmt = null;		
		String sql = null;
		DBAccess dba = null;
		
		try {
			
			dba = new DBAccess();
			sql = "delete from t_hyperlinkparameter where Short_Link=?";	
			List sqlparams = new ArrayList();
			sqlparams.add(shortLink);
			dba.executeUpdate(sql, sqlparams);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally{
			closeResources(dba,pstmt,null);
		}		
	}


	/**
	 * 删除一个超链
	 * @param shortLink 超链的简单名称
	 */
	public static void removeLink(String shortLink){
		PreparedStatement pstmt = null;		
		String sql = null;
		DBAccess dba = null;
		try {
			// Deletes in order the link row, its parameter rows and its field mappings, each
			// through its own connection; a failure in the last step is only printed because
			// removeFieldLinkRelationByShortLink swallows it.
			dba = new DBAccess();
			sql = "delete  from t_hyperlink where short_link=?";	
			List sqlparams = new ArrayList();
			sqlparams.add(shortLink);
			dba.executeUpdate(sql, sqlparams);
			
			deleteParamsByShortLink(shortLink);  //参数表中有关该超链的所有记录都删除
			removeFieldLinkRelationByShortLink(shortLink);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally{
			closeResources(dba,pstmt,null);
		}
	}

	/**
	 * 得到所有超链数据
	 * @return 超链对象数组
	 */
	public static LinkVO[] getMyLinks() {
		// Each link row triggers one extra query through getParamsText to rebuild its params
		// string. If a query fails partway, the links read so far are still returned; an empty
		// table gives an empty array, not null.
		List<LinkVO> list = new ArrayList<LinkVO>();
		PreparedStatement pstmt = null;		
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select * from t_hyperlink";
			rs = dba.executeQuery(sql);
			while (rs.next()) {
				LinkVO myLink = new LinkVO();
				myLink.setShortLink(rs.getString("Short_Link"));
				myLink.setLinkUrl(rs.getString("Link_Href"));
				myLink.setLinkDes(rs.getString("Link_Descript"));
				myLink.setParams(getParamsText(rs.getString("Short_Link")));
				myLink.setIsRes(rs.getInt("Link_IsRes"));
				myLink.setLinkName(rs.getString("Link_Name"));
				list.add(myLink);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeResources(dba,pstmt,rs);
		}
		return list.toArray(new LinkVO[0]);
	}
	
	/**
	 * 保存字段，超链及参数之间的关联关系
	 * @param dataSourceName数据源名称
	 * @param dataSetName数据集名称
	 * @param fieldName字段名称
	 * @param shortLink超链的简单名称
	 * @param paramName参数名称
	 * @param expression表达式
	 */
	public static void saveFieldLinkRelation(String dataSourceName,String dataSetName,String fieldName,String shortLink,
			String paramName,String expression){
		PreparedStatement pstmt = null;		
		String sql = null;
		DBAccess dba = null;
		try {
			// No check for an existing identical row is made here; failures are rethrown as
			// RuntimeException.
			dba = new DBAccess();
			sql = "insert into rt_ngr_dsfieldlink(DataSource_Name,DataSet_Name,DSField_Name,Short_Link,Param_Name,Expression)"
				+" values(?,?,?,?,?,?)";
			List sqlparams = new ArrayList();
			sqlparams.add(dataSourceName);
			sqlparams.add(dataSetName);
			sqlparams.add(fieldName);
			sqlparams.add(shortLink);
			sqlparams.add(paramName);
			sqlparams.add(expression);
			dba.executeUpdate(sql, sqlparams);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally{
			closeResources(dba,pstmt,null);
		}
	}
	
	/**
	 * 删除字段，超链及参数之间的关联关系
	 * @param dataSourceName数据源名称
	 * @param dataSetName数据集名称
	 * @param fieldName字段名称
	 * @param shortLink超链的简单名称
	 * @param paramName参数名称
	 */
	public static void removeFieldLinkRelation(String dataSourceName,String dataSetName,String fieldName,String shortLink,
			String paramName){
		PreparedStatement pstmt = null;		
		String sql = null;
		DBAccess dba = null;
		try {
			// Deletes only rows matching all five values; failures are printed and not rethrown.
			dba = new DBAccess();
			//删除相关内容
			sql = "delete from rt_ngr_dsfieldlink where DataSource_Name=? and DataSet_Name=? and DSField_Name=?"+
				" and Short_Link=? and Param_Name=?";
			List sqlparams = new ArrayList();
			sqlparams.add(dataSourceName);
			sqlparams.add(dataSetName);
			sqlparams.add(fieldName);
			sqlparams.add(shortLink);
			sqlparams.add(paramName);
			dba.executeUpdate(sql, sqlparams);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeResources(dba,pstmt,null);
		}
	}
	/**
	 * Deletes every field mapping of the link, whatever its data source, data set or parameter;
	 * errors are printed and swallowed.
	 */
	public static void removeFieldLinkRelationByShortLink(String shortLink){
		PreparedStatement pstmt = null;		
		String sql = null;
		DBAccess dba = null;
		try {
			dba = new DBAccess();
			sql = "delete from rt_ngr_dsfieldlink where Short_Link=?";
			List sqlparams = new ArrayList();
			sqlparams.add(shortLink);
			dba.executeUpdate(sql, sqlparams);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeResources(dba,pstmt,null);
		}
	}
	
	/**
	 *  把rt_ngr_dsfieldlink里的字段链接参数显示参数表里没有的参数去除掉
	 * @param shortLink超链简单名称
	 * @param paramNameList 参数名称的List
	 */
	public static void removeDeletedParam(String shortLink,List<String> paramNameList){
		// Each Param_Name not in paramNameList has its rows deleted through a separate connection
		// while this result set stays open. A name on several rows triggers repeat deletes, and
		// the later ones find nothing left. An empty list removes every mapping of the link.
		PreparedStatement pstmt = null;		
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			//得到相关内容
			sql = "select Param_Name from rt_ngr_dsfieldlink where Short_Link = ?";
			List sqlparams = new ArrayList();
			sqlparams.add(shortLink);
			rs = dba.executeQuery(sql, sqlparams);
		    while(rs.next()){
		    	String pName = rs.getString("Param_Name");
		    	if(!paramNameList.contains(pName)){//若数据库链接字段超链参数表中有当前数据，但实际存在的参数中并没有包含，则从数据库表中将其删除
		    		removeFieldLinkRelationByShortLinkAndPName(shortLink,pName);
		    	}
		    }
		} catch (Exception e) {		
			e.printStackTrace();
		}finally{
			closeResources(dba,pstmt,rs);
		}
	}
	
	/**
	 * Deletes the mappings of one parameter of one link across all data sources and data sets;
	 * errors are only printed.
	 */
	public static void removeFieldLinkRelationByShortLinkAndPName(String shortLink,String paramName){
		PreparedStatement pstmt = null;		
		String sql = null;
		DBAccess dba = null;
		try {
			dba = new DBAccess();
			//删除相关内容
			sql = "delete from rt_ngr_dsfieldlink where Short_Link=? and Param_Name=?";
			List sqlparams = new ArrayList();
			sqlparams.add(shortLink);
			sqlparams.add(paramName);
			dba.executeUpdate(sql, sqlparams);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeResources(dba,pstmt,null);
		}
	}

	/**
	 * Joins each row as name,description,default followed by a semicolon, then drops the final
	 * semicolon: rows (p1,Desc,5) and (p2,D2,0) give "p1,Desc,5;p2,D2,0". A null column is
	 * concatenated as the text "null", and no rows or a failed query give an empty string.
	 */
	private static String getParamsText(String shortLink) {
		StringBuffer sb = new StringBuffer();
		PreparedStatement pstmt = null;		
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		String rlt = "";
		try {
			dba = new DBAccess();
			//得到相关内容
			sql = "select * from t_hyperlinkparameter where Short_Link = ?";
			List sqlparams = new ArrayList();
			sqlparams.add(shortLink);
			rs = dba.executeQuery(sql, sqlparams);
		    while(rs.next()){
		    	sb.append(rs.getString("Param_Name") +","+rs.getString("Param_Descript")+","+rs.getString("Param_Default")+";");
		    }
		    rlt = sb.toString();
		} catch (Exception e) {		
			e.printStackTrace();
		}finally{
			closeResources(dba,pstmt,rs);
		}
		if(!"".equals(rlt)){
			rlt = rlt.substring(0,rlt.length() - 1);
		}
		return rlt;
	}
/**
 * 根据简单名称获取超连接
 * @param shortLink
 * @return LinkVO class
 */
	public static LinkVO getMyLinkByShortLink(String shortLink) {
		LinkVO rlt = new LinkVO();
		PreparedStatement pstmt = null;		
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			//得到相关内容
			sql = "select * from t_hyperlink where Short_Link = ?";
			List sqlparams = new ArrayList();
			sqlparams.add(shortLink);
			rs = dba.executeQuery(sql, sqlparams);
		    // Only the first match is used. If there is no match or the query fails, the result is
		    // a LinkVO with default fields, not null.
		    if(rs.next()){
		    	rlt.setShortLink(rs.getString("Short_Link"));
		    	rlt.setLinkUrl(rs.getString("Link_Href"));
		    	rlt.setLinkName(rs.getString("Link_Name"));
		    	rlt.setLinkDes(rs.getString("Link_Descript"));
		    	rlt.setIsRes(rs.getInt("Link_IsRes"));
		    	rlt.setParams(getParamsText(shortLink));
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeResources(dba,pstmt,rs);
		}
		return rlt;
	}
	
	/**
	 * Closes the result set, then the statement, then the DBAccess; each SQLException is printed
	 * so the later closes still run, and null arguments are skipped.
	 */
	private static void closeResources(DBAccess dba,Statement ps,ResultSet rs){
    	try{
    		if (rs != null) {rs.close();}
    	}catch(SQLException e) {e.printStackTrace();}
    	try{
    		if (ps != null) {ps.close();}
    	}catch(SQLException e) {e.printStackTrace();}
    	if(dba != null) {dba.close();}
    }		

}
