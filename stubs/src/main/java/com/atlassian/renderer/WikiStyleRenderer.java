// Stand-in for the Confluence host API: the wiki-markup renderer; gives the text back escaped, one paragraph per blank-line block, and runs the calls of registered wiki-markup macros.
package com.atlassian.renderer;

import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class WikiStyleRenderer {
    private static final Pattern CALL = Pattern.compile("\\{([\\w-]+)(?::([^}]*))?\\}");
    private final Map<String, BaseMacro> macros = new ConcurrentHashMap<>();

    /** The wiki-markup macros the host runs, by macro name (filled by the host from the plug-in descriptors). */
    public Map<String, BaseMacro> getMacros() {
        return macros;
    }

    public String convertWikiToXHtml(RenderContext context, String wiki) {
        StringBuilder html = new StringBuilder();
        for (String block : StringUtils.defaultString(wiki).trim().split("\\r?\\n\\s*\\r?\\n")) {
            if (StringUtils.isNotBlank(block)) {
                html.append("<p>").append(render(context, block.trim())).append("</p>");
            }
        }
        return html.toString();
    }

    /** The block's text escaped, each {name} or {name:key=value|key=value} call of a registered macro replaced by its HTML. */
    private String render(RenderContext context, String block) {
        StringBuilder html = new StringBuilder();
        int done = 0;
        for (Matcher call = CALL.matcher(block); call.find(); ) {
            BaseMacro macro = macros.get(call.group(1));
            if (macro != null) {
                Map<String, String> parameters = new HashMap<>();
                for (String pair : StringUtils.split(StringUtils.defaultString(call.group(2)), '|')) {
                    parameters.put(StringUtils.substringBefore(pair, "=").trim(), StringUtils.substringAfter(pair, "=").trim());
                }
                html.append(escape(block.substring(done, call.start())));
                try {
                    // Macros always get an empty body here; Confluence passes the text between a
                    // body macro's opening and closing tags.
                    html.append(macro.execute(parameters, "", context));
                } catch (MacroException e) {
                    html.append("<span class=\"error\">").append(StringEscapeUtils.escapeHtml(e.getMessage())).append("</span>");
                }
                done = call.end();
            }
        }
        return html.append(escape(block.substring(done))).toString();
    }

    private static String escape(String text) {
        return StringEscapeUtils.escapeHtml(text).replaceAll("\\r?\\n", "<br/>");
    }
}
