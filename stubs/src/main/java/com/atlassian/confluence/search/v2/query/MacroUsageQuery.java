// Stand-in for the Confluence host API: matches content whose body uses a macro of the given name.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.search.v2.SearchQuery;
import java.util.regex.Pattern;

public class MacroUsageQuery implements SearchQuery {
    private final String macroName;
    private final Pattern pattern;

    public MacroUsageQuery(String macroName) {
        this.macroName = macroName;
        this.pattern = Pattern.compile("<ac:structured-macro\\b[^>]*\\sac:name=\"" + Pattern.quote(macroName) + "\"");
    }

    public boolean matches(AbstractPage page) {
        return pattern.matcher(page.getBodyAsString()).find();
    }

    @Override
    public String toString() {
        return "macroName:" + macroName;
    }
}
