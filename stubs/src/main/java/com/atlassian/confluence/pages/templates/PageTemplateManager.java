// Stand-in for the Confluence host API: in-memory page templates per space and global; fills template variables.
package com.atlassian.confluence.pages.templates;

import com.atlassian.confluence.pages.templates.variables.StringVariable;
import com.atlassian.confluence.spaces.Space;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang.StringUtils;

public class PageTemplateManager {
    private static final Pattern VARIABLE = Pattern.compile("<at:var\\s+at:name=\"([^\"]*)\"[^>]*?(/>|>\\s*</at:var>)");
    private final List<PageTemplate> templates = new CopyOnWriteArrayList<>();

    public void savePageTemplate(PageTemplate template) {
        templates.add(template);
    }

    public List<PageTemplate> getPageTemplates(Space space) {
        List<PageTemplate> result = new ArrayList<>();
        for (PageTemplate template : templates) {
            if (template.getSpace() != null && Objects.equals(template.getSpace().getKey(), space.getKey())) {
                result.add(template);
            }
        }
        return result;
    }

    public List<PageTemplate> getGlobalPageTemplates() {
        List<PageTemplate> result = new ArrayList<>();
        for (PageTemplate template : templates) {
            if (template.getSpace() == null) {
                result.add(template);
            }
        }
        return result;
    }

    /** Replaces each at:var element with the escaped value of the variable of that name. */
    public String insertVariables(PageTemplate template, List<?> variables) {
        Matcher matcher = VARIABLE.matcher(template.getContent());
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String value = matcher.group();
            for (Object variable : variables) {
                if (((StringVariable) variable).getName().equals(matcher.group(1))) {
                    value = StringUtils.defaultString(((StringVariable) variable).getValue()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                    break;
                }
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
