/*
 * Renders the edit, delete, copy and cancel controls for a single form entry read from the page
 * context. executeToStream resolves the storage page, field definitions and button labels. It
 * fills a Velocity context from macro parameters and from page-context parameters set by the
 * caller, then renders either the full or the compact edit template. Output is empty when there is
 * no entry, when the current user is restricted, or when a hideIfMatches filter says to hide. Any
 * exception while building the context is rendered as an error instead of the template.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.StreamableMacro;
import com.atlassian.confluence.macro.StreamableMacroAdapter;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryViewer;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormDimensions;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ConfiFormEntryEditMacro extends AbstractConfiFormMacro implements StreamableMacro {

    public static final String MACRO_NAME = "confiform-entry-edit";

    static final String TEMPLATE_NAME_EDIT = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/confiform-entry-edit.vm";
    static final String TEMPLATE_NAME_EDIT_COMPACT = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/confiform-entry-edit-compact.vm";

    @Override
    @RequiresFormat(value = Format.Storage)
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // Storage-format execution delegates to the streaming path and writes the resulting stream
        // to a string.
        return StreamableMacroAdapter.executeFromStream(this, params, body, conversionContext);
    }

    @RequiresFormat(value = Format.Storage)
    public Streamable executeToStream(Map<String, String> params, Streamable macroBody, ConversionContext conversionContext) throws MacroExecutionException {
        // The body is read as text because the hashing and field checks below take it as a string.
        String body = Streamables.writeToString(macroBody);
        Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();

        // Page-context params carry state from the rendering caller, such as formName, entry,
        // storagePageId, admin flags, labels and hashes; values are untyped and may be absent.
        Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();

        String formName = (String) pageParams.get("formName");

        // When storagePageId is present and numeric, the form page is built from that page and the
        // current entity; otherwise it is resolved from the macro params.
        Long storagePageId = getStoragePageId(pageParams);
        ConfiFormsPage confiFormsPage = storagePageId == null ? getConfiFormsPage(params, conversionContext)
                : ConfiFormsPage.create(pageManager.getAbstractPage(storagePageId), conversionContext.getEntity(), formName);
        // Derived from the resolved form page and passed to every lookup below.
        UserServiceContext userServiceContext = createUserServiceContext(confiFormsPage);

        try {
            String css = getParam(params, "css", "");
            context.put("cssClasses", RegEntryDef.getCSSClasses(css));
            context.put("cssStylesHtml", RegEntryDef.prepareCssAsStyle(css));

            // inline later decides whether the body hash comes from the caller or is computed
            // here.
            boolean inline = Boolean.parseBoolean(getParam(params, "inline", Boolean.FALSE.toString()));

            context.put("inline", inline);
            context.put("showBoth", Boolean.parseBoolean(getParam(params, "showBoth", Boolean.TRUE.toString())));
            context.put("showEdit", !Boolean.parseBoolean(getParam(params, "hideEdit", Boolean.FALSE.toString())));
            context.put("showCopy", Boolean.parseBoolean(getParam(params, "showCopy", Boolean.FALSE.toString())));

            Boolean regControlLayout = Boolean.parseBoolean(getParam(params, "regControlLayout", Boolean.FALSE.toString()));
            context.put("regControlLayout", regControlLayout);

            RegEntry regEntry = (RegEntry) pageParams.get("entry");
            context.put("entry", regEntry);
            // A non-blank redirectUrl is passed on Base64-encoded; a blank one becomes the empty
            // string.
            context.put("redirectUrl", StringUtils.isBlank(getParam(params, "redirectUrl", "")) ? "" : GeneralUtils.encodeBase64String(getParam(params, "redirectUrl", "")));

            // Field definitions are read from the form page body and feed label expansion,
            // dimensions, restrictions and the hide filter.
            List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, confiFormsPage.getBody(), userServiceContext, false);

            String editButtonLabel = getParam(params, "editButtonLabel", "Edit");
            // A label is expanded against the entry only when an entry exists and the label
            // contains an entry reference; otherwise the literal text or the default is used. The
            // delete, copy and cancel labels follow the same rule.
            editButtonLabel = regEntry != null && ValueFinder.hasEntryRef(editButtonLabel) ? ValueFinder.applyContextDataVars(editButtonLabel, regEntry, AuthenticatedUserThreadLocal.get(),
                    fieldDefs, false, true, userServiceContext) : editButtonLabel;
            context.put("editButtonLabel", editButtonLabel);

            String deleteButtonLabel = getParam(params, "deleteButtonLabel", "Delete");
            deleteButtonLabel = regEntry != null && ValueFinder.hasEntryRef(deleteButtonLabel) ? ValueFinder.applyContextDataVars(deleteButtonLabel, regEntry, AuthenticatedUserThreadLocal.get(),
                    fieldDefs, false, true, userServiceContext) : deleteButtonLabel;
            context.put("deleteButtonLabel", deleteButtonLabel);

            String copyButtonLabel = getParam(params, "copyButtonLabel", "Copy");
            copyButtonLabel = regEntry != null && ValueFinder.hasEntryRef(copyButtonLabel) ? ValueFinder.applyContextDataVars(copyButtonLabel, regEntry, AuthenticatedUserThreadLocal.get(),
                    fieldDefs, false, true, userServiceContext) : copyButtonLabel;
            context.put("copyButtonLabel", copyButtonLabel);

            // The confirmation message goes through xssOWASPSafe first and escapeForJavascript
            // second, in that order.
            context.put("confirmationMessageHtml", GeneralUtils.escapeForJavascript(GeneralUtils.xssOWASPSafe(getParam(params, "confirmationMessage", ""))));

            String cancelButtonLabel = getParam(params, "cancelButtonLabel", "Cancel");
            cancelButtonLabel = regEntry != null && ValueFinder.hasEntryRef(cancelButtonLabel) ? ValueFinder.applyContextDataVars(cancelButtonLabel, regEntry, AuthenticatedUserThreadLocal.get(),
                    fieldDefs, false, true, userServiceContext) : cancelButtonLabel;
            context.put("cancelButtonLabel", cancelButtonLabel);

            // With no entry, the macro either throws the standalone-field message when
            // throwIfAlone is true, or renders nothing; the throw lands in the catch below and
            // becomes rendered error output.
            if (regEntry == null) {
                if (pageParams.get("throwIfAlone") != null && Boolean.parseBoolean(pageParams.get("throwIfAlone").toString())) {
                    throw new MacroExecutionException(BaseAction.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.standalone") + "<span style=\"display:none\">_STANDALONE_FIELD_ERROR_</span>");
                }
                return Streamables.empty();
            }


            // storagePageId set here is replaced a few lines below by the page-context
            // storagePageId, so the later value wins.
            context.put("storagePageId", confiFormsPage.getOriginalCEO().getId());
            context.put("registrationFormName", formName);
            String formNameHash = MacroUtils.hash(formName);
            context.put("formNameHash", formNameHash);
            context.put("readonlyAfterRegistration", pageParams.get("readonlyAfterRegistration"));
            context.put("admin", pageParams.get("admin"));
            context.put("storagePageId", pageParams.get("storagePageId"));
            context.put("actionPageId", pageParams.get("actionPageId"));
            context.put("saveButtonLabel", pageParams.get("saveButtonLabel"));
            context.put("closeButtonLabel", pageParams.get("closeButtonLabel"));
            context.put("printButtonLabel", pageParams.get("printButtonLabel"));
            context.put("printEnabled", pageParams.get("printEnabled"));
            context.put("printEditable", pageParams.get("printEditable"));
            context.put("disableAutocomplete", pageParams.get("disableAutocomplete"));
            context.put("hash", pageParams.get("hash"));

            Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();

            // Inline mode reuses the bodyHash supplied by the caller; otherwise a hash is computed
            // over this macro's own name, params and body.
            if (inline) {
                context.put("bodyHash", pageParams.get("bodyHash"));
            } else {
                String bodyHash = MacroUtils.createMacroBodyHash(formName, params, MACRO_NAME, body, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
                context.put("bodyHash", bodyHash);
            }

            // The signature covers formName and the page-context storagePageId joined by an
            // underscore, e.g. 'Orders_123'.
            context.put("formNameSig", MacroUtils.signature(formName + '_' + pageParams.get("storagePageId")));
            // sourceType defaults to list when the caller gives none.
            context.put("sourceType", pageParams.get("sourceType") == null ? "list" : pageParams.get("sourceType"));
            String username = AuthenticatedUserThreadLocal.getUsername();
            context.put("username", username);

            // paramsHash signs this macro's parameters and also keys the message scope.
            String paramsHash = MacroUtils.signature(params);
            context.put("paramsHash", paramsHash);

            context.put("confiFormsMessageScope", BaseAction.createScope(formName, paramsHash));

            Object copiedFromId = pageParams.get("copiedFromId");
            if (copiedFromId != null) {
                context.put("copiedFromId", copiedFromId);
            }
            setMacroIdToContext(conversionContext, context);

            context.put("showMetadata", true);

            // Caller-supplied dimensions win; otherwise explicit dimensions from params are used
            // if set. Failing both, they are calculated from the field definitions when the body
            // is blank or holds no form fields, or else from the body's custom layout of visible
            // fields.
            Object formDimensions = pageParams.get("formDimensions");
            if (formDimensions == null) {
                ConfiFormDimensions dimensions = MacroUtils.findFormDimensions(params);
                if (MacroUtils.isBlankBody(body) || !MacroUtils.hasConfiFormFields(conversionContext, body, xhtmlUtils, userMacroLibraryMacros, userServiceContext)) {
                    context.put("formDimensions", dimensions.isSet() ?
                            dimensions :
                            calculateFormDimensions(regEntry, fieldDefs, null, pageParams.get("admin") != null && Boolean.parseBoolean(pageParams.get("admin").toString()), BaseAction.FormMode.VIEW, userServiceContext));
                } else {
                    List<RegEntryViewer> fieldsToShow = ConfiFormEntryRegisterMacro.findFieldsToShow(fieldDefs, userServiceContext, conversionContext, body);
                    context.put("formDimensions", dimensions.isSet() ?
                            dimensions :
                            calculateFormDimensionsForCustomLayout(regEntry, fieldDefs, fieldsToShow, body, conversionContext, userServiceContext, BaseAction.FormMode.VIEW));
                }
            } else {
                context.put("formDimensions", formDimensions);
            }

            String restrictions = params.get("restrictions");
            if (StringUtils.isNotBlank(restrictions)) {
                // Restrictions may reference entry values, so they are expanded against the entry
                // before the user check; a restricted user gets empty output.
                restrictions = ValueFinder.applyContextDataVars(restrictions, regEntry, AuthenticatedUserThreadLocal.get(),
                        fieldDefs, false, true, userServiceContext);
                if (MacroUtils.isRestricted(restrictions, userAccessor, AuthenticatedUserThreadLocal.getUsername())) {
                    return Streamables.empty();
                }
            }

            boolean editMode = false;
            Object editModeParam = pageParams.get("editMode");
            // editMode is true only for an actual Boolean true; the string 'true' leaves it false.
            if (editModeParam instanceof Boolean && (Boolean) editModeParam) {
                editMode = true;
            }
            context.put("editMode", editMode);
            context.put("anonymous", isAnonymousUser());

            String hideIfMatchesFilter = params.get("hideIfMatches");

            // The entry is wrapped in a one-element list and run through the filter. Without
            // reverse, a match (non-empty result) hides the controls; with reverse=true, a
            // non-match hides them. E.g. a filter that rejects the entry gives an empty result, so
            // the controls show unless reverse is set.
            if (StringUtils.isNotBlank(hideIfMatchesFilter) && regEntry != null) {
                List<RegEntry> result = applyFilter(new ArrayList<RegEntry>(Collections.nCopies(1, regEntry)), hideIfMatchesFilter, fieldDefs, getPageIdFromContext(conversionContext), false, userServiceContext).getResult();
                boolean empty = result.isEmpty();
                boolean reverse = Boolean.parseBoolean(params.get("reverse"));
                if (reverse) {
                    empty = !empty;
                }
                if (!empty) {
                    return Streamables.empty();
                }
            }

            // Only with regControlLayout are the registration control's settings looked up on the
            // form page, for its afterLoadInit script and autoAlign flag.
            if (regControlLayout) {
                Map<String, String> regParams = MacroUtils.findRegistrationControlParams(conversionContext, formName, confiFormsPage.getBody(), xhtmlUtils, userMacroLibraryMacros, userServiceContext);
                String afterLoadInitScript = regParams != null ? regParams.get("afterLoadInit") : "";
                if (StringUtils.isNotBlank(afterLoadInitScript)) {
                    // The script reaches the context only when JavaScript is enabled in settings;
                    // otherwise a warning is stored in the session and the script is dropped.
                    if (confiFormsSettingsManager.isJavaScriptEnabled()) {
                        context.put("afterLoadInitHtml", afterLoadInitScript);
                    } else if (StringUtils.isNotBlank(afterLoadInitScript)) {
                        BaseAction.storeActionWarningsInSession(Arrays.asList("Executing JavaScript scripts through ConfiForms is disabled by administrators in your Confluence instance"));
                    }
                }

                boolean autoAlign = regParams != null && Boolean.parseBoolean(regParams.get("autoAlign"));
                if (autoAlign) {
                    context.put("autoAlignHtml", MacroUtils.getAutoAligningScript(formNameHash));
                }
            }

            // Hidden values render only when the caller supplied a List of definitions.
            context.put("otherValuesHtml", renderValuesToHidden(userServiceContext, permissionManager, userAccessor, pageParams.get("defsToRenderHidden"), regEntry));
        } catch (Exception e) {
            // Any failure while building the context, including the standalone-field exception,
            // becomes rendered error output instead of propagating.
            return renderError(context, e, userServiceContext);
        }
        // randomId is added only on the success path, after the try block.
        context.put("randomId", GeneralUtils.generateRandom());

        // compactMode=true selects the compact template; any other value or absence selects the
        // full one.
        return PerformanceTrackingVelocityRenderer.renderTemplate(Boolean.parseBoolean(params.get("compactMode")) ? TEMPLATE_NAME_EDIT_COMPACT : TEMPLATE_NAME_EDIT, context);
    }

    /**
     * Returns null when storagePageId is missing or not a number, because both the null
     * dereference and the parse failure are caught; e.g. '42' gives 42, 'abc' gives null.
     */
    public Long getStoragePageId(Map<Object, Object> pageParams) {
        try {
            return Long.parseLong(pageParams.get("storagePageId").toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Guards the shared register-macro renderer: a missing entry or a non-List value yields an
     * empty string, so callers can pass the raw page-context object.
     */
    public static String renderValuesToHidden(
            UserServiceContext userServiceContext,
            PermissionManager permissionManager,
            UserAccessor userAccessor,
            Object defsToRenderHidden,
            RegEntry regEntry) {
        if (regEntry == null || !(defsToRenderHidden instanceof List)) {
            return "";
        }
        return ConfiFormEntryRegisterMacro.renderValuesToHidden(userServiceContext, permissionManager, userAccessor, (List) defsToRenderHidden, regEntry);
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }

}
