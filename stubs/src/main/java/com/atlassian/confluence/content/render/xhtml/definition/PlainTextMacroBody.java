// Stand-in for the Confluence host API: a plain-text macro body.
package com.atlassian.confluence.content.render.xhtml.definition;

import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;

public class PlainTextMacroBody implements MacroBody {
    private final String text;

    public PlainTextMacroBody(String text) {
        this.text = text == null ? "" : text;
    }

    public String getBodyText() {
        return text;
    }

    public Streamable getBodyStream() {
        return Streamables.from(text);
    }
}
