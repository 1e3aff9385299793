// Stand-in for the Confluence host API: editor-to-storage conversion (storage passes through unchanged).
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

public class FormatConverter {
    public String convertToStorageFormat(String editorFormat, PageContext pageContext) {
        return editorFormat;
    }
}
