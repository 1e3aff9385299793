// Stand-in for the Confluence host API: content that writes itself to a Writer.
package com.atlassian.confluence.content.render.xhtml;

import java.io.IOException;
import java.io.Writer;

@FunctionalInterface
public interface Streamable {
    void writeTo(Writer writer) throws IOException;
}
