/*
 * Runs as a Runnable that writes each level's data to cache files through the shared cache
 * manager, pairing list entries with levels in reverse. With levelCount 3, entry 0 goes to level 2
 * and entry 2 to level 0.
 */
package com.ixrotor.show.service.fast;

import com.ixrotor.show.cache.fast.FastReportCacheDataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 快速报表缓存处理模块，写缓存文件线程
 */
public class WriteCacheFileThread implements Runnable {
    private FastReportCacheDataManager cacheDataManager;

    private List allData = new ArrayList();

    private int levelCount;

    public  WriteCacheFileThread( FastReportCacheDataManager cacheDataManager,int levelCount, List allData) {
        this.cacheDataManager = cacheDataManager;
        this.levelCount = levelCount;
        this.allData = allData;
    }

    @Override
    public void run() {
        // allData must hold at least levelCount entries, each an Object[][], or the get or the
        // cast throws.
        for(int i = 0; i < levelCount; i++) {
            cacheDataManager.writeCacheFile((Object[][])allData.get(i),  levelCount - i - 1);
        }

    }
}
