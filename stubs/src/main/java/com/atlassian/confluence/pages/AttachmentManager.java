// Stand-in for the Confluence host API: in-memory attachment store with data bytes and versions.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.commons.io.IOUtils;

/**
 * Attachment records, their older versions and their data bytes are held only in in-memory maps
 * here, unlike Confluence, which keeps attachment data in its storage.
 */
public class AttachmentManager {
    private final Map<Long, Attachment> latest = new ConcurrentHashMap<>();
    private final Map<Long, List<Attachment>> older = new ConcurrentHashMap<>();
    private final Map<String, byte[]> data = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    public synchronized void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream content) {
        if (attachment.getId() == 0) {
            attachment.setId(previousVersion != null && previousVersion.getId() != 0 ? previousVersion.getId() : ids.incrementAndGet());
        }
        if (previousVersion != null) {
            previousVersion.setLatestVersion(false);
            older.computeIfAbsent(attachment.getId(), id -> new ArrayList<>()).add(previousVersion);
            attachment.setVersion(previousVersion.getVersion() + 1);
        }
        try {
            data.put(key(attachment), IOUtils.toByteArray(content));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (attachment.getCreationDate() == null) {
            attachment.setCreationDate(new Date());
        }
        attachment.setLastModificationDate(new Date());
        attachment.setLatestVersion(true);
        latest.put(attachment.getId(), attachment);
        if (attachment.getContainer() != null) {
            attachment.getContainer().addAttachment(attachment);
        }
    }

    public Attachment getAttachment(long id) {
        return latest.get(id);
    }

    public Attachment getAttachment(ContentEntityObject content, String fileName) {
        for (Attachment attachment : getLatestVersionsOfAttachments(content)) {
            if (attachment.getFileName().equals(fileName)) {
                return attachment;
            }
        }
        return null;
    }

    public Attachment getAttachment(ContentEntityObject content, String fileName, int version) {
        Attachment current = getAttachment(content, fileName);
        if (current == null || current.getVersion() == version) {
            return current;
        }
        for (Attachment attachment : older.getOrDefault(current.getId(), new ArrayList<>())) {
            if (attachment.getVersion() == version) {
                return attachment;
            }
        }
        return null;
    }

    public List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content) {
        List<Attachment> result = new ArrayList<>();
        for (Attachment attachment : latest.values()) {
            if (!attachment.isDeleted() && attachment.getContainer() != null && content != null && attachment.getContainer().getId() == content.getId()) {
                result.add(attachment);
            }
        }
        result.sort(Comparator.comparing(Attachment::getFileName));
        return result;
    }

    /** All versions, newest first. */
    public List<Attachment> getAllVersions(Attachment attachment) {
        List<Attachment> result = new ArrayList<>(older.getOrDefault(attachment.getId(), new ArrayList<>()));
        Attachment current = latest.get(attachment.getId());
        if (current != null) {
            result.add(current);
        }
        result.sort(Comparator.comparingInt(Attachment::getVersion).reversed());
        return result;
    }

    public InputStream getAttachmentData(Attachment attachment) {
        byte[] bytes = data.get(key(attachment));
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    public synchronized void moveAttachment(Attachment attachment, String newFileName, ContentEntityObject destination) {
        for (Attachment version : getAllVersions(attachment)) {
            byte[] bytes = data.remove(key(version));
            if (version.getContainer() != null) {
                version.getContainer().getAttachments().remove(version);
            }
            version.setFileName(newFileName);
            version.setContainer(destination);
            if (bytes != null) {
                data.put(key(version), bytes);
            }
        }
        destination.addAttachment(latest.getOrDefault(attachment.getId(), attachment));
    }

    public synchronized void removeAttachmentVersionFromServer(Attachment attachment) {
        data.remove(key(attachment));
        List<Attachment> versions = older.getOrDefault(attachment.getId(), new ArrayList<>());
        if (!versions.removeIf(version -> version.getVersion() == attachment.getVersion())) {
            Attachment current = latest.remove(attachment.getId());
            if (current != null && current.getContainer() != null) {
                current.getContainer().getAttachments().remove(current);
            }
            if (!versions.isEmpty()) {
                versions.sort(Comparator.comparingInt(Attachment::getVersion));
                Attachment previous = versions.remove(versions.size() - 1);
                previous.setLatestVersion(true);
                latest.put(previous.getId(), previous);
                if (previous.getContainer() != null) {
                    previous.getContainer().addAttachment(previous);
                }
            }
        }
    }

    public void trash(Attachment attachment) {
        attachment.setDeleted(true);
        if (attachment.getContainer() != null) {
            attachment.getContainer().getAttachments().remove(attachment);
        }
    }

    private static String key(Attachment attachment) {
        return attachment.getId() + "/" + attachment.getVersion();
    }
}
