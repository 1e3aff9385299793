// Stand-in for the Confluence host API: general helpers; reports the host version this stand-in plays (8.x, Struts).
package com.atlassian.confluence.util;

public class GeneralUtil {
    public static String getVersionNumber() {
        return "8.5.0";
    }
}
