/*
 * Renders form entries through the list view's filtering and entry pipeline, but with a plain-text
 * body and its own plain template. renderMacroTemplate adds view flags and an optional wrapping
 * HTML tag to the shared Velocity context, then renders the plain template. For each entry,
 * renderEntry can first evaluate the body as a Velocity template against that entry's field
 * values. It then passes the body, evaluated or not, to the parent's renderEntry with a trailing
 * false argument.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Renders specific forms from Confiform Form Entries, using same filtering and markup rules as list view, but using single or multiple plain text value
 * for each entry
 */
public class ConfiFormPlainViewMacro extends ConfiFormListViewMacro {

    public static final String MACRO_NAME = "confiform-plain";

    /**
     * The path is built from the package name with dots turned into slashes, giving a
     * classpath-relative location under "com/calnetor/confluence/plugins/confiforms/templates/".
     */
    public static final String TEMPLATE_NAME = ConfiFormPlainViewMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/confiform-view-plain.vm";

    @Override
    protected Streamable renderMacroTemplate(ConversionContext conversionContext, Map<String, Object> context, Map<String, String> macroParams) {
        // Filter support is on when the macro parameter asks for it, or whenever the parent
        // reports a visible pager.
        context.put("enableFilterSupport", Boolean.parseBoolean(macroParams.get("enableFilterSupport")) || isVisiblePager(context));
        context.put("viewType", "plain");

        String renderAs = macroParams.get("renderAs");
        String tag = "";
        // A blank "renderAs", or "default" in any letter case, leaves "tagHtml" and
        // "closingTagHtml" unset, so the template gets no wrapper.
        if (StringUtils.isNotBlank(renderAs) && !"default".equalsIgnoreCase(renderAs)) {
            tag = GeneralUtils.escapeXml(renderAs.toLowerCase());
            // Only a letter followed by letters or digits is accepted. For example, "DIV" becomes
            // "<div>" and "</div>", while "h1 x" fails the match and no wrapper is set. A tag of
            // exactly "table" also gets class "aui".
            if (tag.matches("[a-z][a-z0-9]*")) {
                context.put("tagHtml", "<" + tag + ("table".equals(tag) ? " class=\"aui\"" : "") + ">");
                context.put("closingTagHtml", "</" + tag + ">");
            }
        }

        return PerformanceTrackingVelocityRenderer.renderTemplate(TEMPLATE_NAME, context, Boolean.parseBoolean(macroParams.get("debugMode")));
    }

    @Override
    protected String renderEntry(UserServiceContext userServiceContext, Map<String, String> params, String body, ConversionContext conversionContext,
            Map<String, Object> context, ConfiFormsPage confiFormsPage, String formName, boolean hasAdminRights, String hash, String bodyHash,
            Boolean readonlyAfterRegistration, List<RegEntryDef> fieldDefs, RegEntry entry, String sourceType) throws Exception {
        
        // Each entry is rendered with the conversion context that createCleanContext returns, not
        // the caller's own.
        conversionContext = createCleanContext(conversionContext);

        boolean evaluateAsVelocity = Boolean.parseBoolean(params.get("evaluate"));
        if (evaluateAsVelocity) {

            // If the administrator has turned Velocity support off, evaluation fails with an
            // exception instead of falling back to the raw body.
            if (!confiFormsSettingsManager.isVelocitySupportEnabled())
                throw new IllegalArgumentException("Velocity templates support is disabled in your Confluence instance by the administrator");

            // The context map is reused across entries. This step clears the field values and then
            // loads this entry's values, so the body is evaluated against the current entry.
            StorageManager.clearContext(context, fieldDefs);
            context.putAll(StorageManager.initializeContext(userServiceContext, confiFormsPage.getOriginalCEO(), 
                    AuthenticatedUserThreadLocal.get(), fieldDefs, entry));

            try {
                // If evaluation fails, the body becomes an escaped error message, plus the cause's
                // message when there is one, and the entry still renders.
                body = PerformanceTrackingVelocityRenderer.getRenderedContent(body, context);
            } catch (Exception e) {
                ConfiLogger.log("Could not process this PlainView as a Velocity template", e);
                body = "Could not process this PlainView as a Velocity template: "
                        + GeneralUtils.xssSafe(e.getMessage() + (e.getCause() != null ? " " + e.getCause().getMessage() : ""));
            }
        }

        return super.renderEntry(userServiceContext, params, body, conversionContext, context, confiFormsPage, formName, hasAdminRights, hash,
                bodyHash, readonlyAfterRegistration, fieldDefs, entry, sourceType, false);
    }

    @Override
    public BodyType getBodyType() {
        // The body is plain text, and with "evaluate" set it is used as a Velocity template.
        return BodyType.PLAIN_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    @Override
    protected String getMacroName() {
        return MACRO_NAME;
    }
}
