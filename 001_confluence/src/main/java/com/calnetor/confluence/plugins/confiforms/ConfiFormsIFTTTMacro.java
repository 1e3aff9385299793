/*
 * Builds a helper for IFTTT rules. In preview output it maps each confiform macro's formName on
 * the current page to the system field definitions plus that form's own fields, and puts the map
 * into the context with a placeholder. For the two JIRA actions, renderJiraHelperUI also chooses
 * which linked Jira service the helper should offer. Outside preview, the template is rendered
 * with only the default context.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Helper macro for IFTTT rules
 */
public class ConfiFormsIFTTTMacro extends AbstractConfiFormMacro {

    public static final String MACRO_NAME = "confiform-ifttt";

    static final String TEMPLATE_NAME_IFTTT = ConfiFormsIFTTTMacro.class.getPackage().getName().replaceAll("\\.", "/")
            + "/templates/ifttt-helper.vm";

    @Override
    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {

        Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();

        // A LinkedHashMap keeps the page order of the forms. A formName that appears again
        // replaces the earlier entry.
        Map<String, List<RegEntryDef>> fieldsAvailable = new LinkedHashMap<>();

        UserServiceContext userServiceContext = createUserServiceContext(conversionContext.getEntity());

        try {
            // With no page entity the body searched is empty, so no forms are collected.
            List<MacroDefinition> macroDefs = MacroUtils.findMacroDefinitions(
                    "confiform",
                    conversionContext.getEntity() == null ? "" : conversionContext.getEntity().getBodyAsString(),
                    xhtmlUtils,
                    conversionContext,
                    userServiceContext.getUserMacroLibraryMacros(), 
                    userServiceContext
                    );
            for (MacroDefinition definition : macroDefs) {
                String formName = MacroUtils.getParameter(definition, "formName");
                List<RegEntryDef> regEntryDefs = new ArrayList<>();
                // For each form, the system field definitions come first, then the fields found in
                // that confiform macro's body.
                regEntryDefs.addAll(MacroUtils.getSystemRegEntryDefs(userServiceContext));
                regEntryDefs.addAll(MacroUtils.findFieldDefs(conversionContext, definition.getBodyText(), userServiceContext, true));

                fieldsAvailable.put(formName, regEntryDefs);
            }
        } catch (XhtmlException e) {
        }

        // Preview mode is true only when the page context's output type is exactly "preview".
        boolean previewMode = "preview".equals(conversionContext.getPageContext().getOutputType());

        if (previewMode) {
            context.put("fieldsAvailable", fieldsAvailable);
            context.put("placeHolderHtml", MacroUtils.createPlaceholder(MACRO_NAME, params));
            
            renderJiraHelperUI(params, context);
        }

        return PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_NAME_IFTTT, context);
    }

    private void renderJiraHelperUI(Map<String, String> params, Map<String, Object> context) {
        String action = params.get("action");
        // Only these two exact action strings turn on the Jira helper.
        if ("Create JIRA Issue".equals(action) || "Update JIRA Issue".equals(action)) {

            String jiraServiceToUse = params.get("extras");
            // When "extras" is blank, the name of the first linked Jira application is used. The
            // loop stops after that one.
            if (StringUtils.isBlank(jiraServiceToUse)) {
                for (ApplicationLink link : jiraConnectionManager.lookupJiraAppLinks()) {
                    jiraServiceToUse = link.getName();
                    break;
                }
            }
            
            // If there is neither an "extras" value nor an application link, "jiraService" is
            // never set.
            if (StringUtils.isNotBlank(jiraServiceToUse)) {
                context.put("jiraService", true);
                context.put("jiraServiceToUse", jiraServiceToUse);
            }
        }
    }

    @Override
    public BodyType getBodyType() {
        // The body is rich text, and any other macros inside it render as usual.
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

}
