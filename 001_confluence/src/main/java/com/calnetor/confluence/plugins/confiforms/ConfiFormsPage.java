/*
 * Bundles the content entity that holds a form's storage with the body text read from it, the
 * entity being rendered, and an optional form name. The factories read the body from the storage
 * entity, using an empty string when the entity is null. Most accessors tolerate a null storage
 * entity by returning a fallback: a new Page, a null id, an empty title, or "unknown".
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;

import org.apache.commons.lang.StringUtils;

public class ConfiFormsPage{
    private final String body;
    private final ContentEntityObject originalCEO;
    private final ContentEntityObject currentEntityObject;
    private String formName;

    /**
     * Leaves the form name null, so hasFormNameDefined is false until setFormName is called.
     */
    public ConfiFormsPage(ContentEntityObject contentEntityObject, String body, ContentEntityObject currentEntityObject){
        this(contentEntityObject, body, currentEntityObject, null);
    }

    public ConfiFormsPage(ContentEntityObject contentEntityObject, String body, ContentEntityObject currentEntityObject, String formName){
        super();
        this.body = body;
        this.originalCEO = contentEntityObject;
        this.currentEntityObject = currentEntityObject;
        this.formName = formName;
    }

    /**
     * A null pageContext produces a page with no entity and an empty body.
     */
    public static ConfiFormsPage create(PageContext pageContext, String formName){
        return pageContext != null ? create(pageContext.getEntity(), formName) : create((ContentEntityObject)null, formName);
    }

    public ContentEntityObject getCurrentEntityObject(){
        return currentEntityObject;
    }

    public void setFormName(String formName){
        this.formName = formName;
    }

    public String getBody(){
        return body;
    }

    public ContentEntityObject getOriginalCEO(){
        // When no entity is stored, a new unsaved Page is built on each call. Callers never get
        // null here, but nothing they set on it is kept.
        return originalCEO == null ? new Page() : originalCEO;
    }

    /**
     * Uses the storage entity. getPageId uses the current entity instead, and the two can differ
     * when the three-argument create is used.
     */
    public Long getStoragePageId(){
        return originalCEO == null ? null : originalCEO.getId();
    }

    public String getFormName(){
        return formName;
    }

    public boolean hasFormNameDefined(){
        // Blank names count as undefined, so both "" and "  " give false.
        return StringUtils.isNotBlank(formName);
    }

    public String getConfiFormsPageTitle(){
        return originalCEO != null ? originalCEO.getDisplayTitle() : "";
    }

    @Override
    public String toString(){
        return "ConfiFormsPage{" + "body='" + body + '\'' + ", originalCEO=" + originalCEO + ", formName=" + formName + '}';
    }

    public String getDetails(){
        return "page id = " + (originalCEO == null ? "unknown" : originalCEO.getId());
    }

    public static ConfiFormsPage create(ContentEntityObject contentObject, ContentEntityObject currentEntityObject, String formName){
        return new ConfiFormsPage(contentObject, contentObject == null ? "" : contentObject.getBodyAsString(), currentEntityObject, formName);
    }

    public static ConfiFormsPage create(ContentEntityObject contentObject, String formName){
        // Uses the same entity as both the storage entity and the current entity.
        return new ConfiFormsPage(contentObject, contentObject == null ? "" : contentObject.getBodyAsString(), contentObject, formName);
    }

    public Space getSpace(){
        // Only AbstractPage subclasses carry a space; any other entity, or none at all, gives
        // null.
        return originalCEO instanceof AbstractPage ? ((AbstractPage)originalCEO).getSpace() : null;
    }

    public Long getPageId(){
        return currentEntityObject == null ? null : currentEntityObject.getId();
    }

    public Long getParentPageId(){
        // Only a Page has a parent here; any other entity type gives null, as does a top-level
        // page.
        if (originalCEO instanceof Page){
            Page parent = ((Page)originalCEO).getParent();
            return parent == null ? null : parent.getId();
        }
        return null;
    }
}
