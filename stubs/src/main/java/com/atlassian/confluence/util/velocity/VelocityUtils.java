// Stand-in for the Confluence host API: renders Velocity templates (Apache Velocity 1.7) from the class path.
package com.atlassian.confluence.util.velocity;

import com.atlassian.confluence.util.GeneralUtil;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

public class VelocityUtils {
    private static VelocityEngine engine;

    // Templates are looked up through the context class loader first (the plug-in's while it runs).
    private static synchronized VelocityEngine engine() {
        if (engine == null) {
            Properties p = new Properties();
            p.setProperty("resource.loader", "class");
            p.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
            p.setProperty("class.resource.loader.cache", "true");
            p.setProperty("input.encoding", "UTF-8");
            p.setProperty("output.encoding", "UTF-8");
            // No velocimacro library and no user directives are set up, so Confluence's own
            // template directives such as #requireResource do not run here, whereas Confluence's
            // engine registers them.
            p.setProperty("velocimacro.library", "");
            p.setProperty("runtime.log.logsystem.class", NullLogChute.class.getName());
            VelocityEngine e = new VelocityEngine(p);
            e.init();
            engine = e;
        }
        return engine;
    }

    // The caller's map is the context; host defaults sit behind it.
    @SuppressWarnings("unchecked")
    private static VelocityContext context(Map<?, ?> context) {
        VelocityContext defaults = new VelocityContext();
        defaults.put("generalUtil", new GeneralUtil());
        return new VelocityContext((Map<String, Object>) context, defaults);
    }

    public static void writeRenderedTemplate(Writer writer, String templateName, Map<?, ?> context) {
        String name = templateName.startsWith("/") ? templateName.substring(1) : templateName;
        engine().mergeTemplate(name, "UTF-8", context(context), writer);
    }

    public static void writeRenderedContent(Writer writer, CharSequence templateContent, Map<?, ?> context) {
        engine().evaluate(context(context), writer, "content", templateContent.toString());
    }

    public static String getRenderedContent(CharSequence templateContent, Map<?, ?> context) {
        StringWriter writer = new StringWriter();
        writeRenderedContent(writer, templateContent, context);
        return writer.toString();
    }
}
