// Stand-in for the Confluence host API: the user logged in on the current thread (null = anonymous).
package com.atlassian.confluence.user;

public class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    public static ConfluenceUser get() {
        return USER.get();
    }

    public static ConfluenceUser getUser() {
        return USER.get();
    }

    public static String getUsername() {
        ConfluenceUser user = USER.get();
        return user == null ? null : user.getName();
    }

    public static boolean isAnonymousUser() {
        return USER.get() == null;
    }

    public static void set(ConfluenceUser user) {
        if (user == null) {
            USER.remove();
        } else {
            USER.set(user);
        }
    }
}
