/*
 * Saves submitted input data for a report found in the report cache by handing it to a
 * WebDataSaverWithSubmit, and keeps the connections used in a map on the instance. commit,
 * rollback and release act on the connections gathered by earlier save calls, and every save on
 * one instance shares that map. With autoCommit set, commit and rollback return at once, but
 * release still closes the connections.
 */
package com.ixrotor.view;

import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.input.DataSaverWithSubmit;
import com.runqian.report4.input.WebDataSaverWithSubmit;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.input.IInputListener;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.view.cache.ViewReportCacheManager;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ReportSaver {
	private boolean autoCommit = false;
	/**
	 * The same map is handed to every saver that save creates, then walked by the static
	 * commitAll, rollbackAll and closeAllCon helpers.
	 */
	private HashMap conns = new HashMap();
	/**
	 * Overwritten on each save, so commit notifies only the listener built by the most recent
	 * call; it is null when no listener class was named.
	 */
	private IInputListener listener = null;
	
	public ReportSaver( boolean autoCommit ) {
		this.autoCommit = autoCommit;
	}
	public void save( String reportName, String cacheId, String data, HttpServletRequest request, HttpServletResponse response, boolean keyRepeatError, String inputListener, boolean saveDataByListener ) throws Throwable {
		try {
			// Null or empty data returns before the cache is looked up, so no saver runs and no
			// connection is added.
			if( data == null || "".equals( data ) ) return;
			
			String submitType = Base64Util.Base64Decode(request.getParameter("submitType"));
			JSONObject json = null;
			// A submitType that does not parse as JSON leaves json null, and that null is passed
			// on to setSubmitType.
			try{json = new JSONObject(submitType);}catch(Exception e){}

			CacheManager cacheMgr = CacheManager.getInstance();
			ReportCache cache = cacheMgr.getReportCache( reportName, cacheId );
			if( cache == null ) {
				throw new Throwable( "数据保存失败，报表缓存已失效。请刷新页面后重试" );
			}
			IReport rpt = cache.getReport( false );
			String vrCacheId = request.getParameter("vrCacheId");
			Context ctx = cache.getContext();
			// When the report cache holds no context, one is taken from the view cache keyed by
			// the vrCacheId request parameter.
			if( ctx == null ){
				ctx = ViewReportCacheManager.getVRCacheContext(vrCacheId, rpt);
			}
			listener = this.createListener( inputListener );
			WebDataSaverWithSubmit saver = new WebDataSaverWithSubmit( rpt, ctx, listener, request, response );
			saver.setKeyRepeatError( keyRepeatError );
			saver.setAutoCommit( autoCommit );
			saver.setSubmitType(json);
			saver.setSaveDataByProcessor( saveDataByListener );
			saver.setConns( conns );
			saver.setData( data );
			saver.save();
		} catch( Throwable e ){
			e.printStackTrace();
			throw e;
		}
	}
	public void commit() {
		if( autoCommit ) return;
		DataSaverWithSubmit.commitAll( conns );
		// afterCommit runs only after commitAll returns; its exceptions are printed and not
		// rethrown.
		if( listener != null ) {
			try { 
				listener.afterCommit();
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
	}
	public void rollback() {
		if( autoCommit ) return;
		DataSaverWithSubmit.rollbackAll( conns );
	}
	public void release() {
		DataSaverWithSubmit.closeAllCon( conns );
	}
	private IInputListener createListener( String listenerClassName ) throws Exception {
		IInputListener listener = null;
		try {
			// Null, blank or the literal text "null" means no listener. Otherwise the class is
			// loaded by name and created through its no-argument constructor, and any failure,
			// including a failed cast, is printed and rethrown.
			if( listenerClassName == null || "".equals( listenerClassName.trim() ) || "null".equals(listenerClassName) ) return null;
			listener = (IInputListener)Class.forName( listenerClassName ).newInstance();
		} catch( Exception e ) {
			e.printStackTrace();
			throw e;
		}
		return listener;
	}
}
