/*
 * Runs forever: every 60 seconds it calls removeByTime(300000) on both caches, and any throwable
 * prints a stack trace and ends the thread.
 */
package com.ixrotor.showReport.utils;

import com.ixrotor.view.cache.ViewReportCacheManager;

public class ContextCacheThread extends Thread{
	@Override
	public void run(){
		try{
			while(true){
				ShowReportCacheUtils.removeByTime(300000);
				ViewReportCacheManager.removeByTime(300000);
				sleep(60000);
			}
		}catch(Throwable t){
			t.printStackTrace();
			return;
		}
	}
}
