// Stand-in for the Confluence host API: a storage-format macro the host renders.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import java.util.Map;

public interface Macro {
    String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException;

    BodyType getBodyType();

    OutputType getOutputType();

    enum BodyType {
        NONE, PLAIN_TEXT, RICH_TEXT
    }

    enum OutputType {
        BLOCK, INLINE
    }
}
