/*
 * List-view variant that renders entries through a plain template. renderEntry swaps in a clean
 * conversion context built by the parent and forwards to the parent's overload with an extra
 * filter-support flag. renderMacroTemplate works out that flag for the whole view and puts the
 * view type and an optional wrapper tag into the Velocity context. It then renders the plain
 * template. The macro takes a rich-text body and produces block output.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ConfiFormCleanViewMacro extends ConfiFormListViewMacro {

    public static final String MACRO_NAME = "confiform-cleanview";

    public static final String TEMPLATE_NAME = ConfiFormCleanViewMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/confiform-view-plain.vm";

    @Override
    protected String renderEntry(
            UserServiceContext userServiceContext,
            Map<String, String> params,
            String body,
            ConversionContext conversionContext,
            Map<String, Object> context,
            ConfiFormsPage confiFormsPage,
            String formName,
            boolean admin, String hash,
            String bodyHash,
            Boolean readonlyAfterRegistration,
            List<RegEntryDef> fieldDefs,
            RegEntry entry,
            String sourceType) throws Exception {

        // Each entry is rendered against a fresh context derived from the caller's, created by the
        // parent's createCleanContext.
        DefaultConversionContext cleanContext = createCleanContext(conversionContext);

        // The trailing flag is true when the enableFilterSupport parameter is true, or when the
        // context holds a hasEditControlsWithInlineEdit value whose string form parses as true; a
        // missing value counts as false.
        return super.renderEntry(userServiceContext,
                params,
                body,
                cleanContext,
                context,
                confiFormsPage,
                formName,
                admin,
                hash,
                bodyHash,
                readonlyAfterRegistration,
                fieldDefs,
                entry,
                sourceType,
                Boolean.parseBoolean(params.get("enableFilterSupport"))
                        || Boolean.parseBoolean(context.get("hasEditControlsWithInlineEdit") == null ? "false" : context.get("hasEditControlsWithInlineEdit").toString()));
    }

    @Override
    protected Streamable renderMacroTemplate(ConversionContext conversionContext, Map<String, Object> context, Map<String, String> macroParams) throws MacroExecutionException {
        // Starts from the same two sources as renderEntry; parseBoolean ignores case and gives
        // false for null or any other text, so only 'true' in some case enables it here.
        boolean enableFilterSupport = (Boolean.parseBoolean(macroParams.get("enableFilterSupport"))
                || Boolean.parseBoolean(context.get("hasEditControlsWithInlineEdit") == null ? "false" : context.get("hasEditControlsWithInlineEdit").toString()));
        // A visible pager, and failing that action buttons, also switch filter support on; each
        // check runs only while the flag is still false.
        if (!enableFilterSupport) {
            enableFilterSupport = isVisiblePager(context);
        }
        if (!enableFilterSupport) {
            enableFilterSupport = hasActionButtons(context);
        }

        context.put("viewType", getSourceType());
        context.put("enableFilterSupport", enableFilterSupport);
        String renderAs = macroParams.get("renderAs");

        String tag = "";
        // After trimming, renderAs must start with a letter and hold only letters, digits and
        // hyphens; e.g. ' Section-1 ' yields <section-1> and </section-1>, while blank, 'default'
        // or '1div' leave tag and closingTag unset.
        if (StringUtils.isNotBlank(renderAs) && !"default".equalsIgnoreCase(renderAs) && renderAs.trim().matches("[a-zA-Z][a-zA-Z0-9-]*")) {
            // Only a plain tag name is used; it is lowercased and XML-escaped before being wrapped in angle brackets as raw markup.
            tag = GeneralUtils.escapeXml(renderAs.trim().toLowerCase());
            context.put("tag", "<" + tag + ">");
            context.put("closingTag", "</" + tag + ">");
        }
        // debugMode is passed as the debug-rendering flag; an absent parameter means false.
        return PerformanceTrackingVelocityRenderer.renderTemplate(TEMPLATE_NAME, context, Boolean.parseBoolean(macroParams.get("debugMode")));
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }

    @Override
    protected String getSourceType() {
        return "clean";
    }

    @Override
    protected String getMacroName() {
        return MACRO_NAME;
    }
}
