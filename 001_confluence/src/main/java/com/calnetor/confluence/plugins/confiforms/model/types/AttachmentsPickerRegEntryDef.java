/*
 * Defines a form field that lets a user pick attachments from a page. getAttachments gathers
 * candidates from a configured page or blog post, or else from the page hosting the form. It
 * checks VIEW permission, drops deleted and old versions, applies an optional id allow-list and
 * caches the result per field name. The edit view renders these as a multi-select of attachment
 * ids. Read-only and export views turn stored ids back into display titles. setSourcePage must run
 * after the form page is known, since "@parent" and "@self" resolve through it.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.service.db.cache.CachedEntry;
import com.calnetor.confluence.plugins.confiforms.service.db.cache.ConfiLocalCache;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils2.PropertyUtils;
import org.apache.commons.lang.StringUtils;

public class AttachmentsPickerRegEntryDef extends FileRegEntryDef implements Select2BasedDef {
    /**
     * Limit enforced while walking child pages; exceeding it aborts loading with an
     * IllegalArgumentException.
     */
    public static final int MAX_ATTACHMENTS = 1000;
    /**
     * Page or blog post to read attachments from; when null, the form's own page is used.
     */
    private Long pageId = null;
    private boolean includeAttachmentsFromChildrenPages = false;
    private boolean includeAllVersions = false;
    private boolean useFiltered = false;

    private final Set<String> showOnly = new HashSet<String>();

    /**
     * Images are shown as links by default for this field type.
     */
    public AttachmentsPickerRegEntryDef(String name, String title, String description, String placeholder,
                                 boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
        setShowImagesAsLinks(true);
    }

    void setIncludeAttachmentsFromChildrenPages(boolean includeAttachmentsFromChildrenPages) {
        this.includeAttachmentsFromChildrenPages = includeAttachmentsFromChildrenPages;
    }

    public boolean isFile() {
        return true;
    }

    @Override
    public boolean isAutoField() {
        return false;
    }

    public String getType() {
        return "attachment";
    }

    @Override
    protected String asHtml(String value) {
        MultiValueRow[] vals = MultiValueHolder.fromStorage(value, false);
        return "<select " + getCssAsStyle(css) + " type=\"select\" class=\"select large-field cf_select cf_select2 chk_group " + getCSSClasses(css) + "\" name=\""+ name +"\" id=\"i_" + name + "\" multiple>" + getOptions(vals) + "</select>";
    }

    /**
     * Stored ids are first resolved to attachment metadata, so the preview shows titles and
     * version data rather than raw ids.
     */
    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        MultiValueRow[] vals = MultiValueHolder.fromStorage(value, false);
        return processItemsForPreview(prepareAsAttachmentMetadata(vals), css, false, false, withDescriptionAsTooltip);
    }

    /**
     * For each stored row whose value equals an attachment id, the value becomes the attachment's
     * display title and the id, content type and version are kept as attributes. Deleted
     * attachments, and rows whose lookup throws, are removed. Rows matching no attachment pass
     * through unchanged.
     */
    private MultiValueRow[] prepareAsAttachmentMetadata(MultiValueRow[] values) {
        if (values == null || values.length == 0) {
            return new MultiValueRow[0];
        }
        List<Attachment> attachments = getAttachments(true);
        List<MultiValueRow> elements = new ArrayList<MultiValueRow>(Arrays.asList(values));
        Iterator<MultiValueRow> iterator = elements.iterator();
        while (iterator.hasNext()) {
            MultiValueRow v = iterator.next();
            String attachmentId = v.getValue();
            for (Attachment attachment : attachments) {
                if (attachment != null && String.valueOf(attachment.getId()).equals(attachmentId)) {
                    try {
                        if (isDeleted(attachment)) {
                            iterator.remove();
                            continue;
                        }
                        v.setAttributeValue("id", String.valueOf(attachment.getId()));
                        v.setAttributeValue("contentType", attachment.getContentType());
                        v.setAttributeValue("version", String.valueOf(attachment.getVersion()));
                        v.setValue(attachment.getDisplayTitle());
                    } catch (Throwable e) {
                        iterator.remove();
                        continue;
                    }
                }
            }
        }
        return elements.toArray(new MultiValueRow[elements.size()]);
    }

    /**
     * Read by bean reflection, because the attachment may not expose a "deleted" property; a
     * missing property or any failure counts as not deleted.
     */
    private boolean isDeleted(Attachment attachment) {
        try {
            return PropertyUtils.isReadable(attachment, "deleted") &&
                    Boolean.parseBoolean( PropertyUtils.getProperty(attachment, "deleted").toString() );
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * A cached list for this field name is copied before filtering, so callers never alter the
     * cached list through the returned one. On a miss, an explicit page id is tried first, as a
     * page with VIEW permission and its viewable descendants. If loading throws, the id is retried
     * as a blog post, except when the attachment limit was exceeded. Without a page id, the form
     * page's content is used, and its children only when includeAttachmentsFromChildrenPages is
     * set. Results are stored via throughCache.
     */
    public List<Attachment> getAttachments(boolean sort) {
        List<Attachment> attachments = new ArrayList<Attachment>();

        Map<String, CachedEntry> cache = ConfiLocalCache.getCache();
        CachedEntry cached = cache.get("attachments_by_" + name);
        if (cached != null) {
            Object cachedObj = cached.get();
            if (cachedObj instanceof List) {
                attachments.addAll((List)cachedObj);
            }
            applyFilter(attachments);
            return attachments;
        }

        if (confiFormsPage == null && pageId == null) {
            return throughCache(attachments);
        }

        if (pageId != null) {
            try {
                AbstractPage page = userServiceContext.getPageManager().getAbstractPage(pageId);
                if (page != null && userServiceContext.getStorageManager().getPermissionManager().hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
                    attachments.addAll(filterOnlyCurrentOtAllAttachments(page.getAttachments()));
                    addAttachmentsFromChildren(attachments, page);
                    if (sort) {
                        sortAttachments(attachments);
                    }
                }
                applyFilter(attachments);
                return throughCache(attachments);
            } catch (Exception e) {
                // The limit error is rethrown instead of falling back to the blog-post lookup.
                if (e instanceof IllegalArgumentException && attachments.size() > MAX_ATTACHMENTS) {
                    throw (IllegalArgumentException) e;
                }
                try {
                    BlogPost blogPost = userServiceContext.getPageManager().getBlogPost(pageId);
                    attachments.addAll(blogPost == null ? Collections.emptyList() : filterOnlyCurrentOtAllAttachments(blogPost.getAttachments()));
                    applyFilter(attachments);
                    return throughCache(attachments);
                } catch (Exception ee) {
                    // nothing
                }
            }
        }

        if (confiFormsPage != null && confiFormsPage.getOriginalCEO() != null) {
            if (userServiceContext.getStorageManager().getPermissionManager().hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, confiFormsPage.getOriginalCEO())) {
                attachments.addAll(filterOnlyCurrentOtAllAttachments(confiFormsPage.getOriginalCEO().getAttachments()));
                if (includeAttachmentsFromChildrenPages) {
                    addAttachmentsFromChildren(attachments, confiFormsPage.getOriginalCEO());
                }
                if (sort) {
                    sortAttachments(attachments);
                }
            }
            applyFilter(attachments);
            return throughCache(attachments);
        }
        return throughCache(attachments);
    }

    /**
     * Stores the same list it returns under "attachments_by_" + name, with a lifetime value of 60
     * * 1000 = 60000.
     */
    private List<Attachment> throughCache(List<Attachment> attachments) {
        if (attachments != null) {
            Map<String, CachedEntry> cache = ConfiLocalCache.getCache();
            cache.put("attachments_by_" + name, CachedEntry.create(attachments, 60 * 1000));
        }
        return attachments;
    }

    /**
     * With filtering on, only attachments whose id is in showOnly survive; an empty showOnly
     * removes all of them.
     */
    private void applyFilter(List<Attachment> attachments) {
        if (useFiltered) {
            attachments.removeIf(a -> !showOnly.contains(String.valueOf(a.getId())));
        }
    }

    private void sortAttachments(List<Attachment> attachments) {
        attachments.sort((o1, o2) -> o1.getTitle().compareToIgnoreCase(o2.getTitle()));
    }

    /**
     * Depth-first over viewable child pages only. The limit is checked after each page's
     * attachments are added, so 1001 collected attachments throw even if no more pages remain.
     */
    private void addAttachmentsFromChildren(List<Attachment> attachments, ContentEntityObject page) {
        if (page instanceof Page) {
            List<Page> children = ((Page) page).getChildren();
            for (Page p : children) {
                if (userServiceContext.getStorageManager().getPermissionManager().hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, p)) {
                    attachments.addAll(filterOnlyCurrentOtAllAttachments(p.getAttachments()));
                    if (attachments.size() > MAX_ATTACHMENTS) {
                        throw new IllegalArgumentException("Attachments picker cannot load more than " + MAX_ATTACHMENTS + " attachments. " +
                                "Please re-design your form");
                    }
                    addAttachmentsFromChildren(attachments, p);
                }
            }
        }
    }

    /**
     * Resolves the source as a page, then as a blog post if that lookup throws. It falls back to
     * the form page's own content when no page id is set or nothing is found.
     */
    protected PageAndVersion getPageAndVersion() {
        if (pageId != null) {
            try {
                AbstractPage page = userServiceContext.getPageManager().getAbstractPage(pageId);
                if (page != null) {
                    return PageAndVersion.create(page.getId(), page.getVersion());
                }
            } catch (Exception e) {
                try {
                    BlogPost blogPost = userServiceContext.getPageManager().getBlogPost(pageId);
                    if (blogPost != null) {
                        return PageAndVersion.create(blogPost.getId(), blogPost.getVersion());
                    }
                } catch (Exception ee) {
                    // nothing
                }
            }
        }
        return PageAndVersion.create(confiFormsPage.getOriginalCEO().getId(), confiFormsPage.getOriginalCEO().getVersion());
    }

    /**
     * Stored ids are mapped to display titles and joined with the configured separator, or a space
     * when that is blank. For example, ids resolving to a.pdf and b.png with no separator give
     * "a.pdf b.png". Ids that resolve to no attachment are skipped. If parsing fails, the original
     * value is returned; a later failure returns the titles joined so far.
     */
    public String getValueForExport(String value) {
        try {
            Map<String, String> mv = MultiValueHolder.multiValueToMap(value, "label", false);
            value = ""; {
                if (!mv.isEmpty()) {
                    List<Attachment> attachments = getAttachments(false);
                    for (Map.Entry<String, String> entry : mv.entrySet()) {
                        String attachmentName = getAttachmentNameById(entry.getValue(), attachments);
                        if (StringUtils.isNotBlank(attachmentName)) {
                            value += (value.length() == 0 ? "" : StringUtils.isBlank(separator) ? " " : separator) + attachmentName;
                        }
                    }
                }
            }
            return value;
        } catch (Exception _ignore) {
            return value;
        }
    }

    /**
     * A non-numeric id or no match yields null, which the caller skips.
     */
    private String getAttachmentNameById(String attachmentId, List<Attachment> attachments) {
        try {
            if (attachmentId != null) {
                for (Attachment attachment : attachments) {
                    if (attachment != null && attachment.getId() == Long.parseLong(attachmentId)) {
                        return attachment.getDisplayTitle();
                    }
                }
            }
        } catch (Exception _ignore) {
            // ignore
        }
        return null;
    }

    /**
     * Keeps non-null, non-deleted attachments, and only latest versions unless includeAllVersions
     * is set.
     */
    private List<Attachment> filterOnlyCurrentOtAllAttachments(List<Attachment> attachments) {
        List<Attachment> filteredAttachments = new ArrayList<Attachment>();
        for (Attachment attachment : attachments) {
            if (attachment != null && !isDeleted(attachment) && (includeAllVersions || attachment.isLatestVersion())) {
                filteredAttachments.add(attachment);
            }
        }
        return filteredAttachments;
    }

    /**
     * Starts with an empty option so the select can be cleared; each following option carries the
     * attachment id as its value and is preselected when valueSet finds that id.
     */
    public String getOptions(MultiValueRow[] vals) {
        List<Attachment> attachments = getAttachments(true);

        StringBuilder sb = new StringBuilder();
        sb.append("<option ").append(" value=\"\">").append("</option>");
        for (Attachment attachment : attachments) {
            sb.append("<option ").append(valueSet(String.valueOf(attachment.getId()), vals) ? " selected=\"selected\" " : "")
               .append(" value=\"").append(attachment.getId()).append("\">")
               .append(getAttachmentLabel(attachment))
               .append("</option>");
        }
        return sb.toString();
    }

    /**
     * Matches either the row value or its "id" attribute, because rows already passed through
     * prepareAsAttachmentMetadata hold the title as value and the id as an attribute.
     */
    private boolean valueSet(String key, MultiValueRow[] vals) {
        if (vals == null || key == null) {
            return false;
        }
        for (MultiValueRow valueRow : vals) {
            if (key.equals(valueRow.getValue()) || key.equals(valueRow.attributeValue("id"))) {
                return true;
            }
        }
        return false;
    }

    void setSourcePage(String pageId) {
        if ("@parent".equals(pageId)) {
            if (confiFormsPage != null) {
                this.pageId = confiFormsPage.getParentPageId();
            }
        } else if ("@self".equals(pageId) || StringUtils.isBlank(pageId)) {
            if (confiFormsPage != null) {
                this.pageId = confiFormsPage.getStoragePageId();
            }
        } else {
            try {
                this.pageId = Long.valueOf(pageId);
            } catch (Exception e) {
                // nothing
            }
        }
    }

    /**
     * The label at the given position is passed to loadAttachment with 0L; a bad index or any
     * failure gives null.
     */
    @Override
    public Attachment getAttachment(MultiValueHolder multiValueHolder, int index) {
        try {
            return loadAttachment(new ArrayList(multiValueHolder.getLabels()).get( index ).toString(), 0L);
        } catch (Exception ignore) {
            return null;
        }
    }

    void setIncludeAllVersions(boolean includeAllVersions) {
        this.includeAllVersions = includeAllVersions;
    }

    /**
     * Builds title, version suffix when all versions are listed, and comment, each XML-escaped,
     * for example "spec.pdf (v.3) - draft".
     */
    public String getAttachmentLabel(Attachment attachment) {
        return GeneralUtils.escapeXml(attachment.getDisplayTitle()) +
                (includeAllVersions ? " (v." + attachment.getVersion() +")" : "" ) +
                (StringUtils.isNotBlank(attachment.getComment()) ? (" - " + GeneralUtils.escapeXml(attachment.getComment())) : "");
    }

    /**
     * Turns on the allow-list filter, using the ids of the given entries as attachment ids. A null
     * or empty list therefore hides every attachment.
     */
    public void setUseFiltered(List<RegEntry> entries) {
        this.useFiltered = true;
        if (entries != null) {
            for (RegEntry entry : entries) {
                showOnly.add(entry.getId());
            }
        }
    }

    /**
     * Blank values are always legal. Under strict validation, a value must be a key of
     * getValues(); otherwise any value passes.
     */
    @Override
    public boolean isLegalValue(String value) {
        if (StringUtils.isBlank(value)) {
            return true;
        }
        if (isStrictValidation()) {
            return getValues().containsKey(value);
        }
        return true;
    }

}
