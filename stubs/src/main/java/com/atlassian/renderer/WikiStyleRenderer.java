// Stand-in for the Confluence host API: the wiki-markup renderer; gives the text back escaped, one paragraph per blank-line block.
package com.atlassian.renderer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class WikiStyleRenderer {
    public String convertWikiToXHtml(RenderContext context, String wiki) {
        StringBuilder html = new StringBuilder();
        for (String block : StringUtils.defaultString(wiki).trim().split("\\r?\\n\\s*\\r?\\n")) {
            if (StringUtils.isNotBlank(block)) {
                html.append("<p>").append(StringEscapeUtils.escapeHtml(block.trim()).replaceAll("\\r?\\n", "<br/>")).append("</p>");
            }
        }
        return html.toString();
    }
}
