// Stand-in for the Confluence host API: the context a storage-format conversion or macro runs in.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

public interface ConversionContext {
    PageContext getPageContext();
    ContentEntityObject getEntity();
    String getSpaceKey();
    String getOutputType();
    String getOutputDeviceType();
    Object getProperty(String name);
    String getPropertyAsString(String name);
    void setProperty(String name, Object value);
    void removeProperty(String name);
}
