/*
 * Manages per-resource cached output under one web folder: generated JSP pages named
 * showReport_<resId>.jsp and serialized ShowReport objects named showReport_<resId>.srcache. Every
 * file path except the folder listing in deleteALLShowPage is resolved through showCacheFile,
 * which rejects names that leave that folder. A page is generated by picking a generator class
 * from the report type of a freshly built ShowReport. Per-resource options (fastShowPage, jsFiles,
 * cssFiles) are read as JSON from the SYS_BACK2 column of t_res, with each lookup opening its own
 * DBAccess and closing it in finally.
 */
package com.fendavik.view.cache;

import com.fendavik.view.cache.generator.AbstractShowPageGenerator;
import com.runqian.mis2.util.DBAccess;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.showReport.IShowReport;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.showReport.utils.ShowReportUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 静态页面管理
 *
 */
public class ShowPageCacheManager {

	/**
	 * 静态页面文件夹
	 */
			
	public static final String PATH_TARGET_FLODER = "/mis2/vrsr/showCache";
	
	/**
	 * Created lazily by getInstance.
	 */
	private static ShowPageCacheManager instance;
	
	/**
	 * 生成器类映射
	 */
	private static Map<String, String> generatorClassMap = new HashMap<String, String>();

	
	/**
	 * The map is static but filled here, so it stays empty until getInstance is first called.
	 */
	private ShowPageCacheManager(){
		//构建生成器Map
		generatorClassMap.put("18", "com.fendavik.view.cache.generator.ComplexShowPageGenerator");
	}
	
	public static ShowPageCacheManager getInstance(){
		
		if( instance == null ){
			instance = new ShowPageCacheManager();
		}
		return instance;
	}
	
	/**
	 * Returns the built ShowReport even when no page is generated. It returns null when building
	 * fails, because the getReportType call then throws and is caught.
	 */
	public ShowReport cacheShowReportPage(String resId, Map<String, Object> params){
		
		ShowReport showReport = null;
		try {
			
			// This writes into the caller's map.
			params.put("resID", resId);
			
			String fileName = getShowPageFileName(resId);
			
			showReport = createShowReport(resId, params);
			
			String reportType = String.valueOf(showReport.getReportType());
			 
			// Only report type 18 has an entry. Any other type logs and returns without writing a
			// page.
			String className = generatorClassMap.get(reportType);
			
			if (className != null && !"".equals(className)) {
				
				// Reflective creation needs the generator class to have an accessible no-argument
				// constructor.
				AbstractShowPageGenerator generator = (AbstractShowPageGenerator) Class.forName(className).newInstance();
				if(generator.isReportSupport(showReport)){
					
					// The returned File is discarded. The call still throws for a resId that
					// resolves outside the folder, which stops the generator from writing.
					showCacheFile(fileName);
					// The generator is given a web-relative path, not the physical one.
					generator.generator(showReport, PATH_TARGET_FLODER + "/" + fileName);

				}
			}else {
				GEZLoggerManager.log("VRSR", GEZLoggerManager.LOGLEVEL_INFO, "cacheShowReportPage失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return showReport;
	}
	
	/**
	 * 静态方法序列化缓存对象
	 */
	public static void serialize(ShowReport showReport, String resid) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(showCacheFile("showReport_"+resid+".srcache"));
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(showReport);
			out.close();
		} catch (Exception x) {
			System.out.println(x.toString());
		} finally {
			if (fos != null) {
				try { fos.close(); } catch (IOException e) { }
			}
		}
	
	}
	
	/**
	 * 反序列化返回ShowReport对象
	 * 
	 * @param resId
	 * @return ShowReport对象
	 */
	public ShowReport readObject(String resId) {
		ShowReport t = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(showCacheFile("showReport_"+resId+".srcache"));
			ObjectInputStream in = new ObjectInputStream(fis);
			t = (ShowReport)in.readObject();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try { fis.close(); } catch (IOException e) { }
			}
		}
		return t;
	}
	
	
	private ShowReport createShowReport(String resId, Map<String, Object> params){
		ShowReport sr = null;
		try {
			
			params.put("resID", resId);
			
			IShowReport iShowReport = ShowReportUtils.newIShowReport(params);
			
			sr = iShowReport.createShowReport();
			// Each check and each fetch runs its own query, so up to four reads of SYS_BACK2
			// happen per build.
			if(isneedCustomscssFiles(resId)){
				sr.setCssFiles(getCustomscssFiles(resId));
			}
			if(isneedCustomsjsFiles(resId)){
				sr.setJsFiles(getCustomsjsFiles(resId));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return sr;
	}
	
	/**
	 * 判断视图页面路径存在
	 * @param resId
	 * @return
	 */
	public boolean isShowPageExist(String resId){
		
		boolean isExist = false;
		File file;
		try {
			// A resId rejected by showCacheFile counts as having no page.
			file = showCacheFile(getShowPageFileName(resId));
		} catch (IOException e) {
			return false;
		}
		
		if(file.exists()){
			isExist = true;
		}
		
		return isExist;
	}
		
	/**
	 * 判断是否为静态页面报表
	 *
	 * @return
	 */
	public boolean isNeedShowPage(String resId){
		//t_res 说明中加入判断沟通 SYS_BACK2  isNeedShowPage模式jason格式为{"fastShowPage":"no"}fastShowPage 值有 “no”,“yes”,“”
        boolean isNeedShowPage = false;
		DBAccess dba = new DBAccess();
		try{
			String data = new String();
			JSONObject  obj = new JSONObject();
			 PreparedStatement pstm = dba.getConnectionFromDBA().prepareStatement("select SYS_BACK2 from t_res where RES_ID=?");
			 pstm.setString(1, resId);
			 ResultSet rs = pstm.executeQuery();
			 // If several rows match, the last one's value wins.
			 while(rs.next()){
			    data = rs.getString(1);
			 }
			 if(data != null && !data.equals("")){
				 if(data.toString().startsWith("{")){
					  obj = new JSONObject(data);
					  if(obj.has("fastShowPage")){
						String SisNeedShowPage = obj.getString("fastShowPage");
						  // Only a "yes" value, in any case, gives true. Example:
						  // {"fastShowPage":"Yes"} returns true, while "no", an empty value, other
						  // text or a missing key leave false.
						  if(SisNeedShowPage == "" || SisNeedShowPage.equalsIgnoreCase("no") ){
							  isNeedShowPage = false;
						  } else if(SisNeedShowPage.equalsIgnoreCase("yes")){
							  isNeedShowPage = true;
						  }
					  }
				 }
			 }
			 return isNeedShowPage;
		}catch(Exception e){
			GEZLoggerManager.log("VRSR", GEZLoggerManager.LOGLEVEL_DEBUG, "执行isNeedShowPage()失败");
			return false;
		}finally {
			if(dba != null){
				dba.close();
			}
		}
	}
	/**
	 * 判断是否存在自定义js
	 *
	 * @param resId
	 * @return
	 */
	public boolean isneedCustomsjsFiles(String resId){
		DBAccess dba = new DBAccess();
		try {
			String data = new String();
			String customsjsFiles = null;
			 PreparedStatement pstm = dba.getConnectionFromDBA().prepareStatement("select SYS_BACK2 from t_res where RES_ID=?");
			 pstm.setString(1, resId);
			 ResultSet rs = pstm.executeQuery();
			 while(rs.next()){
			    data = rs.getString(1);
			 }
			 if(data == null || data.equals("")){
				 return false;
			 }
			 if(!data.toString().startsWith("{")){
				 return false;
			 }
			 JSONObject  obj = new JSONObject(data);
			 if(obj.has("jsFiles")){
				 return true;
			 }
		    return false;
		} catch (Exception e) {
			GEZLoggerManager.log("VRSR", GEZLoggerManager.LOGLEVEL_DEBUG, "执行isneedCustomsjsFiles()失败");
			return false;
		}finally {
			if(dba != null){
				dba.close();
			}
		}
	}
	/**
	 * 获取自定义js的路径
	 *
	 * @param resId
	 * @return
	 */
	public String getCustomsjsFiles(String resId){
		DBAccess dba = new DBAccess();
		try {
			String data = new String();
			String customsjsFiles = null;
			 PreparedStatement pstm = dba.getConnectionFromDBA().prepareStatement("select SYS_BACK2 from t_res where RES_ID=?");
			 pstm.setString(1, resId);
			 ResultSet rs = pstm.executeQuery();
			 while(rs.next()){
			    data = rs.getString(1);
			 }
			 if(data != null && !data.equals("")){
				 if(data.toString().startsWith("{")){
					  JSONObject  obj = new JSONObject(data);
					  if(obj.has("jsFiles")){
						  customsjsFiles = (String)obj.get("jsFiles");
					  }
				 }
			 }
		    return customsjsFiles;
		} catch (Exception e) {
			GEZLoggerManager.log("VRSR", GEZLoggerManager.LOGLEVEL_DEBUG, "执行getCustomsFiles()失败");
			return "";
		}finally {
			if(dba != null){
				dba.close();
			}
		}
	}
	
	public ArrayList getCustomsjsFilesList(String resId){
		
		ArrayList<String> list = new ArrayList<String>();
		
		String jsFiles = getCustomsjsFiles(resId);
		if(jsFiles!=null && !"".equals(jsFiles)){
			// Example: "js\\a.js;b.js" gives ["js/a.js", "b.js"]. The list methods treat null and
			// "" alike, returning an empty list.
			String[] files = jsFiles.split(";");
			for(int j=0;j<files.length;j++){
				list.add(files[j].replaceAll("\\\\","/"));
			}
		}
		return list;
	}
	
	public ArrayList getCustomscssFilesList(String resId){
		
		ArrayList<String> list = new ArrayList<String>();
		
		String cssFiles = getCustomscssFiles(resId);
		if(cssFiles!=null && !"".equals(cssFiles)){
			String[] files = cssFiles.split(";");
			for(int j=0;j<files.length;j++){
				list.add(files[j].replaceAll("\\\\","/"));
			}
		}
		return list;
	}
	/**
	 * 判断是否存在自定义css文件
	 * @param resId
	 * @return
	 */
	public boolean isneedCustomscssFiles(String resId){
		DBAccess dba = new DBAccess();
		try {
			String data = new String();
			 PreparedStatement pstm = dba.getConnectionFromDBA().prepareStatement("select SYS_BACK2 from t_res where RES_ID=?");
			 pstm.setString(1, resId);
			 ResultSet rs = pstm.executeQuery();
			 while(rs.next()){
			    data = rs.getString(1);
			 }
			 if(data == null || data.equals("")){
				 return false;
			 }
			 if(!data.toString().startsWith("{")){
				 return false;
			 }
			 JSONObject  obj = new JSONObject(data);
			 if(obj.has("cssFiles")){

				 return true;
			 }
		    return false;
		} catch (Exception e) {
			GEZLoggerManager.log("VRSR", GEZLoggerManager.LOGLEVEL_DEBUG, "执行isneedCustomscssFiles()失败");
			return false;
		}finally {
			if(dba != null){
				dba.close();
			}
		}
	}

	/**
	 * 获取自定义css路径文件
	 * @param resId
	 * @return
	 */
	public String getCustomscssFiles(String resId){
		DBAccess dba = new DBAccess();
		try {
			String data = new String();
			String customscssFiles = null;
			 PreparedStatement pstm = dba.getConnectionFromDBA().prepareStatement("select SYS_BACK2 from t_res where RES_ID=?");
			 pstm.setString(1, resId);
			 ResultSet rs = pstm.executeQuery();
			 while(rs.next()){
			    data = rs.getString(1);
			 }
			 if(data != null && !data.equals("")){
				 if(data.toString().startsWith("{")){
					  JSONObject  obj = new JSONObject(data);
					  if(obj.has("cssFiles")){
						  customscssFiles = (String)obj.get("cssFiles");
					  }
				 }
			 }
		    return customscssFiles;
		} catch (Exception e) {
			GEZLoggerManager.log("VRSR", GEZLoggerManager.LOGLEVEL_DEBUG, "执行getCustomsFiles()失败");
			return "";
		}finally {
			if(dba != null){
				dba.close();
			}
		}
	}
	/**
	 * 获取视图页面文件名称
	 * @return
	 */
	private String getShowPageFileName(String resId){
		
		String fileName = "showReport_" + resId + ".jsp";
		return fileName;
	}
	
	private static File showCacheFile(String fileName) throws IOException {
		// Both paths are canonicalized before the prefix test, so ".." segments are resolved
		// first. Example: resId "a/../../b" becomes showReport_a/../../b.jsp, which resolves to
		// the folder's parent and is rejected. The required separator also rejects a name that
		// resolves to the folder itself.
		File base = new File(PathUtils.getAppPhyPath() + PATH_TARGET_FLODER).getCanonicalFile();
		File file = new File(base, fileName).getCanonicalFile();
		if (!file.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Invalid resource id: " + fileName);
		}
		return file;
	}
	
	public String getShowPagePathByResID(String resId){
		String fileName = PATH_TARGET_FLODER + "/" +getShowPageFileName(resId);
		if(!isShowPageExist(resId)){
			// When no generated page exists, the shared dynamic page path is returned instead.
			fileName = "/mis2/vrsr/showReport1.jsp";
		}
		return fileName;
	}
	
	public void deleteShowPage(String resId){
		
		try {
			File file = showCacheFile(getShowPageFileName(resId));
			// The boolean result is ignored, so a missing file passes silently.
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void deleteALLShowPage(){
		
		try {
			File file = new File( PathUtils.getAppPhyPath() 
					+ PATH_TARGET_FLODER);
			// If the folder is absent, listFiles returns null and the loop throws, which the catch
			// prints. Non-empty subfolders are not removed, because File.delete fails on them.
			File[] files = file.listFiles();
			for(File showPageFile : files){
				showPageFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
