/*
 * Active Objects entity in table CF_M_STATE holding one record per page and form name with its
 * creation time; the composite index supports lookups by that pair.
 */
package com.calnetor.confluence.plugins.confiforms.service.storage;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.Table;

/**
 * keeps migration states
 */
@Indexes({@Index(name = "pageAndForm", methodNames = {"getContentId", "getFormName"})})
@Preload
@Table(value = "CF_M_STATE")
public interface ConfiFormsMigrationState extends Entity {

    @Indexed
    long getContentId();
    void setContentId(long contentId);

    @Indexed
    String getFormName();
    void setFormName(String formName);

    long getCreated();
    void setCreated(long date);


}
