// Stand-in for the Confluence host API: an uploaded file to be stored as an attachment.
package com.atlassian.confluence.core;

import java.io.File;

public interface AttachmentResource {
    File getFile();

    String getFilename();

    String getContentType();

    String getComment();
}
