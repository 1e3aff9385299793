// Stand-in for the Confluence host API: the body of a macro in storage format.
package com.atlassian.confluence.content.render.xhtml.definition;

import com.atlassian.confluence.content.render.xhtml.Streamable;

public interface MacroBody {
    String getBodyText();

    Streamable getBodyStream();
}
