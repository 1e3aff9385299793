// Stand-in for the Confluence host API: conversion context over a page context and a property map.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import java.util.HashMap;
import java.util.Map;

public class DefaultConversionContext implements ConversionContext {
    private final PageContext pageContext;
    private final Map<String, Object> properties = new HashMap<>();

    public DefaultConversionContext(RenderContext renderContext) {
        pageContext = renderContext instanceof PageContext ? (PageContext) renderContext : new PageContext(null);
    }

    public DefaultConversionContext(RenderContext renderContext, String outputType) {
        this(renderContext);
        pageContext.setOutputType(outputType);
    }

    public PageContext getPageContext() {
        return pageContext;
    }

    public ContentEntityObject getEntity() {
        return pageContext.getEntity();
    }

    public String getSpaceKey() {
        ContentEntityObject entity = getEntity();
        return entity instanceof SpaceContentEntityObject ? ((SpaceContentEntityObject) entity).getSpaceKey() : null;
    }

    public String getOutputType() {
        return pageContext.getOutputType();
    }

    public String getOutputDeviceType() {
        return pageContext.getOutputDeviceType();
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public String getPropertyAsString(String name) {
        Object value = properties.get(name);
        return value == null ? null : value.toString();
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public void removeProperty(String name) {
        properties.remove(name);
    }
}
