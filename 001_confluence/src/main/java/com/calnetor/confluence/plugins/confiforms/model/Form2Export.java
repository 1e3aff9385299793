/*
 * Pairs a form name with the Confluence ContentEntityObject it belongs to, exposing both through
 * getters only.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.atlassian.confluence.core.ContentEntityObject;

public class Form2Export {

    String formName;
    ContentEntityObject page;

    public Form2Export(String formName, ContentEntityObject page) {
        this.formName = formName;
        this.page = page;
    }

    public String getFormName() {
        return formName;
    }

    public ContentEntityObject getPage() {
        return page;
    }
}
