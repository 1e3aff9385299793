/*
 * Gives static access to the current servlet request, response, action and action context. It
 * picks between the Struts 2 and WebWork ServletActionContext by the running platform version.
 * Each getter returns null when the current thread has no action context.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.util.GeneralUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.ServletActionContext;

public class AppActionContext {

    public static HttpServletResponse getResponse() {
        if (isStrutsOrWebWork()) {
            if (ServletActionContext.getContext() != null) {
                return ServletActionContext.getResponse();
            }
        } else {
            if (com.opensymphony.webwork.ServletActionContext.getContext() != null) {
                return com.opensymphony.webwork.ServletActionContext.getResponse();
            }
        }
        return null;
    }

    public static HttpServletRequest getRequest() {
        if (isStrutsOrWebWork()) {
            if (ServletActionContext.getContext() != null) {
                return ServletActionContext.getRequest();
            }
        } else {
            if (com.opensymphony.webwork.ServletActionContext.getContext() != null) {
                return com.opensymphony.webwork.ServletActionContext.getRequest();
            }
        }
        return null;
    }

    public static Object getAction() {
        // Makes the same framework choice as the getters above, and also returns null when the
        // context exists but has no action invocation.
        return isStrutsOrWebWork() ? (ServletActionContext.getContext() == null ? null : (ServletActionContext.getContext().getActionInvocation() != null) ? ServletActionContext.getContext().getActionInvocation().getAction() : null) : com.opensymphony.webwork.ServletActionContext.getContext() == null ? null : (com.opensymphony.webwork.ServletActionContext.getContext().getActionInvocation() != null) ? com.opensymphony.webwork.ServletActionContext.getContext().getActionInvocation().getAction() : null;
    }

    /**
     * Returned as Object because the two frameworks' context classes are unrelated types; it may
     * be null.
     */
    public static Object getContext() {
        return isStrutsOrWebWork() ? ServletActionContext.getContext() : com.opensymphony.webwork.ServletActionContext.getContext();
    }

    /**
     * True for version strings starting with "8." or "9."; any other, such as "7.19.0", selects
     * WebWork.
     */
    public static boolean isStrutsOrWebWork() {
        return GeneralUtil.getVersionNumber().startsWith("8.") || GeneralUtil.getVersionNumber().startsWith("9.");
    }

}
