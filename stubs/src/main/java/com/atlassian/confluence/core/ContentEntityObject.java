// Stand-in for the Confluence host API: base of stored content (id, title, storage body, version, attachments, labels).
package com.atlassian.confluence.core;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.renderer.PageContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContentEntityObject implements Cloneable {
    private long id;
    private String title;
    private String bodyAsString = "";
    private int version = 1;
    private Date creationDate;
    private Date lastModificationDate;
    private List<Attachment> attachments = new ArrayList<>();
    private List<Label> labels = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdAsString() {
        return String.valueOf(id);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayTitle() {
        return getTitle();
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    public void setBodyAsString(String bodyAsString) {
        this.bodyAsString = bodyAsString == null ? "" : bodyAsString;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    /**
     * This setter and setLastModifierName ignore their argument in this stub, so no creator or
     * last modifier is recorded, unlike Confluence's content entities, which keep them.
     */
    public void setCreatorName(String creatorName) {
    }

    public void setLastModifierName(String lastModifierName) {
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void addAttachment(Attachment attachment) {
        if (!attachments.contains(attachment)) {
            attachments.add(attachment);
        }
    }

    /** A copy: labels are added and removed through the LabelManager. */
    public List<Label> getLabels() {
        return new ArrayList<>(labels);
    }

    public void addLabel(Label label) {
        if (!labels.contains(label)) {
            labels.add(label);
        }
    }

    public void removeLabel(Label label) {
        labels.remove(label);
    }

    public PageContext toPageContext() {
        return new PageContext(this);
    }

    @Override
    public Object clone() {
        try {
            ContentEntityObject copy = (ContentEntityObject) super.clone();
            copy.attachments = new ArrayList<>(attachments);
            copy.labels = new ArrayList<>(labels);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
