// Stand-in for the Confluence host API: a file attached to content (one version of it).
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Attachment extends ContentEntityObject {
    private String fileName;
    private String mediaType;
    private long fileSize;
    private String comment;
    private ContentEntityObject container;
    private boolean hidden;
    private boolean minorEdit;
    private boolean deleted;
    private boolean latestVersion = true;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getTitle() {
        return fileName;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getContentType() {
        return mediaType;
    }

    public String getNiceType() {
        String type = mediaType == null ? "" : mediaType;
        return type.startsWith("image/") ? "Image" : type.equals("application/pdf") ? "PDF Document" : type.startsWith("text/") ? "Text File" : "File";
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getComment() {
        return comment;
    }

    public String getComments() {
        return comment;
    }

    public void setComments(String comment) {
        this.comment = comment;
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isMinorEdit() {
        return minorEdit;
    }

    public void setMinorEdit(boolean minorEdit) {
        this.minorEdit = minorEdit;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(boolean latestVersion) {
        this.latestVersion = latestVersion;
    }

    public boolean isIndexable() {
        return !deleted;
    }

    public String getDownloadPath() {
        return "/download/attachments/" + (container == null ? 0 : container.getId()) + "/" + fileName + "?version=" + getVersion();
    }
}
