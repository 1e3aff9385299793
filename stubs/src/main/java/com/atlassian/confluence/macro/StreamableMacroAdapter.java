// Stand-in for the Confluence host API: runs a streamable macro and returns its output as a String.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

public final class StreamableMacroAdapter {
    private StreamableMacroAdapter() {
    }

    public static String executeFromStream(StreamableMacro macro, Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        StringWriter writer = new StringWriter();
        try {
            macro.executeToStream(parameters, Streamables.from(body), context).writeTo(writer);
        } catch (IOException e) {
            throw new MacroExecutionException(e);
        }
        return writer.toString();
    }
}
