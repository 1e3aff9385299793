/*
 * Answers multipart queries against a Struts2 multipart wrapper. It first unwraps the request by
 * one level, so a wrapper can still be found when another request object sits around it. Every
 * query returns an empty array instead of failing when the request is not multipart.
 */
package com.calnetor.confluence.plugins.confiforms.util.fileupload;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils2.PropertyUtils;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.dispatcher.multipart.UploadedFile;

public class Struts2MultiPartRequestHelper implements MultiPartRequestHelper {

    private final HttpServletRequest request;

    public Struts2MultiPartRequestHelper(HttpServletRequest request) {
        HttpServletRequest extractedRequest = request;

        // unpack potentially wrapped request
        try {
            if (request != null) {
                // This reads the bean property "request" through reflection. Any Throwable, for
                // example when no such property exists, leaves the request exactly as it was
                // passed in.
                extractedRequest = (HttpServletRequest)PropertyUtils.getProperty(request, "request");
            }
        } catch (Throwable t) {
            // ignore
        }

        this.request = extractedRequest;
    }

    @Override
    public boolean isMultiPart() {
        // A null request fails instanceof, so every query below then yields an empty array.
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
    public File[] getFiles(String fieldName) {
        if (isMultiPart()) {
            UploadedFile[] files = ((MultiPartRequestWrapper) request).getFiles(fieldName);
            if (files != null) {
                List<File> localFiles = new ArrayList<File>();
                for (UploadedFile file : files) {
                    // Entries that are null or have no content are dropped. The result can
                    // therefore be shorter than the file-name and content-type arrays for the same
                    // field.
                    if (file != null && file.getContent() != null) {
                        // Each kept entry becomes a File built from the upload's absolute path.
                        localFiles.add(new File(file.getAbsolutePath()));
                    }
                }
                return localFiles.toArray(new File[]{});
            }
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
