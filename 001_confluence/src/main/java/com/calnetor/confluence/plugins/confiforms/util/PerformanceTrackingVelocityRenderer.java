/*
 * Renders Velocity templates through Confluence's VelocityUtils and logs how long they take.
 * renderTemplate normally returns a Streamable that renders only when written. In debug mode it
 * renders at once and appends an HTML footer built from timing objects placed in the context:
 * _renderingStart, loadTiming, filterTiming, sortTiming and renderTiming. getRenderedTemplate
 * renders a named template into a string, using a buffer sized by the template name.
 * getRenderedContent renders template text given inline. prepareVelocityTemplateBody strips
 * directives from template bodies and replaces bodies that contain certain reflective calls with a
 * fixed message.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.util.velocity.VelocityUtils;

import java.io.StringWriter;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.StopWatch;

public class PerformanceTrackingVelocityRenderer {

    /**
     * Context keys: FILTER_TIMING must hold a TimingResultHolder, and the other three must hold
     * StopWatch values. Anything else fails the casts below.
     */
    public static final String FILTER_TIMING = "filterTiming";
    public static final String SORT_TIMING = "sortTiming";
    public static final String LOAD_TIMING = "loadTiming";
    public static final String RENDER_TIMING = "renderTiming";

    public static Streamable renderTemplate(String templateName, Map<?, ?> context) {
        return renderTemplate(templateName, context, false);
    }

    public static Streamable renderTemplate(String templateName, Map<?, ?> context, boolean debugRendering) {
        long started = System.currentTimeMillis();

        long renderingTime;
        String result;

        try {
            if (!debugRendering)
                return writer -> VelocityUtils.writeRenderedTemplate(writer, templateName, context);
            result = getRenderedTemplate(templateName, context);
        } finally {
            renderingTime = System.currentTimeMillis() - started;
            ConfiLogger.log("Template " + templateName + " rendered in " + renderingTime + " ms.");
        }

        // The total time is measured from the start time stored under _renderingStart, not from
        // when this method was entered.
        long renderingStart = GeneralUtils.toNumber(context.get("_renderingStart"));
        long totalProcessingTime = System.currentTimeMillis() - renderingStart;

        String loadTiming = "";
        if (context.containsKey(LOAD_TIMING)) {
            StopWatch stopWatch = (StopWatch) context.get(LOAD_TIMING);
            if (stopWatch != null)
                loadTiming = "Data loaded in: <strong>" + stopWatch.getTotalTimeMillis() + "</strong> ms, ";
        }

        String filterTiming = "";
        if (context.containsKey(FILTER_TIMING)) {
            TimingResultHolder resultHolder = (TimingResultHolder) context.get(FILTER_TIMING);
            if (resultHolder != null)
                filterTiming = "filtered (" + (resultHolder.isParallelFiltering()?"parallel":"sequential") + ") in: <strong>" + resultHolder.getStopWatch().getTotalTimeMillis() + "</strong> ms, ";
        }

        String sortTiming = "";
        if (context.containsKey(SORT_TIMING)) {
            StopWatch stopWatch = (StopWatch) context.get(SORT_TIMING);
            if (stopWatch != null)
                sortTiming = "sorted in: <strong>" + stopWatch.getTotalTimeMillis() + "</strong> ms" +(context.containsKey(RENDER_TIMING)?", ":"");
        }

        String renderTiming = "";
        if (context.containsKey(RENDER_TIMING)) {
            StopWatch stopWatch = (StopWatch) context.get(RENDER_TIMING);
            if (stopWatch != null)
                renderTiming = "rendered in: <strong>" + stopWatch.getTotalTimeMillis() + "</strong> ms";
        }

        return Streamables.combine(
                Streamables.from(result),
                Streamables.from("<div class=\"cfRenderTime\" style=\"font-size: smaller; color:#c0c0c0;margin-top: 10px;\">"
                        + "Processed in <strong>" + totalProcessingTime
                        + "</strong> ms. (Template rendered in <strong>" + renderingTime
                        + "</strong> ms. " + loadTiming + filterTiming + sortTiming + renderTiming
                        + ") Output size = <strong>" + GeneralUtils.readableFileSize(result.length()) + "</strong></div>")
        );
    }

    public static String getRenderedTemplate(String templateName, Map<?, ?> context) {
        return getRenderedTemplate(templateName, context, false);
    }

    // Renders into a buffer sized by the expected output of the template
    public static String getRenderedTemplate(String templateName, Map<?, ?> context, boolean debugRendering) {
        String renderedTemplate = "";
        long started = System.currentTimeMillis();
        try {
            // The initial capacity only saves reallocations; output larger than the guess still
            // fits.
            StringWriter writer = new StringWriter(guessBufferSize(templateName));
            VelocityUtils.writeRenderedTemplate(writer, templateName, context);
            renderedTemplate = writer.toString().trim();
            ConfiLogger.log("Rendered '" + templateName + "' output size (in bytes) = " + renderedTemplate.length());
            // Output is trimmed before its length is logged. The length counts characters, and in
            // debug mode a small timing footer is appended.
            return renderedTemplate + (debugRendering ? "<div class=\"class\" style=\"font-size: smaller; color:#c0c0c0;margin-top: 10px;\">Template rendered in <strong> " + (System.currentTimeMillis() - started) + " ms. Output size = " + renderedTemplate.length() + " bytes </strong></div>" : "");
        } finally {
            ConfiLogger.log("Template " + templateName + " rendered in " +
                    (System.currentTimeMillis() - started) + " ms. Output size = " + renderedTemplate.length() + " bytes");
        }
    }

    /**
     * The name is matched by substring. Table, card and calendar views get 327680, list and plain
     * views 40960, register and filter entries 20480, and anything else 10240.
     */
    private static int guessBufferSize(String templateName) {
        // Default is 10Kb
        // View table should be the largest one of them all. Default x32, i.e. 320Kb

        if(templateName.contains("confiform-view-table.vm")
            || templateName.contains("confiform-view-card.vm")
            || templateName.contains("confiform-view-calendar.vm")) return 10*32*1024;

        if(templateName.contains("confiform-view-list.vm") || templateName.contains("confiform-view-plain.vm")) return 10*4*1024;

        if(templateName.contains("confiform-entry-register.vm") || templateName.contains("confiform-entry-filter.vm")) return 10*2*1024;

        return 10 * 1024;
    }

    public static String getRenderedContent(String templateContent, Map<?, ?> context) {
        long started = System.currentTimeMillis();

        // Protect "##" from being treated as a Velocity comment
        templateContent = StringUtils.replace(templateContent, "##", "_cfdoubledash_");

        String renderedContent = "";

        try {
            // The buffer starts at twice the template length. This only affects how memory is
            // allocated.
            StringWriter writer = new StringWriter(templateContent.length() * 2);
            VelocityUtils.writeRenderedContent(writer, templateContent, context);
            renderedContent = writer.toString().trim();
            renderedContent = StringUtils.replace(renderedContent, "_cfdoubledash_", "##");
            ConfiLogger.log("Rendered output size = " + renderedContent.length() + " from a template of size (in bytes) = " + templateContent.length());
            return renderedContent;
        } finally {
            ConfiLogger.log("Template " + templateContent + " rendered in " +
                    (System.currentTimeMillis() - started) + " ms. Output size = " + renderedContent.length() + " bytes");
        }
    }

    /**
     * Removing directives repeats until a pass changes nothing. Example: "#pa#parserse" becomes
     * "#parse" after the first pass and "" after the second.
     */
    public static String prepareVelocityTemplateBody(String velocityBody) {
        String previousBody;
        do {
            previousBody = velocityBody;
            velocityBody = StringUtils.replace(velocityBody, "#parse", "");
            velocityBody = StringUtils.replace(velocityBody, "#include", "");
            velocityBody = StringUtils.replace(velocityBody, "#evaluate", "");
        } while (!velocityBody.equals(previousBody));
        // Matches plain substrings. On any match, the whole body is replaced by a fixed message
        // instead of being returned.
        if(velocityBody.contains("getClass().forName(")
                || velocityBody.contains(".getRuntime()")
                || velocityBody.contains(".newInstance(")
                || velocityBody.contains(".getDeclaredConstructor(")
                || velocityBody.contains("getClass().forName(\"java.lang.Runtime\")")
        ) {
            return "Illegal instructions found in the template.";
        }
        return velocityBody;
    }

}
