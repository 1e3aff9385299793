// Stand-in for the Confluence host API: a macro that renders to a Streamable.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import java.util.Map;

public interface StreamableMacro extends Macro {
    Streamable executeToStream(Map<String, String> parameters, Streamable body, ConversionContext context) throws MacroExecutionException;
}
