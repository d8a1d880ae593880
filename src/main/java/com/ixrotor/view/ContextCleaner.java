/*
 * Periodically drops the Context held by cached reports that have not been accessed within the
 * configured timeout. start schedules a CleanerTask on one shared static timer at a period read
 * from ViewConfig. Each run scans every cache of every report entry, and stop cancels that timer.
 */
package com.ixrotor.view;

import com.runqian.base4.util.Logger;
import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.cache.Utils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Context清理器，用来清理缓存中超过生命期的Context
 */
public class ContextCleaner {

  private static Timer timer = new Timer();

  private static class CleanerTask extends TimerTask{
    public void run(){
      // This is the expiry cutoff. For example, a timeout of 600000 ms at a current time of
      // 1000000 gives 400000, and caches last accessed earlier lose their Context.
      long time = (System.currentTimeMillis() - ViewConfig.getContextTimeout());
      CacheManager cm = CacheManager.getInstance();
      Map entryMap = cm.getReportEntries();
      for(Object entryKey : entryMap.keySet()){
        ReportEntry entry = (ReportEntry) entryMap.get(entryKey);
        Map cacheMap = entry.getReportCaches();
        for(Object cacheKey : cacheMap.keySet()){
          String cacheId = (String) cacheKey;
          // Caches whose ID prefix differs from the cache manager's own prefix are left untouched.
          if(!Utils.getIDPrefix(cacheId).equals(cm.getIDPrefix())) continue;
          ReportCache cache = (ReportCache) cacheMap.get(cacheKey);
          if(cache.createTime()>0 && cache.lastAccessTime()<time && cache.getContext()!=null){
            cache.releaseContext();
            Logger.debug("缓存["+entryKey+"@"+cacheId+"] Context失效");
          }
        }
      }
    }
  }

  public static void start(){
    long period = ViewConfig.getContextCheckPeriod();
    // A period of zero or less schedules nothing. Otherwise the first run comes after one full
    // period.
    if(period>0) timer.schedule(new CleanerTask(),period,period);
  }

  public static void stop(){
    // A cancelled Timer cannot schedule again, so calling start after stop throws
    // IllegalStateException.
    timer.cancel();
  }

}
