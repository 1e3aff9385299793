/*
 * Contract for reading uploaded file names, local files and content types for one form field.
 */
package com.calnetor.confluence.plugins.confiforms.util.fileupload;

import java.io.File;

public interface MultiPartRequestHelper {

    boolean isMultiPart();

    String[] getFileNames(String fieldName);

    File[] getFiles(String fieldName);

    String[] getContentTypes(String fieldName);

}
