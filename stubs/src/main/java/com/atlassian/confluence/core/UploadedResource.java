// Stand-in for the Confluence host API: an uploaded temp file with its name, type and comment.
package com.atlassian.confluence.core;

import java.io.File;

public class UploadedResource implements AttachmentResource {
    private final File file;
    private final String filename;
    private final String contentType;
    private final String comment;

    public UploadedResource(File file, String filename, String contentType, String comment) {
        this.file = file;
        this.filename = filename;
        this.contentType = contentType;
        this.comment = comment;
    }

    public File getFile() {
        return file;
    }

    public String getFilename() {
        return filename;
    }

    public String getContentType() {
        return contentType;
    }

    public String getComment() {
        return comment;
    }
}
