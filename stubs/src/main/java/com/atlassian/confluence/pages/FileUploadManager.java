// Stand-in for the Confluence host API: stores uploaded files as attachments (new version when the name exists).
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.AttachmentResource;
import com.atlassian.confluence.core.ContentEntityObject;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

public class FileUploadManager {
    private final AttachmentManager attachmentManager;

    public FileUploadManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void storeResource(AttachmentResource resource, ContentEntityObject content) {
        Attachment existing = attachmentManager.getAttachment(content, resource.getFilename());
        Attachment previous = existing == null ? null : (Attachment) existing.clone();
        Attachment attachment = existing == null ? new Attachment() : existing;
        attachment.setFileName(resource.getFilename());
        attachment.setMediaType(resource.getContentType());
        attachment.setComments(resource.getComment());
        attachment.setFileSize(resource.getFile().length());
        attachment.setContainer(content);
        try (InputStream in = Files.newInputStream(resource.getFile().toPath())) {
            attachmentManager.saveAttachment(attachment, previous, in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void storeResources(List<? extends AttachmentResource> resources, ContentEntityObject content) {
        for (AttachmentResource resource : resources) {
            storeResource(resource, content);
        }
    }
}
