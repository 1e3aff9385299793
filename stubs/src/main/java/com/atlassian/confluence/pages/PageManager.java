// Stand-in for the Confluence host API: in-memory page and blog post store (tree, versions, trash, copy).
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.pages.persistence.dao.bulk.PageNameConflictResolver;
import com.atlassian.confluence.pages.persistence.dao.bulk.copy.PageCopyOptions;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class PageManager {
    private final Map<Long, AbstractPage> pages = new ConcurrentHashMap<>();
    private final Map<Long, List<VersionHistorySummary>> history = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final AttachmentManager attachmentManager;
    private final EventPublisher eventPublisher;

    public PageManager(AttachmentManager attachmentManager, EventPublisher eventPublisher) {
        this.attachmentManager = attachmentManager;
        this.eventPublisher = eventPublisher;
    }

    public AbstractPage getAbstractPage(long id) {
        return pages.get(id);
    }

    /** All stored pages and blog posts (the host's search reads them). */
    public List<AbstractPage> getAllContent() {
        return new ArrayList<>(pages.values());
    }

    public Page getPage(long id) {
        AbstractPage page = pages.get(id);
        return page instanceof Page ? (Page) page : null;
    }

    public Page getPage(String spaceKey, String title) {
        for (AbstractPage page : pages.values()) {
            if (page instanceof Page && Objects.equals(page.getSpaceKey(), spaceKey) && Objects.equals(page.getTitle(), title)) {
                return (Page) page;
            }
        }
        return null;
    }

    public BlogPost getBlogPost(long id) {
        AbstractPage page = pages.get(id);
        return page instanceof BlogPost ? (BlogPost) page : null;
    }

    public BlogPost getBlogPost(String spaceKey, String title, Calendar day) {
        for (BlogPost post : blogPosts(spaceKey)) {
            if (Objects.equals(post.getTitle(), title) && (day == null || sameDay(post.getCreationDate(), day))) {
                return post;
            }
        }
        return null;
    }

    /**
     * The currentOnly flag is ignored in this stub, which keeps one object per post; in
     * Confluence, passing false also returns historical versions.
     */
    public List<BlogPost> getBlogPosts(Space space, boolean currentOnly) {
        return blogPosts(space.getKey());
    }

    public List<Page> getDescendants(Page page) {
        List<Page> result = new ArrayList<>();
        for (Page child : page.getChildren()) {
            result.add(child);
            result.addAll(getDescendants(child));
        }
        return result;
    }

    /** Saves new content (assigns an id) or records the current state of stored content as its version. */
    public synchronized void saveContentEntity(ContentEntityObject content, DefaultSaveContext saveContext) {
        // Unlike Confluence, this stub publishes no create or update event for the save, whatever
        // the save context asks.
        AbstractPage page = (AbstractPage) content;
        Date now = new Date();
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (page.getId() == 0 || !pages.containsKey(page.getId())) {
            if (page.getId() == 0) {
                page.setId(ids.incrementAndGet());
            }
            if (page.getCreationDate() == null) {
                page.setCreationDate(now);
            }
            pages.put(page.getId(), page);
            if (page instanceof Page) {
                Page parent = ((Page) page).getParent();
                if (parent != null) {
                    parent.addChild((Page) page);
                }
            }
        }
        if (saveContext == null || saveContext.isUpdateLastModifier() || page.getLastModificationDate() == null) {
            page.setLastModificationDate(now);
        }
        List<VersionHistorySummary> summaries = history.computeIfAbsent(page.getId(), id -> new ArrayList<>());
        summaries.removeIf(summary -> summary.getVersion() == page.getVersion());
        summaries.add(new VersionHistorySummary(page.getVersion(), user == null ? Collections.emptyList() : Collections.singletonList(user)));
    }

    /** Applies the change and saves it as the next version. */
    public synchronized <T extends ContentEntityObject> void saveNewVersion(T current, Consumer<T> modification) {
        // This stub keeps no copy of the earlier state as a historical version; Confluence saves
        // one before applying the change.
        modification.accept(current);
        current.setVersion(current.getVersion() + 1);
        saveContentEntity(current, new DefaultSaveContext(false, true, false));
    }

    public List<VersionHistorySummary> getVersionHistorySummaries(ContentEntityObject content) {
        List<VersionHistorySummary> summaries = new ArrayList<>(history.getOrDefault(content.getId(), new ArrayList<>()));
        summaries.sort((a, b) -> b.getVersion() - a.getVersion());
        return summaries;
    }

    public synchronized void trashPage(AbstractPage page) {
        // The page is dropped from the store outright, so later lookups by id give null, and a
        // remove event is published; Confluence instead keeps the page in the space trash and
        // publishes a trash event.
        pages.remove(page.getId());
        if (page instanceof Page && ((Page) page).getParent() != null) {
            ((Page) page).getParent().getChildren().remove(page);
        }
        if (page instanceof Page) {
            eventPublisher.publish(new PageRemoveEvent(this, (Page) page));
        }
    }

    public synchronized void renamePage(AbstractPage page, String newTitle) {
        page.setTitle(newTitle);
        page.setLastModificationDate(new Date());
    }

    public synchronized void movePageAsChild(Page page, Page newParent) {
        if (page.getParent() != null) {
            page.getParent().getChildren().remove(page);
        }
        newParent.addChild(page);
        // Only the moved page gets the new parent's space; its descendants keep their old space,
        // unlike Confluence, which moves the whole subtree.
        page.setSpace(newParent.getSpace());
    }

    /**
     * The body is empty, so no ancestor data is updated here, unlike Confluence, which refreshes
     * the stored ancestor lists of the page.
     */
    public void updatePageInAncestorCollections(Page page, Page parent) {
    }

    /** Copies the page and its descendants under the new parent (titles via the conflict resolver, body via the transformer). */
    public synchronized void deepCopyPage(PageCopyOptions options, Page source, Page destinationParent) {
        copyTree(options, source, destinationParent);
    }

    private void copyTree(PageCopyOptions options, Page source, Page parent) {
        Page copy = new Page();
        copy.setSpace(parent.getSpace());
        copy.setTitle(freeTitle(options.getNameConflictResolver(), parent.getSpaceKey(), source.getTitle()));
        copy.setParentPage(parent);
        copy.setBodyAsString(options.getPageContentTransformer() == null ? source.getBodyAsString()
                : options.getPageContentTransformer().transform(source.getBodyAsString(), source, copy));
        if (options.isCopyLabel()) {
            source.getLabels().forEach(copy::addLabel);
        }
        if (options.isCopyPermission()) {
            copy.setPermissions(com.atlassian.confluence.security.ContentPermission.VIEW_PERMISSION, source.getPermissions(com.atlassian.confluence.security.ContentPermission.VIEW_PERMISSION));
            copy.setPermissions(com.atlassian.confluence.security.ContentPermission.EDIT_PERMISSION, source.getPermissions(com.atlassian.confluence.security.ContentPermission.EDIT_PERMISSION));
        }
        saveContentEntity(copy, new DefaultSaveContext(true, true, true));
        if (options.isCopyAttachment()) {
            for (Attachment attachment : attachmentManager.getLatestVersionsOfAttachments(source)) {
                Attachment attachmentCopy = new Attachment();
                attachmentCopy.setFileName(attachment.getFileName());
                attachmentCopy.setMediaType(attachment.getMediaType());
                attachmentCopy.setFileSize(attachment.getFileSize());
                attachmentCopy.setComments(attachment.getComments());
                attachmentCopy.setContainer(copy);
                attachmentManager.saveAttachment(attachmentCopy, null, attachmentManager.getAttachmentData(attachment));
            }
        }
        for (Page child : new ArrayList<>(source.getChildren())) {
            copyTree(options, child, copy);
        }
    }

    private String freeTitle(PageNameConflictResolver resolver, String spaceKey, String title) {
        if (getPage(spaceKey, title) == null) {
            return title;
        }
        if (resolver != null && resolver.couldProvideNewName()) {
            for (int i = 1; i <= resolver.getMaxRetryNumber(); i++) {
                String candidate = resolver.resolveConflict(i, title);
                if (getPage(spaceKey, candidate) == null) {
                    return candidate;
                }
            }
        }
        throw new IllegalStateException("A page with this title already exists: " + title);
    }

    private List<BlogPost> blogPosts(String spaceKey) {
        List<BlogPost> result = new ArrayList<>();
        for (AbstractPage page : pages.values()) {
            if (page instanceof BlogPost && Objects.equals(page.getSpaceKey(), spaceKey)) {
                result.add((BlogPost) page);
            }
        }
        return result;
    }

    private static boolean sameDay(Date date, Calendar day) {
        if (date == null) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) == day.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }
}
