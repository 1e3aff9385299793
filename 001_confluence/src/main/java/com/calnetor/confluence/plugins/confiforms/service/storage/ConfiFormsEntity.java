/*
 * Active Objects entity mapping one stored form entry per row, keyed by page content id, form name
 * and entry id, with the entry payload, creation and modification times, author and a deleted
 * flag; @Preload makes all these columns load eagerly.
 */
package com.calnetor.confluence.plugins.confiforms.service.storage;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * The composite indexes cover lookups by page and form, then narrowed by entry id, then by the
 * deleted flag.
 */
@Indexes({
        @Index(name = "pageAndForm", methodNames = {"getContentId", "getFormName"}),
        @Index(name = "pageAndFormAndEntryId", methodNames = {"getContentId", "getFormName", "getEntryId"}),
        @Index(name = "onlyNotDeleted", methodNames = {"getContentId", "getFormName", "getEntryId", "isDeleted"})
})
@Preload
@Table(value = "ConfiFormsEntity")
public interface ConfiFormsEntity extends Entity {

    @Indexed
    long getContentId();
    void setContentId(long contentId);

    @Indexed
    String getFormName();
    void setFormName(String formName);

    @Indexed
    String getEntryId();
    void setEntryId(String id);

    String getEntryValue();

    // The length annotation sits on the setter, making the entry value column unbounded text.
    @StringLength(StringLength.UNLIMITED)
    void setEntryValue(String entryValue);

    @Indexed
    long getCreated();
    void setCreated(long date);

    boolean isDeleted();
    void setDeleted(boolean deleted);

    long getLastModified();
    void setLastModified(long date);

    String getCreatedBy();
    void setCreatedBy(String createdBy);

}
