/* Stand-in for the reporting engine's cache cluster, which hands work to the member holding a cache. */
package com.runqian.report4.cache;

import com.runqian.base4.util.ReportError;

/**
 * The stand-in runs on one member only: CacheManager.getCluster() answers null, and a cluster can
 * serve only this member.
 */
public class Cluster {

	private final String memberName;

	Cluster(String memberName) {
		this.memberName = memberName;
	}

	/**
	 * Has the member named memberName (the id prefix of its caches) process msg, and answers msg.
	 */
	public Message askFor(String memberName, Message msg) {
		if (!this.memberName.equals(memberName)) {
			throw new ReportError("no cluster member " + memberName);
		}
		msg.process();
		return msg;
	}
}
