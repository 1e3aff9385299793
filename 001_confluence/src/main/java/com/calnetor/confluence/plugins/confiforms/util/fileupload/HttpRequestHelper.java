/*
 * Wraps an incoming servlet request and chooses one multipart helper when it is constructed, then
 * forwards every query to that helper. The choice depends on AppActionContext.isStrutsOrWebWork().
 * The answers come from the helper's view of the request, so callers never touch framework wrapper
 * types.
 */
package com.calnetor.confluence.plugins.confiforms.util.fileupload;

import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

public class HttpRequestHelper {

    private final MultiPartRequestHelper multiPartRequestHelper;

    public HttpRequestHelper(HttpServletRequest request) {
        // A true result picks the Struts2 helper and false picks the WebWork one; the choice is
        // fixed for this object's lifetime.
        multiPartRequestHelper = AppActionContext.isStrutsOrWebWork() ? new Struts2MultiPartRequestHelper(request) : new WebWorkMultiPartRequestHelper(request);
    }

    public boolean isMultiPart() {
        return multiPartRequestHelper.isMultiPart();
    }

    public String[] getFileNames(String fieldName) {
        return multiPartRequestHelper.getFileNames(fieldName);
    }

    public File[] getFiles(String fieldName) {
        return multiPartRequestHelper.getFiles(fieldName);
    }

    public String[] getContentTypes(String fieldName) {
        return multiPartRequestHelper.getContentTypes(fieldName);
    }
}
