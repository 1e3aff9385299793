/*
 * Holds a page body string together with a flag for raw templates, built through create. Its
 * fields are package-private, so code in the same package can change them.
 */
package com.calnetor.confluence.plugins.confiforms.util;

public class PageBodyHolder {

    String pageBody;
    boolean hasRawTemplates;

    PageBodyHolder(String pageBody, boolean hasRawTemplates) {
        this.pageBody = pageBody;
        this.hasRawTemplates = hasRawTemplates;
    }

    public static PageBodyHolder create(String pageBody, boolean hasRawTemplates) {
        return new PageBodyHolder(pageBody, hasRawTemplates);
    }

    public String getPageBody() {
        return pageBody;
    }

    public boolean isHasRawTemplates() {
        return hasRawTemplates;
    }

}
