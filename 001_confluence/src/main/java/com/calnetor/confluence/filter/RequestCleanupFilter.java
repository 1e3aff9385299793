/*
 * Clears a set of per-request and per-thread caches around each request this servlet filter
 * handles. doFilter clears them and removes five cache-related request attributes before passing
 * the request down the chain. It then clears the caches again in a finally block, so state built
 * during this request is dropped even when the chain throws. destroy runs the same cleanup once
 * more when the filter is taken out of service.
 */
package com.calnetor.confluence.filter;

import com.calnetor.confluence.plugins.confiforms.model.FieldDefsThreadLocalCache;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolderThreadLocalCache;
import com.calnetor.confluence.plugins.confiforms.model.UserRequestBoundLocalCache;
import com.calnetor.confluence.plugins.confiforms.service.GenericRequestCacheableHelper;
import com.calnetor.confluence.plugins.confiforms.service.db.cache.ConfiLocalCache;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class RequestCleanupFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            // Clearing before the chain as well means this request starts from empty caches,
            // whatever an earlier use of the same thread left behind.
            cleanUp();
            request.removeAttribute("confiforms_request_cache");
            request.removeAttribute("field-defs-cache");
            request.removeAttribute("user-loaded-cache");
            request.removeAttribute("cf_request_bounded_cache");
            request.removeAttribute("com.calnetor.confluence.plugins.confiforms.action.currentContext");
            chain.doFilter(request, response);
        } finally {
            cleanUp();
        }
    }

    /**
     * Shared by doFilter and destroy; it holds no state of its own and only calls the static reset
     * methods of the cache classes.
     */
    private void cleanUp() {
        ConfiLocalCache.clearCache();
        UserRequestBoundLocalCache.clearCache();
        FieldDefsThreadLocalCache.clearCache();
        MultiValueHolderThreadLocalCache.reset();
        GenericRequestCacheableHelper.clear();
    }

    @Override
    public void destroy() {
        cleanUp();
    }
}
