// Stand-in for the Confluence host API: a text query over content fields ("field:value" terms joined by AND).
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.spring.container.ContainerManager;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang.StringUtils;

public class MultiTextFieldQuery implements SearchQuery {
    private static final Pattern MACRO_NAME = Pattern.compile("<ac:structured-macro\\b[^>]*\\sac:name=\"([^\"]*)\"");
    private final String query;
    private final String[] fields;

    public MultiTextFieldQuery(String query, String[] fields) {
        this.query = query;
        this.fields = fields;
    }

    /**
     * Terms are matched here as lowercase substrings of the field text, or as whole words for
     * macro fields, rather than through Confluence's search index and its query parsing.
     */
    public boolean matches(AbstractPage page) {
        for (String term : StringUtils.splitByWholeSeparator(StringUtils.defaultString(query), " AND ")) {
            String field = term.contains(":") ? StringUtils.substringBefore(term, ":").trim() : null;
            String value = StringUtils.strip(field == null ? term.trim() : StringUtils.substringAfter(term, ":").trim(), "\"*").toLowerCase();
            boolean found = false;
            for (String name : field != null && Arrays.asList(fields).contains(field) ? new String[] {field} : fields) {
                String text = fieldValue(page, name).toLowerCase();
                found |= name.startsWith("macro") ? (" " + text + " ").contains(" " + value + " ") : text.contains(value);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static String fieldValue(AbstractPage page, String field) {
        switch (field) {
            case "title":
                return StringUtils.defaultString(page.getTitle());
            case "spacekey":
            case "space.key":
                return StringUtils.defaultString(page.getSpaceKey());
            case "type":
                return page.getType();
            case "id":
                return page.getIdAsString();
            case "macroName":
            case "macro":
                StringBuilder names = new StringBuilder();
                for (Matcher matcher = MACRO_NAME.matcher(page.getBodyAsString()); matcher.find(); ) {
                    names.append(matcher.group(1)).append(' ');
                }
                return names.toString();
            case "label":
            case "labelText":
                StringBuilder labels = new StringBuilder();
                for (Label label : page.getLabels()) {
                    labels.append(label.getName()).append(' ');
                }
                return labels.toString();
            case "text":
            case "content":
            case "contentBody":
                return page.getBodyAsStringWithoutMarkup() + " " + ContainerManager.getContext().getBean(ConfluenceIndexer.class).getExtractedText(page.getId());
            default:
                return "";
        }
    }

    @Override
    public String toString() {
        return query;
    }
}
