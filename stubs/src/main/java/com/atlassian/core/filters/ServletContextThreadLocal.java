// Stand-in for the Confluence host API: the request being served on this thread (set by the runner).
package com.atlassian.core.filters;

import javax.servlet.http.HttpServletRequest;

public class ServletContextThreadLocal {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }
}
