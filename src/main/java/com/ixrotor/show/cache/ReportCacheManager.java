/*
 * Caches report configurations in static concurrent maps keyed by generated ids, with a parallel
 * map of last-access times. The first getInstance call starts a daemon thread that sleeps 30
 * minutes, removes entries not accessed within that interval, and repeats. openReportConfig loads
 * a definition from an XML string, else a file path, else a resource id, wraps it in a
 * FastReportConfig, caches it and writes the id into the root element. The static caching methods
 * work without getInstance, but entries only expire once an instance exists.
 */
package com.ixrotor.show.cache;

import com.runqian.mis2.sysmanage.resmanage.persistence.ResDao;
import com.runqian.mis2.util.DBAccess;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.domain.ReportConfig;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.utils.XMLUtils;
import com.ixrotor.utils.IDataReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 *
 * <p>
 * 报表配置缓存管理类,报表配置以HashMap的方式缓存在java堆上
 * 此类同时负责删除过期的ReportConfig对象
 * </p>
 *
 */
public class ReportCacheManager {
	private static ReportCacheManager instance = null;

	/**
	 * Shares its keys with lastAccessMap; both are concurrent because the expiry thread iterates
	 * while requests write.
	 */
	private static Map<String, ReportConfig> reportConfigMap = new ConcurrentHashMap<String, ReportConfig>();
	// 访问时间戳
	private static Map<String, Date> lastAccessMap = new ConcurrentHashMap<String, Date>();
	/**
	 * Last id handed out, so that ids keep increasing within this JVM.
	 */
	private static long lastId = 0;

	private ReportCacheManager() {
		// 启动定时线程
		Thread txThread = new Thread(new Runnable(){
			public void run() {
				while(true){
					try {
						// Sleeps before each sweep, so the first sweep runs 30 minutes after
						// creation; an interrupt ends the thread.
						Thread.currentThread().sleep(REMOVE_EXPIRED_INTERVAL);
						removeExpired(new Date());
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});
		// A daemon thread, so it does not keep the JVM running.
		txThread.setDaemon(true);
		txThread.start();
	}
	
	public static synchronized ReportCacheManager getInstance() {
		if (instance == null) {
			instance = new ReportCacheManager();
		}
		return instance;
	}

	/**
	 * @return 由当前时间戳生成的标识: the current time in milliseconds, or one more than the last
	 *         id when that is not later
	 */
	private static synchronized String generateId() {
		// For example, if lastId is 1000 and the clock also reads 1000, the id becomes 1001, so
		// two calls in the same millisecond still differ.
		lastId = Math.max(lastId + 1, System.currentTimeMillis());
		return "fast_report_define_" + lastId;
	}

	/**
	 * 缓存配置对象并返回其标识
	 *
	 * @param reportConfig
	 * @return
	 */
	public static String cacheReportDefine(ReportConfig reportConfig) {
		String reportDefineId = generateId();
		reportConfigMap.put(reportDefineId, reportConfig);
		lastAccessMap.put(reportDefineId, new Date());
		// The config is also registered with ReportConfigManager under the same id.
		ReportConfigManager.getInstance().refreshCacheConfig(reportDefineId, reportConfig);
		return reportDefineId;
	}
	
	public static ReportConfig getReportConfig(String reportDefineId){
		ReportConfig reportConfig = reportConfigMap.get(reportDefineId);
		// An unknown id gets an empty FastReportConfig cached under it, so this method never
		// returns null.
		if(reportConfig==null){
			reportConfig = new FastReportConfig(new HashMap());
			reportConfigMap.put(reportDefineId, reportConfig);
		}
		lastAccessMap.put(reportDefineId,new Date());
		return reportConfig;
	}

	/** 新建一个报表配置对象
	 * @param request
	 * @return
	 */
	public String createReportConfig(HttpServletRequest request) {
		Map<String, Object> customMap = new HashMap<String, Object>();
		FastReportConfig reportConfig = new FastReportConfig(customMap);
		String reportDefineId = cacheReportDefine(reportConfig);

		return reportDefineId;
	}

	/**
	 * 打开一个报表配置对象
	 *
	 * @param request
	 * @param resID
	 *            报表的资源id
	 * @param fileName
	 *            报表所在的文件名
	 * @param defineXML
	 *            报表的配置XML
	 * @return 带有标识Id的报表配置XML
	 */
	public String openReportConfig(HttpServletRequest request,String resID,String fileName,String defineXML) {
		
		Document doc = null;
		
		// Sources are tried in order: XML string, then file path, then resource id. The first one
		// that yields a document wins.
		doc = loadDocument(defineXML,1);
		if (doc == null) {
			doc = loadDocument(fileName,2);
		}
		if (doc == null) {
			doc = loadDocument(resID,3);
		}

		Map customMap = new HashMap();
		FastReportConfig reportConfig = new FastReportConfig(doc, customMap);
		String reportDefineId = cacheReportDefine(reportConfig);
		// 将缓存后的标识ID保存起来
		doc.getRootElement().setAttribute("reportDefineId", reportDefineId);

		return XMLUtils.doc2Strng(doc);
	}

	/**
	 * 按类型载入文档：1 XML字符串，2 文件路径，3 资源id
	 */
	private Document loadDocument(String obj,int type){

		// Null or empty input returns null without trying to load; whitespace counts as not blank.
		if(this.isBlank(obj))
			return null;

		Document doc = null;

		try {
			switch(type){
			case 1:				
				doc = XMLUtils.string2Doc(obj);
				break;
			case 2:
				doc = this.loadDocumentFromStorage(obj);
				break;
			case 3:
				try {
					doc = this.loadDocumentByResId(obj);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			default:

				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return doc;

	}

	/**
	 * @param obj
	 * @return
	 * @throws Throwable
	 */
	private Document loadDocumentByResId(String obj) throws Throwable{

		DBAccess dba = null;
        String resPath = null;
        Document doc = null;

        try{
            dba = new DBAccess();
            ResDao resDao = new ResDao();
            // The resource path comes from the database by numeric id; a non-numeric id raises
            // NumberFormatException, which is caught and yields null.
            resPath = resDao.getRespath(Integer.parseInt(obj), dba);
            // A path with a dot is replaced by its directory plus the id and ".xml". For example,
            // "rpt/a/sales.raq" with id "42" becomes "rpt/a/42.xml".
            if(resPath.indexOf(".") != -1){
                String filePath = resPath.substring(0, resPath.lastIndexOf("/"));
                resPath = filePath + "/" + obj + ".xml";
            }
            // Goes back through loadDocument type 2, so the app-folder check applies here too.
            doc = this.loadDocument(resPath, 2);
        }
        catch(NumberFormatException n){
            n.printStackTrace();
        }
        catch(SQLException e){
            e.printStackTrace();
        } finally{
            if(dba != null)
                dba.close();
        }

		return doc;
	}


	/**
	 * 从给定的路径文件去获取xml文档对象
	 *
	 * @return {@link Document}
	 * @throws IOException
	 */
	private Document loadDocumentFromStorage(String obj) throws IOException {
		Document doc = null;
		IDataReader idr = null;
		InputStream inputStream = null;
		// Paths outside the application folder return null before any stream is opened.
		if (!this.isInsideAppFolder(obj)) {
			return null;
		}
		try {
			idr = IOManagerUtils.getReader();
			// filePath 相对路径
			inputStream = idr.getInputStream(obj);
			// Three attempts: the path as given, then prefixed with the application path, then
			// with the application path removed.
			if (inputStream == null) {
				// filePath 完整路径
				inputStream = idr.getInputStream(PathUtils
						.getAppPhyPath()
						+ "/" + obj);
			}
			if (inputStream == null) {
				// filePath (相对应用程序名称)相对路径
				inputStream = idr.getInputStream(obj
						.replace(PathUtils.getAppPhyPath(), ""));
			}
			SAXBuilder sb = new SAXBuilder();
			doc = sb.build(inputStream);
		} catch (Exception e) {
			// Any read or parse failure is printed and leaves doc null.
			e.printStackTrace();
		} finally {
			if (idr != null)
				idr.close();
			if (inputStream != null)
				inputStream.close();
		}
		return doc;
	}

	
	
	// ///////////////////////////////////////////////////////////////////////////
	// 定时刷新
	// //////////////////////////////////////

	private static final long REMOVE_EXPIRED_INTERVAL = 30 * 60 * 1000;

	private boolean isBlank(String str){
		if(str == null || "".equals(str)){
			return true;
		}
		return false;
	}

	/**
	 * 判断给定路径（相对路径或完整路径）是否位于应用程序目录之内
	 */
	private boolean isInsideAppFolder(String obj) throws IOException {
		String appPath = PathUtils.getAppPhyPath();
		// Canonical form resolves "..". With base "/app", "reports/a.xml" resolves to
		// "/app/reports/a.xml", which is inside, while "../etc/x" resolves to "/etc/x", which is
		// outside.
		File base = new File(appPath == null ? "" : appPath).getCanonicalFile();
		File target = new File(obj);
		if (!target.isAbsolute()) {
			target = new File(base, obj);
		}
		String basePath = base.getPath();
		String targetPath = target.getCanonicalPath();
		// Requiring the separator after the base stops a sibling such as "/app2/x" from matching
		// "/app".
		return targetPath.equals(basePath)
				|| targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
	/**
	 * 汇报配置缓存在30分钟内没有任何访问就去除它！
	 *
	 * @param nowDate
	 */
	private void removeExpired(Date nowDate) {
		Set keySet = lastAccessMap.keySet();
		Iterator it = keySet.iterator();
		while (it.hasNext()) {
			String configId = (String) it.next();
			Date date = (Date) lastAccessMap.get(configId);
			// An entry expires when its last access plus 1,800,000 ms is strictly less than now;
			// an entry exactly 30 minutes old survives this sweep.
			if (date != null
					&& date.getTime() + REMOVE_EXPIRED_INTERVAL < nowDate
							.getTime()) {
				// Removing through the keySet iterator also removes the key from lastAccessMap.
				reportConfigMap.remove(configId);
				// 通过迭代器删除，避免遍历中修改集合
				it.remove();
			}
		}
	}
}
