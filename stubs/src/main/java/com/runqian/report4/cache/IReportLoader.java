/* Stand-in for the reporting engine's report definition loader, which hands a definition to the cache (CacheManager.getReportEntry(name, loader)). */
package com.runqian.report4.cache;

import com.runqian.report4.usermodel.IReport;

/**
 * Supplies the definition of a cache entry when the entry is first made.
 */
public interface IReportLoader {

	IReport load() throws Exception;
}
