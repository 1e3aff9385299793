/*
 * Simple action whose execute defers to doDefault, so both entry points return "success".
 */
package com.calnetor.confluence.plugins.confiforms.action;

public class InvalidToken extends BaseUrlAwareConfluenceActionSupport {

    @Override
    public String execute() throws Exception {
        return doDefault();
    }

    @Override
    public String doDefault() throws Exception {
        return "success";
    }
}
