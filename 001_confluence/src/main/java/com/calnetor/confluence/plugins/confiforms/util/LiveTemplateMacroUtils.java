/*
 * Resolves the storage-format body that a live-template macro points to, chosen by its "type"
 * parameter. For "page", the body of a named page is returned, and for "template", the content of
 * a page template found by name in the current space or among the global templates. Any other
 * type, or a lookup that finds nothing, gives an empty string. The page and space are taken from
 * the user service context, so that context must hold the current page.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.util.List;

/**
 * Utils for working with live-template macro
 */
public class LiveTemplateMacroUtils {
    public static final String MACRO_NAME = "live-template";
    public static boolean isLiveTemplateMacro(String macroName) {
        return MACRO_NAME.equals(macroName);
    }

    public static String extractBody(MacroDefinition macroDefinition, UserServiceContext userServiceContext) {
        String type = macroDefinition.getParameter("type");
        if ("page".equals(type)) {
            String page = macroDefinition.getParameter("page");
            PageManager pageManager = userServiceContext.getPageManager();
            // "SPACE:Title" names a page in another space; a value with no colon is looked up in
            // the space of the ConfiForms page, as is a value whose "SPACE:Title" lookup finds no page.
            // A null page parameter throws here.
            String[] spaceAndTitle = page.split(":", 2);
            // For example, "DOC:Home" first looks for a page titled "Home" in space DOC. Only the
            // first colon splits, so "DOC:A:B" looks for title "A:B".
            if (spaceAndTitle.length > 1) {
                Page pageObj = pageManager.getPage(spaceAndTitle[0], spaceAndTitle[1]);
                if (pageObj != null) {
                    return pageObj.getBodyAsString();
                }
                // If that page does not exist, the whole value, colon included, is retried as a
                // title in the current space.
                spaceAndTitle = new String[] {page};
            }
            if (spaceAndTitle.length > 0) {
                Space space = userServiceContext.getConfiFormsPage().getSpace();
                Page pageObj = pageManager.getPage(space.getKey(), spaceAndTitle[0]);
                if (pageObj != null) {
                    return pageObj.getBodyAsString();
                }
            }
        }
        if ("template".equals(type)) {
            String template = macroDefinition.getParameter("template");
            PageTemplateManager pageTemplateManager = userServiceContext.getStorageManager().getPageTemplateManager();
            Space space = userServiceContext.getConfiFormsPage().getSpace();
            // Space templates come before global ones, so a space template shadows a global
            // template with the same name.
            List<PageTemplate> pageTemplates = pageTemplateManager.getPageTemplates(space);
            pageTemplates.addAll(pageTemplateManager.getGlobalPageTemplates());
            for (PageTemplate pageTemplate : pageTemplates) {
                // A null template parameter matches no template and ends in an empty result.
                if (template != null && template.equals(pageTemplate.getName())) {
                    return pageTemplate.getContent();
                }
            }
        }
        if ("blueprint".equals(type)) {
            // blueprints are not supported yet
        }
        // Reached for an unknown or null type and whenever no page or template matched.
        return "";
    }
}
