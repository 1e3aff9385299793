// Stand-in for the Confluence host API: an uploaded file's name and content type.
package com.atlassian.xwork;

import java.io.File;

public class FileUploadUtils {
    public static class UploadedFile {
        private final String fileName;
        private final String contentType;

        /**
         * The file argument is dropped here; the host's class also keeps it and returns it from
         * getFile().
         */
        public UploadedFile(File file, String fileName, String contentType) {
            this.fileName = fileName;
            this.contentType = contentType;
        }

        public String getFileName() {
            return fileName;
        }

        public String getContentType() {
            return contentType;
        }
    }
}
