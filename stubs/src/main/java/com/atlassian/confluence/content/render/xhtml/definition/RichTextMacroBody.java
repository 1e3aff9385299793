// Stand-in for the Confluence host API: a rich-text macro body held as storage format.
package com.atlassian.confluence.content.render.xhtml.definition;

import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;

public class RichTextMacroBody implements MacroBody {
    private final Streamable storage;

    private RichTextMacroBody(Streamable storage) {
        this.storage = storage;
    }

    public static MacroBody withStorage(Streamable storage) {
        return new RichTextMacroBody(storage);
    }

    public String getBodyText() {
        return Streamables.writeToString(storage);
    }

    public Streamable getBodyStream() {
        return storage;
    }
}
