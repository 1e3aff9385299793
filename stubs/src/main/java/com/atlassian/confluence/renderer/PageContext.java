// Stand-in for the Confluence host API: render context of a content entity (params, output type, base URL).
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.renderer.RenderContext;
import java.util.HashMap;
import java.util.Map;

public class PageContext extends RenderContext {
    private final ContentEntityObject entity;
    private final Map<Object, Object> params = new HashMap<>();
    private String outputType = "display";
    private String outputDeviceType = "desktop";
    private String baseUrl;
    private String attachmentsPath;

    public PageContext(ContentEntityObject entity) {
        this.entity = entity;
        if (entity != null) {
            attachmentsPath = "/download/attachments/" + entity.getId();
        }
    }

    public ContentEntityObject getEntity() {
        return entity;
    }

    public void addParam(Object key, Object value) {
        params.put(key, value);
    }

    public Object getParam(Object key) {
        return params.get(key);
    }

    public Map<Object, Object> getParams() {
        return params;
    }

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    public String getOutputDeviceType() {
        return outputDeviceType;
    }

    public void setOutputDeviceType(String outputDeviceType) {
        this.outputDeviceType = outputDeviceType;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getAttachmentsPath() {
        return attachmentsPath;
    }

    public void setAttachmentsPath(String attachmentsPath) {
        this.attachmentsPath = attachmentsPath;
    }
}
