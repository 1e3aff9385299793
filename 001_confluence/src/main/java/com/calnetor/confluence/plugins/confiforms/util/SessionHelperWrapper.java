/*
 * Wraps an HTTP session so attribute reads and removals never throw. They act only when the
 * session is non-null and the request from GeneralUtils.getRequest() reports a valid requested
 * session id. Any throwable is logged and sets a flag; from then on this wrapper returns null and
 * ignores removals.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionHelperWrapper {

    private final HttpSession httpSession;

    /**
     * Never cleared once set, so a single failure disables this instance; a new wrapper starts
     * with it unset.
     */
    private boolean invalidatedSession = false;

    SessionHelperWrapper(HttpSession httpSession) {
        this.httpSession = httpSession;
    }

    public static SessionHelperWrapper create(HttpSession httpSession) {
        return new SessionHelperWrapper(httpSession);
    }

    public Object getAttribute(String attributeName) {
        if(!invalidatedSession) {
            try {
                final HttpServletRequest request = GeneralUtils.getRequest();
                // Returns null when there is no current request or its session id is invalid, even
                // if the wrapped session holds the attribute.
                return httpSession == null || request == null || !request.isRequestedSessionIdValid()
                        ? null
                        : httpSession.getAttribute(attributeName);
            } catch(Throwable e) {
                ConfiLogger.logWarn("Cannot retrieve attribute: " + attributeName + " from session", e);
                invalidatedSession = true;
                return null;
            }
        } else {
            return null;
        }

    }

    public void removeAttribute(String attributeName) {
        if(!invalidatedSession) {
            try {
                final HttpServletRequest request = GeneralUtils.getRequest();
                if (httpSession != null && request != null && request.isRequestedSessionIdValid()) {
                    httpSession.removeAttribute(attributeName);
                }
            } catch(Throwable e) {
                ConfiLogger.logWarn("Cannot remove attribute: " + attributeName + " from session", e);
                invalidatedSession = true;
            }
        }
    }
}
