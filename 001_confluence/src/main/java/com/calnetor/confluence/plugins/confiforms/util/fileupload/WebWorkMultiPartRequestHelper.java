/*
 * Answers multipart queries against a WebWork multipart wrapper. It uses the request exactly as
 * given, without unwrapping, and returns empty arrays when that request is not a wrapper.
 */
package com.calnetor.confluence.plugins.confiforms.util.fileupload;

import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

public class WebWorkMultiPartRequestHelper implements MultiPartRequestHelper {

    private final HttpServletRequest request;

    public WebWorkMultiPartRequestHelper(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public boolean isMultiPart() {
        return request instanceof MultiPartRequestWrapper;
    }

    @Override
    public String[] getFileNames(String fieldName) {
        if (isMultiPart()) {
            return ((MultiPartRequestWrapper) request).getFileNames(fieldName);
        }
        return new String[]{};
    }

    @Override
    public File[]  getFiles(String fieldName) {
        if (isMultiPart()) {
            // The wrapper's array is returned as is. Unlike the Struts2 helper, it does not filter
            // null or content-less entries.
            return ((MultiPartRequestWrapper) request).getFiles(fieldName);
        }
        return new File[]{};
    }

    @Override
    public String[] getContentTypes(String fieldName) {
        if (isMultiPart()) {
            return ((MultiPartRequestWrapper) request).getContentTypes(fieldName);
        }
        return new String[]{};
    }
}
