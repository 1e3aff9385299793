/*
 * Wraps web-service queries in a lookup-then-store cache. The cache key is built from the config
 * id and the service path. When the lookup returns nothing, it calls WSConnector and stores the
 * result under that key, so a later call with the same pair reuses the stored result.
 */
package com.calnetor.confluence.plugins.confiforms.service.db;

import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;

public class RequestCacheableWSConnector {
	private static final String WSRESULT_CACHE_ATTRIBUTENAME = "_wsResultCache";

	public static JSONResult query(WSConfig config,
			String service,
			JiraConnectionManager jiraConnectionManager,
			ConfiFormsCacheManager confiFormsCacheManager,
			int timeout) throws Exception {
		
		// For config id 7 and service "/items" the key is "7_/items_ws_wsResultCache"; a null
		// service becomes "null" in the key.
		String key = config.getId() + "_" + service + "_" + "ws" + WSRESULT_CACHE_ATTRIBUTENAME;

		JSONResult result = (JSONResult) RequestCacheableDBConnector.getFromCache(key);
		if (result == null) {
			// If the query throws, the exception leaves before addToCache, so a failed call stores
			// nothing and the next call tries again.
			result = WSConnector.query(config, service, jiraConnectionManager, confiFormsCacheManager, timeout);
			RequestCacheableDBConnector.addToCache(key, result);
		} 
		
		return result;
	}
}
