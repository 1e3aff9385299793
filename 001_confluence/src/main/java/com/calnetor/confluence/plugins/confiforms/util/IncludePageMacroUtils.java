package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import org.apache.commons.lang.StringUtils;

/**
 * Utils for working with the include-page macro
 */
public class IncludePageMacroUtils {
    public static final String MACRO_NAME = "include";

    public static boolean isIncludePageMacro(String macroName) {
        return MACRO_NAME.equals(macroName);
    }

    /**
     * Storage body of the included page. The page is named by the macro's default parameter,
     * "SPACE:Title", or "Title" in the space of the ConfiForms page, as is a value whose "SPACE:Title"
     * lookup finds no page; a page not found gives "".
     */
    public static String extractBody(MacroDefinition macroDefinition, UserServiceContext userServiceContext) {
        // The macro's default, unnamed parameter is read under the empty key.
        String page = macroDefinition.getParameter("");
        if (StringUtils.isBlank(page)) {
            return "";
        }
        String[] spaceAndTitle = GeneralUtils.splitByFirst(page, ":");
        // With two parts, the first is the space key; a single part is the title, looked up in the
        // ConfiForms page's space.
        String spaceKey = spaceAndTitle.length == 2 ? spaceAndTitle[0] : userServiceContext.getConfiFormsPage().getSpace().getKey();
        Page pageObj = userServiceContext.getPageManager().getPage(spaceKey, spaceAndTitle[spaceAndTitle.length - 1]);
        // A title that itself holds a colon, such as "Notes: 2 of 3", is retried whole in the
        // ConfiForms page's space.
        if (pageObj == null && spaceAndTitle.length == 2) {
            pageObj = userServiceContext.getPageManager().getPage(userServiceContext.getConfiFormsPage().getSpace().getKey(), page);
        }
        return pageObj == null ? "" : pageObj.getBodyAsString();
    }
}
