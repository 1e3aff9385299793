/*
 * Caches loaded users in a map held as an attribute of the current HTTP request, keyed by username
 * plus profile-picture flag. Example key: "u1_true". When there is no request, each call gets a
 * new empty map, so add is lost and get and has find nothing. Each lookup reads only the entry
 * stored with the same flag.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Request-scoped cache for loaded users.
 */
public class UserRequestBoundLocalCache {

    public static UserFromEntry get(String username, boolean withProfilePicture) {
        if (!withProfilePicture) {
            UserFromEntry userFromEntry = getOrInitCache().get(getKey(username, false));
            if (userFromEntry != null) { return userFromEntry; }
        }
        return getOrInitCache().get(getKey(username, withProfilePicture));
    }

    private static String getKey(String username, boolean withProfilePicture) {
        //key format is {username}_{with_avatar : true|false}
        return (username == null? "" : username) + "_" + withProfilePicture;
    }

    public static void add(String username, boolean withProfilePicture, UserFromEntry ufe) {
        // Null users are not stored, so has stays false for them.
        if(ufe != null){
            getOrInitCache().put(getKey(username, withProfilePicture), ufe);
        }
    }

    /**
     * Creates the map lazily on first use within a request, and later calls in the same request
     * share it.
     */
    private static Map<String, UserFromEntry> getOrInitCache() {
        Map<String, UserFromEntry> cache = null;

        HttpServletRequest request = GeneralUtils.getRequest();
        if(request != null) {
            cache = (Map<String, UserFromEntry>) request.getAttribute("user-loaded-cache");
            if(cache == null) {
                cache = new HashMap<>();
                request.setAttribute("user-loaded-cache", cache);
            }
            return cache;
        }

        return new HashMap<>();
    }

    public static boolean has(String username, boolean withProfilePicture) {
        if (!withProfilePicture) {
            boolean contains = getOrInitCache().containsKey(getKey(username, false));
            if (contains) { return true; }
        }
        return getOrInitCache().containsKey(getKey(username, withProfilePicture));
    }

    /**
     * Removes the attribute, and the next access within this request creates a new empty map.
     */
    public static void clearCache() {
        HttpServletRequest request = GeneralUtils.getRequest();
        if(request != null) {
            request.removeAttribute("user-loaded-cache");
        }
    }
}
