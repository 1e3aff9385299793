/*
 * Embeds the storage body of another ConfiForms page, resolved through getConfiFormsPage, into the
 * current page and renders it in the context of its source page. Page variables, request
 * parameters and preset values are substituted first. executeToStream checks several early exits
 * in order: license warning, asynchronous loader placeholder, cache hit, raw storage output and
 * hidden. Otherwise it performs a full render and may cache the result under a hash of parameters,
 * body, content id and request parameters. Before conversion, validateBody walks nested live views
 * depth-first and throws on a repeated view definition, which stops endless embedding.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.StreamableMacro;
import com.atlassian.confluence.macro.StreamableMacroAdapter;
import com.atlassian.confluence.pages.templates.variables.StringVariable;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.LicenseCheckResult;
import com.calnetor.confluence.plugins.confiforms.util.LicenseHelper;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.htmlparser.util.ParserException;

public class ConfiFormsLiveViewMacro extends AbstractConfiFormMacro implements StreamableMacro {
    public static final String MACRO_NAME = "confiforms-live-view";
    private static final String OUTPUT_RAW_STORAGE = "confiforms-raw-output";
    private static final String SKIP_VALIDATION = "skip-validation";
    /**
     * Classpath location of the loader template, derived from this package name with dots turned
     * into slashes.
     */
    public static final String ASYNC_LOADING_TEMPLATE = ConfiFormsLiveViewMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/async-loading.vm";

    /**
     * Injected through the setter and used only when the useCache parameter is true.
     */
    private ConfiFormsCacheManager confiFormsCacheManager;

    public static boolean isLiveViewMacro(String macroName) {
        return MACRO_NAME.equals(macroName);
    }

    public void setConfiFormsCacheManager(ConfiFormsCacheManager confiFormsCacheManager) {
        this.confiFormsCacheManager = confiFormsCacheManager;
    }

    @Override
    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // Delegates to executeToStream so the string and streaming entry points share one
        // implementation.
        return StreamableMacroAdapter.executeFromStream(this, parameters, body, conversionContext);
    }

    @RequiresFormat(Format.Storage)
    public Streamable executeToStream(Map<String, String> params, Streamable macroBody, ConversionContext conversionContext) throws MacroExecutionException {
        long started = System.currentTimeMillis();

        ConfiLogger.log("Started processing " + getMacroName() + (ConfiLogger.isTraceEnabled() ? (" " + ConfiLogger.logContextDetails(conversionContext)) : ""));
        try {
            GeneralUtils.verifyVersion();

            String body = Streamables.writeToString(macroBody);
            // Cache key and loader hash. Identical macro parameters and body on the same content
            // with the same request parameters give the same value, so a different query string
            // never reuses another request's cached output.
            String macroHash = MacroUtils.signature(params) + MacroUtils.signature(body) + (conversionContext.getEntity() == null ? "" : conversionContext.getEntity().getIdAsString()) + getRequestParametersSignature();

            try {
                ConfiFormsPage confiFormsPage = getConfiFormsPage(params, conversionContext);
                conversionContext = cloneConversionContext(conversionContext);

                UserServiceContext userServiceContext = createUserServiceContext(confiFormsPage);

                boolean previewMode = "preview".equals(conversionContext.getPageContext().getOutputType());
                // Export covers the HTML, PDF and Word output types; together with preview, these
                // disable async loading below.
                boolean exportMode = "html_export".equals(conversionContext.getPageContext().getOutputType()) || "pdf".equals(conversionContext.getPageContext().getOutputType()) || "word".equals(conversionContext.getPageContext().getOutputType());

                LicenseCheckResult result = LicenseHelper.verifyLicense(licenseManager, confiContentPropertyManager);
                // A license error blocks rendering with a warning macro. The exception is when the
                // only problem is expired maintenance or a version mismatch, which still renders
                // normally.
                if (result != null && result.hasLicenseError() && !result.isMaintenanceExpiredOrVersionMismatch()) {
                    String licenseError = "<ac:structured-macro ac:name=\"warning\" ac:schema-version=\"1\">" +
                                          "  <ac:rich-text-body>" +
                                          "    <p>" + result.getMessage() + "</p>" +
                                          "  </ac:rich-text-body>" +
                                          "</ac:structured-macro>";
                    return Streamables.from(MacroUtils.convertStorageToView(xhtmlUtils, licenseError, conversionContext));
                }

                boolean applyRequestParams = Boolean.parseBoolean(params.get("applyRequestParams"));
                boolean asyncLoading = Boolean.parseBoolean(params.get("asyncLoading")) ||
                                       /* macro parameter used to not to load in the page init and trigger loading only after user interaction */
                                       Boolean.parseBoolean(params.get("noLoadOnInit"));

                // Preview and export always take the full render path, so their output contains
                // the view itself rather than the loader placeholder.
                if (previewMode || exportMode) {
                    asyncLoading = false;
                }

                String presetValues = params.get("presetValues");

                if (asyncLoading) {
                    /* return immediately while doing loading asynchronously after the page will be completed so it can refer to macro's container */

                    // extract parameters
                    StringBuilder reqParams = new StringBuilder();
                    // Only the first value of each request parameter is forwarded, HTML-escaped
                    // and joined with &.
                    if (applyRequestParams) {
                        HttpServletRequest request = AppActionContext.getRequest();
                        if (request != null) {
                            Map parameterMap = request.getParameterMap();
                            for (Object o : parameterMap.keySet()) {
                                String paramName = (String) o;
                                String value = getParameter(paramName, parameterMap);
                                if (StringUtils.isNotBlank(value)) {
                                    if (reqParams.length() > 0) {
                                        reqParams.append("&");
                                    }
                                    reqParams.append(StringEscapeUtils.escapeHtml(paramName)).append("=").append(StringEscapeUtils.escapeHtml(value));
                                }
                            }
                        }
                    }

                    Map<String, Object> context = com.atlassian.confluence.renderer.radeox.macros.MacroUtils.defaultVelocityContext();
                    // Preset values are appended after the request params. With a=1&b=2 and
                    // presetValues c=3 this yields a=1&b=2&c=3; with no request params it yields
                    // just c=3.
                    context.put("reqParamsHtml", reqParams + (reqParams.length()==0 ? "" : "&") + GeneralUtils.unnullify(presetValues));
                    context.put("randomId", "i_cf_loader_" + GeneralUtils.generateRandom(20)); // it should start with a character
                    context.put("contentId", conversionContext.getEntity().getIdAsString());
                    // Tells the loader whether to start at once; noLoadOnInit both forces the
                    // async path and suppresses loading on init.
                    context.put("loadOnInit", !Boolean.parseBoolean(params.get("noLoadOnInit")));
                    context.put("hash", macroHash);
                    // The Base64 encoding matches the _presetValues request parameter, which is
                    // decoded further down when present.
                    context.put("presetValues", StringUtils.isBlank(presetValues) ? "" : GeneralUtils.encodeBase64String(presetValues));

                    context.put("viewName", GeneralUtils.xssSafe(StringUtils.isBlank(params.get("name")) ? "" : params.get("name")));

                    // The macro id is passed to the template only when the definition carries a
                    // non-blank one.
                    MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
                    Optional<MacroId> macroIdentifier = macroDefinition.getMacroIdentifier();
                    String macroId = macroIdentifier.isPresent() ? macroIdentifier.get().getId() : "";
                    if (StringUtils.isNotBlank(macroId)) {
                        context.put("macro-hash", macroId);
                    }

                    return Streamables.from(PerformanceTrackingVelocityRenderer.getRenderedTemplate(ASYNC_LOADING_TEMPLATE, context));
                }

                boolean useCache = Boolean.parseBoolean(params.get("useCache"));
                // Cache lifetime defaults to 20 when cacheTTL is missing or not a number, and is
                // handed to the cache manager as is.
                int ttl = NumberUtils.toInt(params.get("cacheTTL"), 20);

                if (useCache) {
                    String contents = confiFormsCacheManager.getContents(macroHash, ttl);
                    // A blank cached value counts as a miss and falls through to the normal
                    // render.
                    if (StringUtils.isNotBlank(contents)) {
                        return Streamables.from(contents + (Boolean.parseBoolean(params.get("debugMode")) ? getLoadedMark(started) : ""));
                    }
                }

                // raw storage output, optionally without the recursion check
                if (Boolean.parseBoolean(params.get(OUTPUT_RAW_STORAGE))) {
                    // With skip-validation the page body is returned untouched. Otherwise the
                    // recursion check runs first, but the result is still storage format, not
                    // converted view.
                    if (Boolean.parseBoolean(params.get(SKIP_VALIDATION))) {
                        return Streamables.from(confiFormsPage.getBody());
                    } else {
                        return Streamables.from(validateAndReturn(userServiceContext, xhtmlUtils, confiFormsPage.getBody(), conversionContext));
                    }
                }

                boolean hidden = Boolean.parseBoolean(params.get("hidden"));
                // Hidden yields an empty stream; it is tested only after the cache and raw-output
                // exits.
                if (hidden) {
                    return Streamables.empty();
                }

                HttpServletRequest request = AppActionContext.getRequest();
                if (request != null) {
                    // A Base64 _presetValues request parameter, decoded as UTF-8, replaces the
                    // macro's presetValues.
                    String givenPresetValues = request.getParameter("_presetValues");
                    if (StringUtils.isNotBlank(givenPresetValues)) {
                        presetValues = new String(GeneralUtils.decodeBase64String(givenPresetValues), StandardCharsets.UTF_8);
                    }
                }

                Set<StringVariable> variables = new LinkedHashSet<>(MacroUtils.asVariables(conversionContext, xhtmlUtils, userServiceContext));

                // Indexed by name, so among variables sharing a name the last one iterated wins.
                Map<String, StringVariable> variablesMap = new HashMap<>();
                for (StringVariable variable : variables) {
                    variablesMap.put(variable.getName(), variable);
                }

                // Request parameters override page variables of the same name, and their values
                // are HTML-escaped before substitution into storage markup.
                if (applyRequestParams && request != null) {
                    Map parameterMap = request.getParameterMap();
                    for (Object o : parameterMap.keySet()) {
                        String paramName = (String) o;
                        String value = getParameter(paramName, parameterMap);
                        if (StringUtils.isNotBlank(value)) {
                            variablesMap.put(paramName, new StringVariable(paramName, StringEscapeUtils.escapeHtml(value)));
                        }
                    }
                }

                // Substitution works on the source page body; the body read earlier from the macro
                // itself is discarded here.
                body = applyVariables(confiFormsPage.getBody(), variablesMap.values());

                if (StringUtils.isNotBlank(presetValues)) {
                    // Anonymous viewers get no user on the preset entry.
                    UserFromEntry currentUser = isAnonymousUser() ? null : storageManager.lookupUserByUserNameOrUserKey(AuthenticatedUserThreadLocal.getUsername(), false);

                    List<RegEntryDef> fieldDefs = new ArrayList<>();
                    // Only system and context definitions are loaded, and the preset entry is
                    // resolved against these alone.
                    ValueFinder.ensureSystemDefsAreLoaded(fieldDefs, userServiceContext);
                    ValueFinder.ensureContextDefsAreLoaded(fieldDefs, userServiceContext);

                    RegEntry entryFromPreset = ConfiFormEntryRegisterMacro.createFromPreset(null, presetValues, currentUser, fieldDefs, conversionContext, userServiceContext);
                    if (!variables.isEmpty()) {
                        for (StringVariable variable : variables) {
                            // Page variables become fields of the preset entry with a leading
                            // "req" stripped, so reqStatus is added as Status. Request-parameter
                            // overrides held only in variablesMap are not included.
                            entryFromPreset.addFieldValue(variable.getName().startsWith("req") ? variable.getName().substring(3) : variable.getName(), variable.getValue());
                        }
                    }
                    body = ValueFinder.applyContextDataVars(body, entryFromPreset, AuthenticatedUserThreadLocal.get(), fieldDefs, false, false, userServiceContext);
                }

                // render in the context of the page the view originally comes from
                ConversionContext clonedContext = cloneConversionContext(conversionContext, confiFormsPage.getOriginalCEO());
                // Keeps the id of the embedding page available in the cloned context, whose entity
                // is the view's original page.
                clonedContext.getPageContext().getParams().put("renderedFromContentId", conversionContext.getEntity().getIdAsString());

                // Runs the recursion check and the storage-to-view conversion. Only this converted
                // result is cached, under the hash computed before any substitution.
                String rendered = validateAndConvert(userServiceContext, xhtmlUtils, body, clonedContext);
                if (useCache) {
                    confiFormsCacheManager.addToCache(macroHash, rendered);
                }
                return Streamables.from(rendered + (Boolean.parseBoolean(params.get("debugMode")) ? getLoadedMark(started) : ""));
            } catch (Exception e) {
                // Any failure, including detected recursion, is logged and rethrown as a
                // MacroExecutionException; the outer finally logs elapsed time on every path.
                ConfiLogger.log("Could not render the contents... " + e.getMessage(), e);
                throw new MacroExecutionException("Could not render the contents... " + e.getMessage(), e);
            }
        } finally {
            ConfiLogger.log("ConfiForms " + "ConfiForms LiveView" + " rendered in " + (System.currentTimeMillis() - started) + " ms" + (ConfiLogger.isTraceEnabled() ? (" " + ConfiLogger.logContextDetails(conversionContext)) : ""));
        }
    }

    /**
     * Plain text replacement of four placeholder forms per variable: $name, [page_property.name],
     * $!{name} and ${name}. For a variable status with value open, "$status" and "${status}" both
     * become "open". Returns the body unchanged when there are no variables.
     */
    public static String applyVariables(String body, Collection<StringVariable> variables) {
        if (variables == null || variables.isEmpty()) {
            return body;
        }
        for (StringVariable variable : variables) {
            String value = variable.getValue();
            body = StringUtils.replace(body, "$" + variable.getName(), value);
            body = StringUtils.replace(body, "[page_property." + variable.getName() + "]", value);
            body = StringUtils.replace(body, "$!{" + variable.getName() + "}", value);
            body = StringUtils.replace(body, "${" + variable.getName() + "}", value);
        }
        return body;
    }

    /**
     * Concatenates every parameter name followed by all its values and hashes the result, so
     * repeated values and value order change the signature. Returns an empty string when there is
     * no current request.
     */
    private String getRequestParametersSignature() {
        HttpServletRequest request = AppActionContext.getRequest();
        if (request != null) {
            StringBuilder sb = new StringBuilder();
            Enumeration parameterNames = request.getParameterNames();
            while (parameterNames.hasMoreElements()) {
                String paramName = (String) parameterNames.nextElement();
                sb.append(paramName);

                String[] parameterValues = request.getParameterValues(paramName);
                if (parameterValues != null) {
                    for (String parameterValue : parameterValues) {
                        sb.append(parameterValue);
                    }
                }
            }
            return MacroUtils.signature(sb.toString());
        }

        return "";
    }

    private String getLoadedMark(long started) {
        // Debug footer showing milliseconds since the macro started, appended after cached or
        // freshly rendered content.
        return "<div class=\"cfRenderTime\" style=\"font-size: smaller; color:#c0c0c0;margin-top: 10px;\">Rendered in: <strong>" + (System.currentTimeMillis() - started) + "</strong> ms</div>";
    }

    /**
     * The servlet parameter map holds String arrays. Returns the first element, or null when the
     * name is absent or has no values.
     */
    private String getParameter(String paramName, Map parameters) {
        if (parameters.containsKey(paramName)) {
            String[] vals = (String[]) parameters.get(paramName);
            if (vals != null && vals.length > 0) {
                return vals[0];
            }
        }
        return null;
    }

    /**
     * Used in the start-of-processing log line.
     */
    protected String getMacroName() {
        return MACRO_NAME;
    }

    @Override
    public Macro.BodyType getBodyType() {
        // No body: content always comes from the referenced page.
        return Macro.BodyType.NONE;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }

    /**
     * Runs the recursion check and returns the body still in storage format.
     */
    public String validateAndReturn(UserServiceContext userServiceContext, XhtmlContent xhtmlContent, String body, ConversionContext conversionContext) throws Exception {
        return validateAndConvert(userServiceContext, xhtmlContent, body, conversionContext, false);
    }

    /**
     * Runs the recursion check and then converts storage to view format.
     */
    public String validateAndConvert(UserServiceContext userServiceContext, XhtmlContent xhtmlContent, String body, ConversionContext conversionContext) throws Exception {
        return validateAndConvert(userServiceContext, xhtmlContent, body, conversionContext, true);
    }

    private String validateAndConvert(UserServiceContext userServiceContext, XhtmlContent xhtmlContent, String body, ConversionContext conversionContext, boolean convert) throws Exception {
        // A new set for each top-level call, shared by every level of the recursive walk.
        Set<String> foundSources = new LinkedHashSet<>();

        long started = System.currentTimeMillis();
        try {
            // Timing is logged in finally, so it is recorded even when validation throws.
            validateBody(foundSources, userServiceContext, xhtmlContent, body, conversionContext);
        } finally {
            ConfiLogger.log("Validation for recursion took: " + (System.currentTimeMillis() - started) + " ms");
        }

        return convert ? MacroUtils.convertStorageToView(xhtmlContent, body, conversionContext) : body;
    }

    private void validateBody(Set<String> foundSources, UserServiceContext userServiceContext, XhtmlContent xhtmlContent, String body, ConversionContext conversionContext) throws XhtmlException, ParserException, MacroExecutionException {
        // Finds live-view macros in this body, including those supplied by the user macro library.
        List<MacroDefinition> liveViewMacros = MacroUtils.findMacroDefinitions(MACRO_NAME, body, xhtmlContent, conversionContext, userServiceContext.getUserMacroLibraryMacros(), userServiceContext);
        for (MacroDefinition macroDefinition : liveViewMacros) {
            // A view is identified by its printed parameters, and the set is never pruned, so any
            // second occurrence anywhere in the walk throws. For example, if A's body shows B and
            // B's body shows A, the walk reaches B's parameters a second time and raises
            // IllegalStateException.
            String foundSource = MacroUtils.printParameters(macroDefinition.getParameters());
            ConfiLogger.log("ConfiForms LiveView location: " + foundSource);
            if (foundSources.contains(foundSource)) {
                throw new IllegalStateException("Recursive configuration has been found. Please check.");
            }
            foundSources.add(foundSource);

            ConfiFormsPage confiFormsPage = getConfiFormsPage(macroDefinition.getParameters(), conversionContext);

            // Only definitions that resolve to a positive page id are followed, and a blank body
            // ends that branch.
            if (confiFormsPage.getPageId() > 0) { // ignore definitions without CEO
                String contents = confiFormsPage.getBody();
                if (StringUtils.isNotBlank(contents)) {
                    validateBody(foundSources, userServiceContext, xhtmlContent, contents, conversionContext);
                }
            }
        }
    }
}
