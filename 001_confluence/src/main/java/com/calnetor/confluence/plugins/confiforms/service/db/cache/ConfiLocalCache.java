/*
 * Gives callers one map of cached entries, bound to the current HTTP request when one can be used.
 * Otherwise it falls back to a map held per thread. Because the thread map outlives a request, a
 * non-empty one is cleared when a request-bound cache is next obtained. clearObsolete drops
 * expired CachedEntry values from whichever map getCache returns.
 */
package com.calnetor.confluence.plugins.confiforms.service.db.cache;

import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class ConfiLocalCache {
	/**
	 * Lives until clearCache replaces it, so entries stay on a pooled thread across separate
	 * tasks.
	 */
	private final static ThreadLocal<Map<String,CachedEntry>> storageLoadingThreadLocal = new ThreadLocal<Map<String,CachedEntry>>();
	
	public static final String CF_REQUEST_BOUNDED_CACHE = "cf_request_bounded_cache";

	@SuppressWarnings("unchecked")
	public static Map<String, CachedEntry> getCache() {
		Map<String, CachedEntry> cache;

		HttpServletRequest request = null;

		request = GeneralUtils.getRequest();

		// A request whose attribute cannot be read or set drops into the catch and uses the thread
		// map instead.
		if (request != null) {
			try {
				cache = (Map<String, CachedEntry>) request.getAttribute(CF_REQUEST_BOUNDED_CACHE);
				
				if ((storageLoadingThreadLocal.get()!=null) && (!storageLoadingThreadLocal.get().isEmpty())) {
					// a thread local cache filled without a request is still around; drop it
					clearCache(); 
				}

				if (cache == null) {
					ConfiLogger.log("Initializing request based cache...");
					
					cache = new HashMap<String, CachedEntry>();
					// Stored as a request attribute so every later call during the same request
					// gets this same map.
					request.setAttribute(CF_REQUEST_BOUNDED_CACHE, cache);
				}
			} catch (Throwable e) {
				// request is not usable here, fall back to the thread local cache
				cache = initializeRequestBoundCache();
			}
		} else {
			// no request, e.g. in the content extractor
			cache = initializeRequestBoundCache();
		}

		return cache;
	}

	private static Map<String, CachedEntry> initializeRequestBoundCache() {
		Map<String, CachedEntry> cache;
		
		cache = storageLoadingThreadLocal.get();
		if (cache == null) {
			ConfiLogger.log("Initializing thread local based cache (as there is no request in the context, we must be in content extractor)...");
			cache = new HashMap<String, CachedEntry>();
			storageLoadingThreadLocal.set(cache);
		}
		return cache;
	}

	/**
	 * Leaves a fresh empty thread map rather than none, then removes the request attribute if a
	 * request is available.
	 */
	public static void clearCache() {
		storageLoadingThreadLocal.remove();
		storageLoadingThreadLocal.set(new HashMap<>());
		
		try {
			HttpServletRequest request = GeneralUtils.getRequest();
			if (request != null) { 
				request.removeAttribute(CF_REQUEST_BOUNDED_CACHE); 
			}
		} catch (Throwable e) {
			// ignored, no request bound cache to clear
		}
	}

	public static void clearObsolete() {
		Map<String, CachedEntry> cache = getCache();
		Set<String> keys = cache.keySet();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object entry = cache.get(key);
			// Only CachedEntry values that report expiry are removed; infinite entries stay.
			// Removal goes through the key iterator, which also removes the entry from the map
			// itself.
			if (entry instanceof CachedEntry) {
				CachedEntry cachedEntry = (CachedEntry)entry;
				if (cachedEntry != null && cachedEntry.isExpired()) {
					iterator.remove();
				}
			}
		}
	}
}
