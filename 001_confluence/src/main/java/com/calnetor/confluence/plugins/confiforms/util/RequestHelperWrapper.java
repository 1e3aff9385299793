/*
 * Wraps a servlet request so attribute access works without one: with a null request getAttribute
 * returns null, and setAttribute and removeAttribute do nothing.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import javax.servlet.http.HttpServletRequest;

public class RequestHelperWrapper {

    private final HttpServletRequest request;

    RequestHelperWrapper(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * The constructor is package-private, so this is the only way to build one from outside the
     * package.
     */
    public static RequestHelperWrapper create(HttpServletRequest request) {
        return new RequestHelperWrapper(request);
    }

    public Object getAttribute(String attributeName) {
        return request == null ? null : request.getAttribute(attributeName);
    }

    public void setAttribute(String attributeName, Object value) {
        if(request != null) request.setAttribute(attributeName, value);
    }

    public void removeAttribute(String attributeName) {
        if(request != null) request.removeAttribute(attributeName);
    }

}
