// Stand-in for the Confluence host API: renders the plug-in's Velocity templates to a Writer (the host's Velocity engine).
package com.atlassian.templaterenderer;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class TemplateRenderer {
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        VelocityUtils.writeRenderedTemplate(writer, templateName, context);
        writer.flush();
    }
}
