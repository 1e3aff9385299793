/*
 * Renders one ConfiForms form placed on a page through a Velocity template. executeToStream fills
 * a single context map step by step. It checks space restrictions and the form name, then finds
 * this form's body among the page's confiform macros. From that body it reads the field
 * definitions and IFTTT rules, rejects rules whose action an administrator disabled, and renders
 * the first matching registration-button macro. Validation failures become MacroExecutionException
 * and are shown as an error view through renderError. The finally block logs the elapsed time on
 * every path.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.StreamableMacro;
import com.atlassian.confluence.macro.StreamableMacroAdapter;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.Option;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Confiform macro renders the field definitions and IFTTT definitions into the correct form.
 */
public class ConfiFormMacro extends AbstractConfiFormMacro implements StreamableMacro
{
    /**
     * Built from the package name with dots turned into slashes, giving
     * "com/calnetor/confluence/plugins/confiforms/templates/confiform.vm", a classpath-style
     * template path.
     */
    static final String TEMPLATE_NAME_REGFORM = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/confiform.vm";
    /**
     * Macro name searched for in the page body, both to find this form's definition and to check
     * that its form name occurs only once.
     */
    public final static String MACRO_NAME = "confiform";

    /**
     * Delegates to executeToStream through the Confluence adapter, which turns the returned stream
     * into a string, so both entry points share one rendering path.
     */
    @Override
    @RequiresFormat(Format.Storage)
    public String execute(final Map<String, String> parameters, final String body, final ConversionContext conversionContext) throws MacroExecutionException
    {
        return StreamableMacroAdapter.executeFromStream(this, parameters, body, conversionContext);
    }

    @RequiresFormat(Format.Storage)
    public Streamable executeToStream(Map<String, String> params, Streamable macroBody, ConversionContext conversionContext) throws MacroExecutionException
    {
        // The start time is used for the final log line and is also passed to the template as
        // _renderingStart.
        long started = System.currentTimeMillis();
        ConfiLogger.log("Started processing confiform" + (ConfiLogger.isTraceEnabled() ? " " + ConfiLogger.logContextDetails(conversionContext) : ""));
        GeneralUtils.verifyVersion();
        try
        {
            final Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
            context.put("_renderingStart", started);
            context.put("renderModeWithScripts", GeneralUtils.shouldRenderScripts(conversionContext));
            
            // A restricted space gets only the restricted notice, and the finally block still logs
            // the timing.
            if (confiFormsSettingsManager.isRestrictedFor(conversionContext.getSpaceKey()))
            {
                return PerformanceTrackingVelocityRenderer.renderTemplate(TEMPLATE_RESTRICTED_CONF, context);
            }
            // Preview is detected from the page context output type, and only in preview are field
            // rules and IFTTT rules handed to the template.
            boolean previewMode = "preview".equals(conversionContext.getPageContext().getOutputType());
            context.put("previewMode", previewMode);

            // No default is applied, so a missing or blank name reaches the check below unchanged;
            // null and names containing spaces fail isAlphanumeric there.
            String formName = getParam(params, "formName", false);

            ConfiFormsPage confiFormsPage = getConfiFormsPage(params, conversionContext);
            UserServiceContext userServiceContext = createUserServiceContext(confiFormsPage);
            try
            {
                // Admin rights are computed before the name is validated, and hideAdminUI can
                // later force the admin flag back to false.
                boolean isAdmin = isAdmin(confiFormsPage, formName, userServiceContext);
                context.put("admin", isAdmin);
                if (!StringUtils.isAlphanumeric(formName))
                {
                    throw new MacroExecutionException("ConfiForms Form name must be unique within the page and should be alphanumeric (preferably no accents and only Latin letters (and may have numbers))");
                }
                context.put("registrationFormName", formName);
                context.put("formNameHash", MacroUtils.hash(formName));

                Boolean uniqueByUser = Boolean.parseBoolean(params.get("uniqueByUser"));
                // A missing or non-numeric maxCapacity yields 0 from getMaxCapacity, so only an
                // explicit negative value such as "-5" is rejected below.
                Integer capacity = getMaxCapacity(params);
                context.put("actionPageId", getActionPageId(conversionContext));
                context.put("uniqueByUser", uniqueByUser);
                if (capacity<0)
                {
                    throw new MacroExecutionException("ConfiForms Form max capacity parameter should be larger than zero to be applied");
                }
                context.put("showOnlyOwnRecords", Boolean.parseBoolean(params.get("showOnlyOwnRecords")));
                context.put("showMigrationAssistant", confiFormsSettingsManager.isMigrationAssistantEnabled());
                
                Boolean readonlyAfterRegistration = Boolean.parseBoolean(params.get("readonlyAfterRegistration"));
                context.put("readonlyAfterRegistration", readonlyAfterRegistration);
                context.put("readonlyAfterRegistrationMessage", params.get("readonlyAfterRegistrationMessage"));

                // Any failure in this block is rewrapped with a "Rendering ... has failed" prefix
                // and ends in the error view. This includes the duplicate-name check and a
                // disabled IFTTT action thrown as IllegalArgumentException.
                try
                {
                    Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
                    final List<MacroDefinition> definitions = MacroUtils.findMacroDefinitions(MACRO_NAME, confiFormsPage.getBody(), xhtmlUtils, conversionContext, userMacroLibraryMacros, new String[] { "confiform-ifttt" }, userServiceContext);
                    
                    // Two confiform macros with the same formName on one page would make the form
                    // body ambiguous, so a count above one is an error.
                    if (MacroUtils.countConfiFormMacros(definitions, formName) > 1)
                    {
                        throw new MacroExecutionException("ConfiForms Form name '" + GeneralUtils.xssSafe(formName) + "' is not unique within a page: " + confiFormsPage.getDetails());
                    }

                    // Field definitions and IFTTT rules are both read from this form's body only,
                    // not from the whole page.
                    final String formBody = MacroUtils.getRegFormBody(definitions, formName);
                    final List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formBody, userServiceContext);
                    MacroUtils.validateFormDefs(fieldDefs, confiFormsSettingsManager.isStrictFormValidationEnforced());
                    context.put("fieldDefs", fieldDefs);
                    
                    final List<IFTTTRule> ifttTs = MacroUtils.findIFTTTs(conversionContext, formBody, xhtmlUtils, userMacroLibraryMacros, userServiceContext);
                    if (previewMode)
                    {
                        context.put("rules", MacroUtils.findFieldRules(conversionContext, formBody, xhtmlUtils, false, fieldDefs, true, userMacroLibraryMacros, userServiceContext));
                        context.put("ifttts", ifttTs);
                    }
                    for (IFTTTRule rule : ifttTs)
                    {
                        List<Option> disabledIFTTTRules = confiFormsSettingsManager.getDisabledIFTTTRules();
                        for (Option option : disabledIFTTTRules)
                        {
                            if (option.getKey().equals(rule.getAction()))
                            {
                                throw new IllegalArgumentException("The form has an IFTTT action ["+rule.getAction()+"] which has been disabled by your Confluence administrator and cannot be used");
                            }
                        }
                    }
                    context.put("confiFormsMessageScope", BaseAction.createScope(formName, ""));
                    
                    final List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform-entry-register", formBody, xhtmlUtils, conversionContext, userMacroLibraryMacros, new String[] { "confiform-ifttt" }, userServiceContext);
                  
                    if (!macroDefinitions.isEmpty())
                    {
                        boolean registerMacroRendered = false;
                        for (MacroDefinition macroDefinition : macroDefinitions)
                        {
                            // Only the first register macro whose formName is blank or equal to
                            // this form is rendered; later matches and macros naming other forms
                            // are skipped.
                            if ( (!registerMacroRendered) && ( StringUtils.isBlank( MacroUtils.getParameter(macroDefinition, "formName") ) || formName.equals( MacroUtils.getParameter(macroDefinition, "formName") ) ) )
                            {
                                PageContext pageContext = conversionContext.getPageContext();
                                // The form name is put on the page context before the conversion
                                // below, so anything reading it during that conversion sees this
                                // form.
                                pageContext.addParam("formName", formName);
                                MacroDefinition regcontrol = macroDefinition;
                                context.put("registrationButtonHtml", MacroUtils.convertStorageToView(xhtmlUtils, MacroUtils.toMacroXhtml(regcontrol, xhtmlUtils, conversionContext), conversionContext));
                                regcontrol.getParameters().put("formName", formName);
                                registerMacroRendered = true;
                            }
                        }
                    }
                    // True whenever any register macro exists in the body, even if none matched
                    // this form and no button HTML was stored.
                    context.put("regControlDefined", !macroDefinitions.isEmpty());
                    context.put("username", AuthenticatedUserThreadLocal.getUsername());
                    context.put("storagePageId", confiFormsPage.getOriginalCEO().getId());
                    context.put("superUser", isSuperUser());
                    context.put("spaceAdmin", isSpaceAdmin(confiFormsPage, formName, userServiceContext));
                    
                    // hideAdminUI resets only the admin flag; superUser and spaceAdmin keep the
                    // values stored above.
                    if(Boolean.parseBoolean(params.get("hideAdminUI")))
                    {
                        context.put("admin", false);
                    }
                }
                catch (Exception e)
                {
                    throw new MacroExecutionException("Rendering of ConfiForms Form contents has failed: " + e.getMessage(), e);
                }
            }
            catch (MacroExecutionException e)
            {
                return renderError(context, e, userServiceContext);
            }
            // The evaluation-license flag is set only on the success path; the error view is
            // rendered without it.
            context.put("freeEvaluationLicense", isEvaluationLicense());
            return PerformanceTrackingVelocityRenderer.renderTemplate(TEMPLATE_NAME_REGFORM, context);
        }
        finally
        {
            ConfiLogger.log("ConfiForms Form rendered in " + (System.currentTimeMillis() - started) + " ms " + ConfiLogger.logContextDetails(conversionContext));
        }
    }

    /**
     * Integer.valueOf throws NumberFormatException for null as well as for text such as "ten", so
     * both cases give 0.
     */
    protected Integer getMaxCapacity(Map<String, String> params)
    {
        try
        {
            return Integer.valueOf(params.get("maxCapacity"));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * When useDefault is true, a null or whitespace-only value is replaced by the localized text
     * under the prefix plus the parameter name, e.g.
     * "com.calnetor.confluence.plugins.confiforms.default.formName". Otherwise the original null
     * or blank value is returned as is.
     */
    protected String getParam(Map params, String parameterName, boolean useDefault)
    {
        String parameterValue = (String) params.get(parameterName);
        return (parameterValue == null || parameterValue.trim().length() == 0) ? (useDefault ? BaseAction.getTextStatic("com.calnetor.confluence.plugins.confiforms.default." + parameterName) : parameterValue) : parameterValue;
    }

    /**
     * Convenience overload that always applies the localized default.
     */
    protected String getParam(Map params, String parameterName)
    {
        return getParam(params, parameterName, true);
    }

    @Override
    public Macro.BodyType getBodyType()
    {
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType()
    {
        return Macro.OutputType.BLOCK;
    }
}
