/*
 * Stores and reads arbitrary objects as attributes of the current servlet request from
 * GeneralUtils.getRequest, which gives a cache that lives only as long as that request. Outside a
 * request, reads return null and writes are dropped.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import javax.servlet.http.HttpServletRequest;

public class GenericRequestCacheableHelper {

    public static Object getObject(String key) {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            Object object = request.getAttribute(key);
            if (object != null) {
                return object;
            }
        }
        return null;
    }

    public static void put(String key, Object obj) {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            request.setAttribute(key, obj);
        }
    }

    /**
     * Clears only the two fixed keys confiform_db_configs and confiform_ws_configs; any other key
     * put here stays.
     */
    public static void clear() {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            request.removeAttribute("confiform_db_configs");
            request.removeAttribute("confiform_ws_configs");
        }
    }
}
