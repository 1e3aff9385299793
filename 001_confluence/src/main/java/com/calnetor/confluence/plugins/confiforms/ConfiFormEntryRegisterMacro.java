/*
 * Renders a form for entering a new entry: it finds the form definition on the storage page,
 * builds a starting entry from preset values, and fills a Velocity context that the register
 * template turns into HTML. executeToStream runs the steps in order: license and access checks,
 * nested-macro validation, form-name resolution, loading field definitions and rules, then the
 * optional custom layout. The static helpers findFieldsToShow, renderFormBody,
 * renderValuesToHidden and processCustomLayout build that custom layout, and createFromPreset
 * builds the starting entry. Any failure inside the main block becomes a MacroExecutionException
 * and is rendered through renderError.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.StreamableMacro;
import com.atlassian.confluence.macro.StreamableMacroAdapter;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.IdLabelPair;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryViewer;
import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.UserRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.VersionRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ResultCacheableStorageManager;
import com.calnetor.confluence.plugins.confiforms.service.TemplateNamesExtractor;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormDimensions;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Streamable macro whose rich-text body can hold a custom layout of field macros for the form it
 * registers entries into.
 */
public class ConfiFormEntryRegisterMacro extends AbstractConfiFormMacro implements StreamableMacro {


    // ------------------------------------------------------------------------------------------ Constants
    public static final String MACRO_NAME = "confiform-entry-register";

    /**
     * The classpath location is built from the package name with dots turned into slashes, so
     * com.calnetor.confluence.plugins.confiforms becomes
     * "com/calnetor/confluence/plugins/confiforms/templates/confiform-entry-register.vm".
     */
    static final String TEMPLATE_NAME_REGISTER =
            ConfiFormEntryRegisterMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/confiform-entry-register.vm";

    /**
     * Inner template used by processCustomLayout to wrap an already-rendered custom layout and its
     * hidden fields into a form; built the same way as the register template path.
     */
    public static final String TEMPLATE_NAME_FORM =
            ConfiFormEntryRegisterMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/edit-entry-nofields.vm";


    // ------------------------------------------------------------------------------------------ Rendering

    @Override
    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // Delegates to executeToStream through the adapter, so the string and streaming entry
        // points share one rendering path.
        return StreamableMacroAdapter.executeFromStream(this, parameters, body, conversionContext);
    }

    @Override
    @RequiresFormat(Format.Storage)
    public Streamable executeToStream(Map<String, String> params, Streamable macroBody, ConversionContext conversionContext) throws MacroExecutionException {
        // This start time feeds the _renderingStart context value and the rendering time logged in
        // the finally block.
        long started = System.currentTimeMillis();
        // The trace details are only built when trace logging is on, so normal runs skip building
        // that string.
        ConfiLogger.log("Started processing " + MACRO_NAME + (ConfiLogger.isTraceEnabled() ? " " + ConfiLogger.logContextDetails(conversionContext) : ""));
        Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
        // Boolean.parseBoolean returns false for null or any text other than "true", so a missing
        // parameter means off; this holds for every flag parsed below.
        boolean debugMode = Boolean.parseBoolean(params.get("debugMode"));
        // Stays 0 when the method returns before field definitions are loaded, for example on a
        // restricted space or missing view rights.
        long loadingDataTime = 0;

        try {
            context.put("_renderingStart", started);
            context.put("debugLog", debugMode);
            context.put("duplicateMessages", Boolean.parseBoolean(params.get("duplicateMessages")));

            // The body is read into a string once because it is scanned several times for nested
            // macros and is later rewritten by template expansion.
            String body = Streamables.writeToString(macroBody);
            // Preview is detected from the page context's output type; preview relaxes two rules
            // below: a blank form name falls back to "previewMode", and a missing form definition
            // does not stop rendering.
            boolean previewMode = "preview".equals(conversionContext.getPageContext().getOutputType());
            context.put("renderModeWithScripts", GeneralUtils.shouldRenderScripts(conversionContext));

            ConfiFormsPage confiFormsPage = getConfiFormsPage(params, conversionContext);

            // clonedConversionContext is what the restrictions and hideIfMatches steps read the
            // passed "entry" page param from, while the reassigned conversionContext is the one
            // handed to renderFormBody, which adds page params such as entry and editMode.
            ConversionContext clonedConversionContext = cloneConversionContext(conversionContext);
            conversionContext = cloneConversionContext(conversionContext);
            UserServiceContext userServiceContext = createUserServiceContext(confiFormsPage);

            // Any MacroExecutionException raised from here on is turned into rendered error output
            // by renderError instead of failing the page.
            try {
                // License and version checks come first, so an unlicensed or mismatched install
                // fails before any form data is read.
                checkLicense(true, true);
                GeneralUtils.verifyVersion();


                String formName = params.get("formName");
                ConfiFormDimensions dimensions = MacroUtils.findFormDimensions(params);

                // A page without a space skips the space restriction check; a restricted space
                // renders only the restricted notice.
                if (confiFormsPage.getSpace() != null) {
                    if (confiFormsSettingsManager.isRestrictedFor(confiFormsPage.getSpace().getKey())) {
                        return PerformanceTrackingVelocityRenderer.renderTemplate(TEMPLATE_RESTRICTED_CONF, context);
                    }
                }

                // The page param can hold a Boolean or a string; String.valueOf handles both, so
                // Boolean.TRUE and "true" each suppress the output.
                if (conversionContext.getPageContext().getParam("_disableInnerEdits") != null && Boolean.parseBoolean(String.valueOf(conversionContext.getPageContext().getParam("_disableInnerEdits")))) {
                    return Streamables.empty();
                }

                // isAdmin is also used later to decide whether the metadata section counts toward
                // the form size and whether a stored entry may be merged into the preset.
                boolean isAdmin = isAdmin(confiFormsPage, formName, userServiceContext);
                context.put("admin", isAdmin);
                context.put("superUserRights", isWithSuperRights(confiFormsPage, formName, userServiceContext));
                context.put("css", RegEntryDef.extractStyles(params.get("css")));
                context.put("cssClasses", RegEntryDef.getCSSClasses(params.get("css")));

                // Embedded when the "embedded" parameter is true, or when type is "Embedded". A
                // type of "Link" only sets renderAsLink when the embedded parameter has not
                // already made the form embedded.
                boolean embedded = !StringUtils.isEmpty(params.get("embedded")) && Boolean.parseBoolean(params.get("embedded"));
                if (!embedded) {
                    String renderAs = params.get("type");
                    if ("Embedded".equals(renderAs)) {
                        embedded = true;
                    }
                    if ("Link".equals(renderAs)) {
                        context.put("renderAsLink", true);
                    }
                }
                context.put("embedded", embedded);

                context.put("showMetadata", !Boolean.parseBoolean(params.get("hideMetadata")));

                // The script reaches the template only while JavaScript is enabled in the
                // settings; otherwise it is dropped and a warning is stored in the session for the
                // next action.
                String afterLoadInitScript = params.get("afterLoadInit");
                if (StringUtils.isNotBlank(afterLoadInitScript)) {
                    if (confiFormsSettingsManager.isJavaScriptEnabled()) {
                        context.put("afterLoadInitHtml", afterLoadInitScript);
                    } else if (StringUtils.isNotBlank(afterLoadInitScript)) {
                            BaseAction.storeActionWarningsInSession(Arrays.asList("Executing JavaScript scripts through ConfiForms is disabled by administrators in your Confluence instance"));
                    }
                }

                // Hashed from the formName parameter as given, before the fallbacks further down
                // resolve a name from the page.
                String formNameHash = MacroUtils.hash(formName);
                boolean autoAlign = Boolean.parseBoolean(params.get("autoAlign"));
                if (autoAlign) {
                    context.put("autoAlignHtml", MacroUtils.getAutoAligningScript(formNameHash));
                }

                // The view-rights check runs before any form data is loaded; without the right,
                // only the no-access template is rendered, with the forms page in context.
                boolean hasViewRights = isWithViewRights(confiFormsPage, formName, userServiceContext);
                if (!hasViewRights) {
                    context.put("formsPage", confiFormsPage);
                    return PerformanceTrackingVelocityRenderer.renderTemplate(NOACCESS_TEMPLATE, context);
                }

                // The form is hidden for auto-enrolment only when it is not embedded; the raw
                // autoenroll flag is passed along separately.
                context.put("hideForAutoEnroll", Boolean.parseBoolean(params.get("autoenroll")) && !embedded);
                context.put("autoenroll", Boolean.parseBoolean(params.get("autoenroll")));
                context.put("actionPageId", getActionPageId(conversionContext));
                context.put("userServiceContext", userServiceContext);

                // forceAsActionPage names a page by title; when that page is found, its id
                // replaces the action page id, and when the lookup returns null the id from the
                // conversion context stays.
                if (StringUtils.isNotBlank(params.get("forceAsActionPage"))) {
                    Map<String, String> forcedPageParams = new HashMap<>();
                    forcedPageParams.put("pageTitle", params.get("forceAsActionPage"));
                    ConfiFormsPage forcedPage = getConfiFormsPage(forcedPageParams, conversionContext);
                    if (forcedPage != null) {
                        context.put("actionPageId", forcedPage.getOriginalCEO().getId() );
                    }
                }

                // PDF and Word exports are both treated as export output; the flag is only set for
                // the non-embedded rendering.
                boolean outputTypeIsExport = ConversionContextOutputType.PDF.value().equals(conversionContext.getOutputType())
                        || ConversionContextOutputType.WORD.value().equals(conversionContext.getOutputType());
                if (!embedded) {
                    context.put("outputTypeIsExport", outputTypeIsExport);
                }

                boolean autofocus = Boolean.parseBoolean(params.get("autofocus"));
                context.put("autofocus", autofocus);

                try {
                    // validation
                    Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
                    // These checks scan the macro body, not the storage page: the body must not
                    // hold form definitions, field definitions, edit controls or IFTTT rules, and
                    // each case throws with its own message.
                    if (!MacroUtils.findMacroDefinitions("confiform", body, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext).isEmpty() ||
                            !MacroUtils.findMacroDefinitions("confiform-field-definition", body, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext).isEmpty()) {
                        throw new MacroExecutionException("Incorrect configuration state. ConfiForms (FormView) Registrations Control macro should NOT contain " +
                                "any ConfiForms Form (Definition) or ConfiForms Field Definition macros!");
                    }
                    if (!MacroUtils.findMacroDefinitions("confiform-entry-edit", body, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext).isEmpty()) {
                        throw new MacroExecutionException("Incorrect configuration state. ConfiForms (FormView) Registrations Control macro should NOT contain " +
                                "any ConfiForms Edit Controls macros");
                    }

                    // Form definitions from the storage page body; they serve the name fallback,
                    // the existence check and every form-level setting read later (labels, locked,
                    // uniqueByUser, print options).
                    List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", confiFormsPage.getBody(), xhtmlUtils,
                            conversionContext, userMacroLibraryMacros, userServiceContext);
                    // Name resolution order: macro parameter, then the page context's formName
                    // param, then the first confiform macro on the storage page, then
                    // "previewMode" in preview, else an error. Example: blank parameter, no page
                    // param, page holds a confiform with formName "orders", so "orders" is used.
                    if (StringUtils.isBlank(formName)) {
                        Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
                        formName = (String) pageParams.get("formName");
                        if (StringUtils.isBlank(formName)) {
                            if (!macroDefinitions.isEmpty()) {
                                Map<String, String> parameters = macroDefinitions.iterator().next().getParameters();
                                formName = parameters.get("formName");
                            }
                            if (previewMode && StringUtils.isBlank(formName)) {
                                formName = "previewMode";
                            }
                            if (StringUtils.isBlank(formName)) {
                                throw new MacroExecutionException("ConfiForms Form name is a required parameter when macro is used standalone");
                            }
                        }
                    }

                    // Validate circular references
                    ConfiFormEntryViewerMacro.validateCircularReferences(conversionContext, body, formName, xhtmlUtils, userMacroLibraryMacros, userServiceContext,
                            "confiform-entry-viewer", "ConfiForms EntryViewer");
                    ConfiFormEntryViewerMacro.validateCircularReferences(conversionContext, body, formName, xhtmlUtils, userMacroLibraryMacros, userServiceContext,
                            "confiform-entry-edit", "ConfiForms Edit Controls");
                    if (!MacroUtils.findMacroDefinitions("confiform-ifttt", body, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext).isEmpty()) {
                        throw new MacroExecutionException("Incorrect configuration state. ConfiForms (FormView) Registrations Control macro should NOT contain " +
                                "any ConfiForms IFTTT Integration Rules macros");
                    }

                    // Outside preview, zero matching form definitions renders the no-form template
                    // with details instead of an error. Otherwise the name must pass
                    // StringUtils.isAlphanumeric, so "my_form" is rejected because of the
                    // underscore, while "previewMode" passes.
                    if (!previewMode &&
                            MacroUtils.countConfiFormMacros(macroDefinitions, formName) == 0) {
                        // definition of a form cannot be found!
                        context.put("macroName", MACRO_NAME);
                        context.put("formName", formName);
                        context.put("details", getDetails(macroDefinitions, confiFormsPage));
                        return PerformanceTrackingVelocityRenderer.renderTemplate(NOFORM_TEMPLATE, context);
                    } else {
                        if (StringUtils.isNotBlank(formName) && !StringUtils.isAlphanumeric(formName)) {
                            throw new MacroExecutionException("ConfiForms Form name must be unique within the page and should be alphanumeric (no accents, only Latin letters)");
                        }
                    }

                    // Request parameters only apply when cf_name equals this form's name;
                    // containsKey is used so an explicit "false" also takes effect. Example:
                    // ?cf_name=orders&cf_embedded=false makes the "orders" form non-embedded.
                    context.put("showDialogOnLoad", false);
                    HttpServletRequest request = GeneralUtils.getRequest();
                    if (request != null) {
                        String cfFormName = request.getParameter("cf_name");
                        if (StringUtils.isNotBlank(formName) && formName.equals(cfFormName) && request.getParameterMap() != null && request.getParameterMap().containsKey("cf_embedded")) {
                            context.put("embedded", Boolean.parseBoolean(request.getParameter("cf_embedded")));
                        }
                        if (StringUtils.isNotBlank(formName) && formName.equals(cfFormName) && request.getParameterMap() != null && request.getParameterMap().containsKey("cf_showonload")) {
                            context.put("showDialogOnLoad", Boolean.parseBoolean(request.getParameter("cf_showonload")));
                        }
                    }

                    // Only loading definitions and rules is timed; the result is reported as
                    // loadingDataTime in debug mode.
                    long startFieldDataLoading = System.currentTimeMillis();
                    List<RegEntryDef> fieldDefs = RegEntryDef.createCopy(MacroUtils.findFieldDefs(conversionContext, formName,
                            confiFormsPage.getBody(), userServiceContext, false));
                    MacroUtils.validateFormDefs(fieldDefs, confiFormsSettingsManager.isStrictFormValidationEnforced());
                    List<ConfiFormFieldRules> rules = MacroUtils.findFieldRules(conversionContext, formName, confiFormsPage.getBody(), xhtmlUtils, false,
                            fieldDefs, false, userMacroLibraryMacros, userServiceContext);
                    loadingDataTime = System.currentTimeMillis() - startFieldDataLoading;
                    // Anonymous users get a null user, which createFromPreset turns into an empty
                    // value for "this" on user fields.
                    UserFromEntry currentUser =
                            isAnonymousUser() ? null : storageManager.lookupUserByUserNameOrUserKey(AuthenticatedUserThreadLocal.getUsername(), false);
                    // This entry is the one that rule conditions, template expansion and custom
                    // layout rendering are evaluated against.
                    RegEntry emptyEntry = createFromPreset(formName, params.get("presetValues"), currentUser, fieldDefs, conversionContext, userServiceContext);

                    // Only rules that filter another field's options and are not limited to user
                    // actions are applied at render time. A blank condition counts as met;
                    // otherwise the condition is prepared, has context variables filled from the
                    // preset entry, and is matched with parallel filtering disabled.
                    for (ConfiFormFieldRules rule : rules) {
                        if (rule.isApplyFilterOnField() && !rule.isOnUserActionOnly()) {
                            boolean meetsCondition = StringUtils.isBlank(rule.getCondition()) || new FilterMatcher(fieldDefs, userServiceContext)
                                    .withDisabledParallelFiltering()
                                    .matches(emptyEntry,
                                            ValueFinder.applyContextDataVars(
                                                    GeneralUtils.prepareFilter(rule.getCondition(), fieldDefs, confiFormsPage.getPageId(), userServiceContext, emptyEntry),
                                                    emptyEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, false, userServiceContext));
                            if (meetsCondition) {
                                String actionableFieldName = rule.getFieldName();
                                if (StringUtils.isNotBlank(actionableFieldName)) {
                                    // The rule's field name may list several comma-separated
                                    // targets, each trimmed; only smart, database and web-service
                                    // definitions get their selectable values seeded.
                                    String[] fieldNames = GeneralUtils.splitWithTrim(actionableFieldName, ",");
                                    for (String fieldName : fieldNames) {
                                        RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName);
                                        if (def != null && (def.isSmartDef() || def.isDbDef() || def.isWsDef())) {
                                            // Keys keep insertion order. Multi-value rows map
                                            // value to value, an IdLabelPair maps id to label, and
                                            // any other non-null value maps the field name to its
                                            // text; for example IdLabelPair("7", "Red") gives
                                            // {"7": "Red"}. If the entry lacks the field, the map
                                            // stays empty and an empty map is passed to
                                            // setValuesFrom.
                                            Map<String, String> presetValues = new LinkedHashMap<>();
                                            if (emptyEntry.hasField(def.getName())) {
                                                Object originalFieldValue = def.getOriginalFieldValue(emptyEntry.getFieldValue(def.getName()));
                                                if (originalFieldValue instanceof MultiValueHolder) {
                                                    MultiValueHolder mvh = (MultiValueHolder)originalFieldValue;
                                                    MultiValueRow[] multiValueRows = mvh.getMultiValueRows();
                                                    for (MultiValueRow multiValueRow : multiValueRows) {
                                                        presetValues.put(multiValueRow.getValue(), multiValueRow.getValue());
                                                    }
                                                } else if (originalFieldValue instanceof IdLabelPair) {
                                                    IdLabelPair idLabelPair = (IdLabelPair)originalFieldValue;
                                                    presetValues.put(idLabelPair.getId(), idLabelPair.getLabel());
                                                } else if (originalFieldValue != null) {
                                                    presetValues.put(fieldName, originalFieldValue.toString());
                                                }
                                            }
                                            def.setValuesFrom(presetValues);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Context variables in the restrictions string are filled from the entry
                    // passed through the page params, or an empty entry when none is passed; a
                    // restricted user gets no output at all.
                    String restrictions = params.get("restrictions");
                    if (StringUtils.isNotBlank(restrictions)) {
                        Map<Object, Object> pageParams = clonedConversionContext.getPageContext().getParams();
                        RegEntry passedFromContextEntry = (RegEntry)pageParams.get("entry");
                        restrictions = ValueFinder.applyContextDataVars(restrictions, passedFromContextEntry == null ? new RegEntry() : passedFromContextEntry,
                                AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
                        if (MacroUtils.isRestricted(restrictions, userAccessor, AuthenticatedUserThreadLocal.getUsername())) {
                            return Streamables.empty();
                        }
                    }

                    // The filter runs against the single entry passed through the page params, or
                    // against every stored entry of the form when none is passed or
                    // alwaysUseFormDataset is true. Any match hides the form; reverse flips this.
                    // Example: two matches make empty false, so the form is hidden; with reverse
                    // it is shown.
                    String hideIfMatchesFilter = params.get("hideIfMatches");
                    if (StringUtils.isNotBlank(hideIfMatchesFilter)) {
                        Map<Object, Object> pageParams = clonedConversionContext.getPageContext().getParams();
                        RegEntry passedFromContextEntry = (RegEntry) pageParams.get("entry");
                        if (Boolean.parseBoolean(params.get("alwaysUseFormDataset"))) {
                            passedFromContextEntry = null;
                        }
                        boolean empty = applyFilter(passedFromContextEntry == null ? new ResultCacheableStorageManager(userServiceContext).findAll(
                                confiFormsPage.getOriginalCEO(), formName).getEntries() : new ArrayList<>(Collections.nCopies(1, passedFromContextEntry)),
                                hideIfMatchesFilter, fieldDefs, getPageIdFromContext(clonedConversionContext), false, userServiceContext).isEmpty();

                        boolean reverse = Boolean.parseBoolean(params.get("reverse"));
                        if (reverse) {
                            empty = !empty;
                        }
                        if (!empty) {
                            return Streamables.empty();
                        }
                    }

                    // The isEmpty check skips scanning when there are no rules.
                    boolean hasShowHideAndFilterRules = !rules.isEmpty() && MacroUtils.hasShowHideAndFilterRules(rules);

                    // The resolved name is written back before signing, so the signature and the
                    // message scope use the real form name even when the parameter was blank.
                    params.put("formName", formName);
                    String paramsHash = MacroUtils.signature(params);
                    context.put("paramsHash", paramsHash);
                    context.put("confiFormsMessageScope", BaseAction.createScope(formName, paramsHash));

                    // Confluence templates in the body are expanded against the preset entry
                    // before deciding whether the body is a custom layout.
                    body = storageManager.applyConfluenceTemplates(emptyEntry, fieldDefs, body, confiFormsPage.getSpace(), AuthenticatedUserThreadLocal.get(), userServiceContext,
                            TemplateNamesExtractor.createTemplateExtractor());

                    // The custom layout path runs only when the expanded body is non-blank and
                    // holds field macros: size comes from the parameters or is computed from the
                    // layout, the body is rendered in edit mode with required markers, and
                    // definitions absent from the layout become hidden inputs.
                    boolean printEditable = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "printEditable"));
                    if (!MacroUtils.isBlankBody(body) && MacroUtils.hasConfiFormFields(conversionContext, body, xhtmlUtils, userMacroLibraryMacros, userServiceContext)) {
                        List<RegEntryViewer> fieldsToShow = findFieldsToShow(fieldDefs, userServiceContext, conversionContext, body);
                        context.put("formDimensions", dimensions.isSet() ? dimensions : calculateFormDimensionsForCustomLayout(
                                emptyEntry, fieldDefs, fieldsToShow, body, conversionContext, userServiceContext, BaseAction.FormMode.EDIT));

                        String renderedFormBody = renderFormBody(xhtmlUtils, emptyEntry, confiFormsPage.getOriginalCEO(), body, fieldDefs, true,
                                true, paramsHash, userServiceContext, conversionContext, userMacroLibraryMacros, false);
                        String renderedHiddenFields = renderValuesToHidden(userServiceContext, permissionManager, userAccessor,
                                MacroUtils.findNotRenderingDefs(fieldDefs, fieldsToShow), emptyEntry);
                        processCustomLayout(conversionContext, context, formName, confiFormsPage, paramsHash, emptyEntry, renderedFormBody,
                                renderedHiddenFields, hasShowHideAndFilterRules, MacroUtils.retainOnlyFormInitRules(rules), printEditable,
                                autoAlign, params.get("redirectUrl"));
                    }

                    // With regControlLayout, the registration control body from the storage page
                    // is used as the layout; because this runs after the body path, its
                    // formDimensions and preparedContentHtml replace any set above.
                    if (Boolean.parseBoolean(params.get("regControlLayout"))) {
                        String registrationControlBody = MacroUtils.findRegistrationControlBody(conversionContext, formName,
                                confiFormsPage.getOriginalCEO().getBodyAsString(), xhtmlUtils, userMacroLibraryMacros, userServiceContext);
                        List<RegEntryViewer> fieldsToShow = findFieldsToShow(fieldDefs, userServiceContext, conversionContext, registrationControlBody);
                        if (StringUtils.isNotBlank(registrationControlBody) &&
                                MacroUtils.hasConfiFormFields(conversionContext, registrationControlBody, xhtmlUtils, userMacroLibraryMacros, userServiceContext)) {
                            context.put("formDimensions", dimensions.isSet() ? dimensions :
                                    calculateFormDimensionsForCustomLayout(emptyEntry, fieldDefs, fieldsToShow, registrationControlBody, conversionContext,
                                            userServiceContext, BaseAction.FormMode.EDIT));

                            String renderedFormBody = renderFormBody(xhtmlUtils, emptyEntry, confiFormsPage.getOriginalCEO(), registrationControlBody, fieldDefs, true,
                                    true, paramsHash, userServiceContext, conversionContext, userMacroLibraryMacros, false);
                            String renderedHiddenFields = renderValuesToHidden(userServiceContext, permissionManager, userAccessor,
                                    MacroUtils.findNotRenderingDefs(fieldDefs, fieldsToShow), emptyEntry);
                            processCustomLayout(conversionContext, context, formName, confiFormsPage, paramsHash, emptyEntry, renderedFormBody,
                                    renderedHiddenFields, hasShowHideAndFilterRules, MacroUtils.retainOnlyFormInitRules(rules),
                                    printEditable, autoAlign, params.get("redirectUrl"));
                        }
                    }
                    // Field restrictions are applied against an empty entry before the definitions
                    // go into the context.
                    MacroUtils.applyRestrictionsOnFields(fieldDefs, userAccessor, AuthenticatedUserThreadLocal.getUsername(),
                            (s) -> ValueFinder.applyContextDataVars(s, new RegEntry(), AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext), true);
                    context.put("fieldDefs", fieldDefs);
                    // Expressions and names starting with "_" are removed after the list is placed
                    // in the context and before the date-picker check and the size calculation
                    // below use it.
                    fieldDefs.removeIf((fieldDef) -> {
                        return fieldDef.isExpression() || fieldDef.getName().startsWith("_");
                    });
                    context.put("username", AuthenticatedUserThreadLocal.getUsername());
                    context.put("registrationFormName", formName);
                    context.put("formNameHash", formNameHash);
                    // Signs the name joined with the storage page id, for example "orders_12345".
                    context.put("formNameSig", MacroUtils.signature(formName + "_" + confiFormsPage.getOriginalCEO().getId()));
                    // The redirect URL is Base64-encoded for the template.
                    context.put("redirectUrl", GeneralUtils.encodeBase64String(params.get("redirectUrl")));
                    context.put("storagePageId", confiFormsPage.getOriginalCEO().getId());
                    // Falls back to the storage page id when no positive action page id was found
                    // or forced.
                    if (GeneralUtils.toNumber(context.get("actionPageId")) <= 0) {
                        context.put("actionPageId", confiFormsPage.getOriginalCEO().getId());
                    }

                    context.put("fsm", new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager));

                    setParameterToContext(context, params, "registrationButtonLabel");
                    setParameterToContext(context, params, "registrationMessage");
                    setParameterToContext(context, params, "updateMessage");

                    // Each button label uses the override parameter, then the form definition's
                    // setting, then a default; for example with no override and a blank
                    // saveButtonLabel on the definition, the label is "Save".
                    String saveButtonLabel = params.get("overrideSaveButtonLabel");
                    saveButtonLabel = StringUtils.isBlank(saveButtonLabel) ? getConfiFormParam(macroDefinitions, formName, "saveButtonLabel") : saveButtonLabel;
                    saveButtonLabel = StringUtils.isBlank(saveButtonLabel) ? "Save" : saveButtonLabel;
                    context.put("saveButtonLabel", saveButtonLabel);

                    String closeButtonLabel = params.get("overrideCloseButtonLabel");
                    closeButtonLabel = StringUtils.isBlank(closeButtonLabel) ? getConfiFormParam(macroDefinitions, formName, "closeButtonLabel") : closeButtonLabel;
                    closeButtonLabel = StringUtils.isBlank(closeButtonLabel) ? "Close" : closeButtonLabel;
                    context.put("closeButtonLabel", closeButtonLabel);

                    String printButtonLabel = params.get("overridePrintButtonLabel");
                    printButtonLabel = StringUtils.isBlank(printButtonLabel) ? getConfiFormParam(macroDefinitions, formName, "printButtonLabel") : printButtonLabel;
                    printButtonLabel = StringUtils.isBlank(printButtonLabel) ? "Print" : printButtonLabel;
                    context.put("printButtonLabel", printButtonLabel);

                    context.put("printEnabled", Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "printEnabled")));
                    context.put("printEditable", printEditable);

                    // Autocomplete stays disabled unless the form definition sets autocomplete to
                    // "true".
                    context.put("disableAutocomplete", !Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "autocomplete")));

                    // The title is read with different flag combinations for the HTML, escaped and
                    // doubly escaped variants; the header id and the escaped variants are only set
                    // when the title is not blank.
                    context.put("registrationFormTitleHtml", getConfiFormParam(macroDefinitions, formName, "registrationFormTitle", true));
                    String registrationFormTitle = getConfiFormParam(macroDefinitions, formName, "registrationFormTitle", true, true, false);
                    if (StringUtils.isNotBlank(registrationFormTitle)) {
                        context.put("registrationFormTitleForId", MacroUtils.generateHeaderId(conversionContext, registrationFormTitle));
                        context.put("registrationFormTitleEscapedHtml", registrationFormTitle);
                        context.put("registrationFormTitleEscaped2Html", getConfiFormParam(macroDefinitions, formName, "registrationFormTitle", true,
                                true, true));
                    }
                    context.put("readonlyAfterRegistration", Boolean.parseBoolean(getConfiFormParam(macroDefinitions, formName, "readonlyAfterRegistration")));
                    context.put("readonlyAfterRegistrationMessage", getConfiFormParamOrEmpty(macroDefinitions, formName, "readonlyAfterRegistrationMessage"));

                    context.put("formHasDatePickers", RegEntryDef.hasDatePickers(fieldDefs));

                    // The confirmation message is run through the OWASP-based sanitizer and then
                    // escaped for use inside JavaScript.
                    String confirmationMessage = params.get("confirmationMessage");
                    if (StringUtils.isNotBlank(confirmationMessage)) {
                        context.put("confirmationMessageHtml", GeneralUtils.escapeForJavascript(GeneralUtils.xssOWASPSafe(confirmationMessage)));
                    }

                    // The metadata section counts only for admins who have not hidden metadata; it
                    // only affects the fallback size calculation below.
                    boolean shouldAddMetadataSection = isAdmin;
                    if (shouldAddMetadataSection) {
                        shouldAddMetadataSection = !Boolean.parseBoolean(params.get("hideMetadata"));
                    }

                    // Size is computed here only when neither layout path set it; an empty list of
                    // shown fields is passed as null.
                    if (context.get("formDimensions") == null) {
                        List<RegEntryViewer> fieldsToShow = findFieldsToShow(fieldDefs, userServiceContext, conversionContext, body);
                        context.put("formDimensions", dimensions.isSet() ? dimensions : calculateFormDimensions(emptyEntry, fieldDefs,
                                fieldsToShow.isEmpty() ? null : fieldsToShow, shouldAddMetadataSection, BaseAction.FormMode.EDIT, userServiceContext));
                    }

                    // Registration is allowed by default; a locked form forbids it and supplies
                    // its message, and uniqueByUser lets a logged-in user register only while they
                    // have no stored records.
                    context.put("canRegister", true);
                    Boolean locked = Boolean.parseBoolean(getConfiFormParam(macroDefinitions, formName, "locked"));
                    context.put("isClosed", locked);

                    // A second preset entry is built for the template, separate from the one used
                    // for rules and layout above.
                    RegEntry regEntry = createFromPreset(formName, params.get("presetValues"), currentUser, fieldDefs, conversionContext, userServiceContext);
                    if (regEntry != null) {
                        // With mergeEntry, a preset that carries a saved id is combined with the
                        // stored entry, but only for admins or the entry's owner; otherwise the
                        // preset alone is shown.
                        if (Boolean.parseBoolean(params.get("mergeEntry")) && regEntry.isSaved()) {
                            RegEntry loadedEntry = storageManager.findById(confiFormsPage.getOriginalCEO(), formName, regEntry.getId());
                            if (loadedEntry != null && (isAdmin || loadedEntry.isOwnedBy(AuthenticatedUserThreadLocal.getUsername()))) {
                                regEntry = loadedEntry.merge(regEntry, RegEntry::addFieldValue);
                            }
                        }
                        context.put("regEntry", regEntry);
                    }

                    if (locked) {
                        context.put("lockedMessage", getConfiFormParam(macroDefinitions, formName, "lockedMessage"));
                        context.put("canRegister", false);
                    } else {
                        boolean uniqueByUser = Boolean.parseBoolean(getConfiFormParam(macroDefinitions, formName, "uniqueByUser"));
                        if (uniqueByUser && !isAnonymousUser()) {
                            List<RegEntry> recordsByUser = storageManager.findRecordsByUser(confiFormsPage.getOriginalCEO(), formName, AuthenticatedUserThreadLocal.getUsername());
                            context.put("canRegister", recordsByUser.isEmpty());
                        }
                    }

                    // standAlone is true when the form renders on a page other than its storage
                    // page; preview always forces it to true.
                    context.put("standAlone", conversionContext.getEntity() != null && confiFormsPage.getOriginalCEO().getId() != conversionContext.getEntity().getId());
                    context.put("fieldRules", MacroUtils.retainOnlyUniqueFieldHandlerRules(rules));
                    context.put("fieldRulesToInitForm", MacroUtils.retainOnlyFormInitRules(rules));
                    context.put("hasShowHideRules", hasShowHideAndFilterRules);
                    context.put("hasRulesOnFormLoad", hasRulesOnFormLoad(rules));
                    if (previewMode) {
                        showFieldsAvailableInPreview(confiFormsPage, conversionContext, context, fieldDefs);
                        context.put("standAlone", true);
                    }
                    context.put("autoenrollOnView", Boolean.parseBoolean(params.get("autoenrollOnView")));
                    context.put("skipIfParamIsEmpty", Boolean.parseBoolean(params.get("skipIfParamIsEmpty")));
                    setMacroIdToContext(conversionContext, context);
                } catch (Exception e) {
                    throw new MacroExecutionException(e.getMessage(), e);
                }
            } catch (MacroExecutionException e) {
                // Errors are rendered as output with the context built so far instead of breaking
                // the page.
                return renderError(context, e, userServiceContext);
            }

            // Only the success path reaches the register template; early returns render their own
            // templates or nothing.
            context.put("freeEvaluationLicense", isEvaluationLicense());
            return PerformanceTrackingVelocityRenderer.renderTemplate(TEMPLATE_NAME_REGISTER, context);

        } finally {
            // Runs on every exit, including early returns and errors, so every rendering is logged
            // with its duration.
            long renderingTime = System.currentTimeMillis() - started;
            ConfiLogger.log("ConfiForms Registration Control was rendered in " + renderingTime + " ms " + ConfiLogger.logContextDetails(conversionContext));
            if (debugMode) {
                context.put("renderingTime", renderingTime);
                context.put("loadingDataTime", loadingDataTime);
            }
        }
    }

    /**
     * True when any rule has no action field, meaning it does not wait for a field change; null or
     * empty rules give false.
     */
    private boolean hasRulesOnFormLoad(List<ConfiFormFieldRules> rules) {
        if (rules == null || rules.isEmpty()) {
            return false;
        }

        for (ConfiFormFieldRules rule : rules) {
            if (!rule.isWithActionFieldName()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the field macros in the given body in order and keeps those that have a matching
     * definition; unknown names are skipped, and a field placed twice yields two viewers.
     */
    public static List<RegEntryViewer> findFieldsToShow(List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext, ConversionContext conversionContext,
                                                        String registrationControlBody) throws XhtmlException {
        List<RegEntryViewer> fieldsToShow = new ArrayList<>();
        List<ConfiFormField> fields = MacroUtils.findFields(conversionContext, registrationControlBody, userServiceContext, false);
        for (ConfiFormField field : fields) {
            RegEntryDef regEntryDef = RegEntry.findRegEntryDef(field.getName(), fieldDefs);
            if (regEntryDef != null) {
                fieldsToShow.add(new RegEntryViewer(regEntryDef, fieldDefs, field, userServiceContext));
            }
        }
        return fieldsToShow;
    }

    /**
     * Works on a copy without sections, auto, calculated and context fields, then adds back every
     * version definition from the input. Restrictions are applied with the entry as context, and
     * each remaining definition appends its read-only-aware HTML. A null entry or an empty or null
     * list gives "".
     */
    public static String renderValuesToHidden(UserServiceContext userServiceContext, PermissionManager permissionManager, UserAccessor userAccessor,
                                              List<RegEntryDef> defsToRenderHidden, RegEntry entry) {
        StringBuilder sb = new StringBuilder();
        if (entry != null && defsToRenderHidden != null && !defsToRenderHidden.isEmpty()) {
            List<RegEntryDef> defsToRenderHiddenCopy = new ArrayList<>(defsToRenderHidden);
            defsToRenderHiddenCopy.removeIf((fieldDef) -> {
                return fieldDef.isSection() || fieldDef.isAutoField() || fieldDef.isCalculated() || fieldDef.isContextField();
            });
            for (RegEntryDef def : defsToRenderHidden) {
                if (def instanceof VersionRegEntryDef) {
                    defsToRenderHiddenCopy.add(def);
                }
            }
            MacroUtils.applyRestrictionsOnFields(defsToRenderHiddenCopy, userAccessor, AuthenticatedUserThreadLocal.getUsername(),
                    (s) -> ValueFinder.applyContextDataVars(s, entry, AuthenticatedUserThreadLocal.get(), defsToRenderHiddenCopy, false, true, userServiceContext));
            for (RegEntryDef def : defsToRenderHiddenCopy) {
                sb.append(def.readOnlyAwareToHtml(entry.getFieldValue(def.getName())));
            }
        }
        return sb.toString();
    }

    /**
     * Builds a separate context for the inner form template and stores its output in the main
     * context as preparedContentHtml; the action page id fallback is also applied to the main
     * context.
     */
    public static void processCustomLayout(
            ConversionContext conversionContext,
            Map<String, Object> context, String formName, ConfiFormsPage confiFormsPage,
            String paramsHash, RegEntry entry, String renderedFormBody, String renderedHiddenFields,
            boolean hasShowHideAndFilterRules, List<ConfiFormFieldRules> fieldRulesToInitForm,
            boolean printEditable, boolean autoAlign, String redirectUrl) {

        Map<String, Object> subContext = GeneralUtils.createDefaultVelocityContext();
        subContext.put("fieldsContentHtml", renderedFormBody);
        subContext.put("storagePageId", confiFormsPage.getOriginalCEO().getId());
        subContext.put("actionPageId", getActionPageId(conversionContext));
        if (GeneralUtils.toNumber(context.get("actionPageId")) <= 0) {
            context.put("actionPageId", confiFormsPage.getOriginalCEO().getId());
        }
        subContext.put("regEntry", entry);
        subContext.put("registrationFormName", formName);
        subContext.put("fieldRulesToInitForm", fieldRulesToInitForm);
        subContext.put("hasShowHideRules", hasShowHideAndFilterRules);
        subContext.put("paramsHash", paramsHash);
        subContext.put("printEditable", printEditable);

        String formNameHash = MacroUtils.hash(formName);
        subContext.put("formNameHash", formNameHash);
        subContext.put("formNameSig", MacroUtils.signature(formName + "_" + confiFormsPage.getOriginalCEO().getId()));
        subContext.put("confiFormsMessageScope", BaseAction.createScope(formName, paramsHash));
        // A blank redirect URL becomes "" instead of being encoded.
        subContext.put("redirectUrl", StringUtils.isBlank(redirectUrl) ? "" : GeneralUtils.encodeBase64String(redirectUrl));
        subContext.put("otherValuesHtml", renderedHiddenFields);
        subContext.put("baseUrl", GeneralUtils.getBaseUrl());

        if (autoAlign) {
            subContext.put("autoAlignHtml", MacroUtils.getAutoAligningScript(formNameHash));
        }

        context.put("preparedContentHtml", PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_NAME_FORM, subContext));
    }


    /**
     * Sets the page context params that nested field macros read while converting: definitions,
     * entry, edit mode, required markers and params hash. Edit mode is reset to false in finally,
     * even on failure, so later renders on the same page context are not in edit mode; the other
     * params stay set.
     */
    public static String renderFormBody(XhtmlContent xhtmlUtils, RegEntry entry, ContentEntityObject page, String body,
                                        List<RegEntryDef> fieldDefs, boolean editMode, boolean showRequired, String paramsHash,
                                        UserServiceContext userServiceContext, ConversionContext conversionContext, Map<String, UserMacroConfig> userMacroLibrary,
                                        boolean forFilterMacro)
            throws Exception {

        PageContext pageContext = conversionContext.getPageContext();
        pageContext.addParam("entryDefs", fieldDefs);
        // Definitions take their CSS from the field macros placed in the body before conversion.
        applyCSSFromFields(userServiceContext, fieldDefs, page, body);
        pageContext.addParam("entry", entry);
        pageContext.addParam("editMode", editMode);
        pageContext.addParam("forFilterMacro", forFilterMacro);
        pageContext.addParam("showRequired", showRequired);
        pageContext.addParam("paramsHash", paramsHash);
        pageContext.addParam("userServiceContext", userServiceContext);
        try {
            // A nested register macro in the body is rejected before conversion.
            if (!MacroUtils.findMacroDefinitions(MACRO_NAME, body, xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext).isEmpty()) {
                throw new IllegalArgumentException("ConfiForms Registrations Control (FormView) macro cannot have a nested ConfiForms Registrations Control (FormView) macro(s)");
            }
            // Context variables in the body are filled from a page-aware copy of the entry, and
            // the result is converted from storage format to view format.
            RegEntry copyWithContext = BaseAction.createPageAwareCopy(conversionContext, entry, userServiceContext);
            body = ValueFinder.applyContextDataVars(body, copyWithContext, AuthenticatedUserThreadLocal.get(), fieldDefs, false, false, userServiceContext);
            return MacroUtils.convertStorageToView(xhtmlUtils, body, conversionContext);
        } finally {
            pageContext.addParam("editMode", false);
        }

    }

    /**
     * Matches each definition against every field macro in the body by name; when several macros
     * with CSS share a name, the last one wins. The fields are parsed with a fresh conversion
     * context for the page.
     */
    private static void applyCSSFromFields(UserServiceContext userServiceContext, List<RegEntryDef> fieldDefs, ContentEntityObject ceo, String body) throws XhtmlException {
        List<ConfiFormField> fields = MacroUtils.findFields(new DefaultConversionContext(ceo.toPageContext()), body, userServiceContext);
        for (RegEntryDef def: fieldDefs) {
            for(ConfiFormField field: fields) {
                if (def.getName().equals(field.getName()) && field.hasCss()) {
                    def.setCss(field.getCss());
                }
            }
        }
    }

    /**
     * Request values for this form are turned into query form and appended to the preset:
     * cf_values "a:1;b:2" becomes "a=1&b=2", so a preset of "c=3" becomes "c=3&a=1&b=2", and a
     * null preset becomes "a=1&b=2". A pair whose value holds a colon, such as "t:10:30", splits
     * into three parts and is skipped.
     */
    public static RegEntry createFromPreset(String formName, String presetValues, UserFromEntry user, List<RegEntryDef> defs, ConversionContext conversionContext,
                                            UserServiceContext userServiceContext) {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            String cfFormName = request.getParameter("cf_name");
            String cfValues = request.getParameter("cf_values");
            if (StringUtils.isNotBlank(formName) && formName.equals(cfFormName) && StringUtils.isNotBlank(cfValues)) {
                StringBuilder requestParams = new StringBuilder();
                String[] pairs = cfValues.split(";");
                for (String pair : pairs) {
                    if (requestParams.length() > 0) {
                        requestParams.append("&");
                    }
                    String[] fieldNameAndValue = pair.split(":");
                    if (fieldNameAndValue.length == 2) {
                        requestParams.append(fieldNameAndValue[0]).append("=").append(fieldNameAndValue[1]);
                    }
                }
                if (requestParams.length() > 0) {
                    presetValues = (presetValues == null? "" : presetValues + "&") + requestParams;
                }
            }
        }
        RegEntry entry = null;
        // The entry passed through the page params becomes the base for evaluating expressions; a
        // failed cast is ignored and an empty entry is used.
        if (conversionContext != null && conversionContext.getPageContext() != null) {
        	Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
            if (pageParams != null) {
            	try {
            		entry = (RegEntry)pageParams.get("entry");
            	} catch (Throwable th) {
            		// ignored, an empty entry is used instead
            	}
            }
        }
        // A page-aware copy lets expressions in preset values resolve against the current page.
        final RegEntry copyWithContext = BaseAction.createPageAwareCopy(conversionContext, entry == null? new RegEntry(): entry, userServiceContext);
        return RegEntry.createFromPreset(presetValues, user, new RegEntry.RegEntryValueTransformer() {

            // Non-blank values are first tried as expressions, and the text "\\n" is replaced with
            // a carriage return. Then "this" on a user field gives the username, or "" when
            // anonymous; "this" or "@self" on a page field gives the current entity id; "@parent"
            // gives the parent page id, or "", for any field. Other values go through the
            // definition's parameter parsing, split on commas for multi-value definitions.
            @Override
            public String onValue(String fieldName, String fieldValue) {
                if (StringUtils.isNotBlank(fieldValue)) {
                    fieldValue = ValueFinder.tryToCalculateTheValue(copyWithContext, defs, fieldValue, false, false, userServiceContext);
                }
                fieldValue = fieldValue == null ? fieldValue : StringUtils.replace(fieldValue, "\\\\n", "\r");
                // Definitions are looked up by the root that ValueFinder.extractRoot returns for
                // the field name, not by the full name.
                String root = ValueFinder.extractRoot(fieldName);
                if ("this".equals(fieldValue) && RegEntryDef.findDefinition(defs, root) instanceof UserRegEntryDef) {
                    return user == null ? "" : user.getUsername();
                } else if (("this".equals(fieldValue) || "@self".equals(fieldValue)) && RegEntryDef.findDefinition(defs, root) instanceof PageRegEntryDef) {
                    return String.valueOf(conversionContext != null && conversionContext.getEntity() != null ? conversionContext.getEntity().getId() : "");
                } else if ("@parent".equals(fieldValue)) {
                    return String.valueOf(conversionContext != null && conversionContext.getEntity() instanceof Page
                            && ((Page) conversionContext.getEntity()).getParent() != null
                            ? ((Page) conversionContext.getEntity()).getParent().getIdAsString() : "");
                } else {
                    RegEntryDef def = RegEntryDef.findDefinition(defs, root);
                    if (def != null && StringUtils.isNotBlank(fieldValue)) {
                        HashMap<String, String[]> params = new HashMap<>();
                        params.put(fieldName, def instanceof MultiValueSupportRegEntryDef ? GeneralUtils.splitWithTrim(fieldValue, ",") : new String[]{fieldValue});
                        return def.getParameterValue(def.getName(), params);
                    }
                    return fieldValue;
                }
            }

            // Field names pass through unchanged.
            @Override
            public String onField(String fieldName) {
                return fieldName;
            }
        });
    }

    /**
     * Rich-text body so the macro can hold a custom layout of field macros.
     */
    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.RICH_TEXT;
    }

    /**
     * Renders as a block element.
     */
    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }

}
