/*
 * Renders one field of a form record as inline HTML inside a page. The record, the field
 * definitions and the forms page are read from the page context parameters, with fallbacks when
 * definitions or the forms page are absent. The field's definition is resolved and checked against
 * the current user's restrictions, edit or read-only mode is chosen, and the output is wrapped in
 * a span or div. When inline editing is allowed, an extra wrapper carries click handlers that call
 * client-side quick-edit functions. Errors are rendered as error output unless the page context
 * sets throwIfAlone, in which case they propagate.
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
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.action.ApplyFieldRulesAction;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryViewer;
import com.calnetor.confluence.plugins.confiforms.model.types.ActionButtonDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ActionButtonRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ActionMultiButtonRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.AutoRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.CommentRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DateRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.Select2RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SmartMultiRowEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TextRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.WysiwygRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FieldProperty;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class ConfiFormFieldMacro extends AbstractConfiFormMacro implements StreamableMacro {

    public final static String MACRO_NAME = "confiform-field";

    /**
     * Appended to the standalone-field message when throwIfAlone is set, so that exception's text
     * carries this marker.
     */
    public final static String STANDALONE_FIELD_ERROR = "_STANDALONE_FIELD_ERROR_";

    // ---------------------------------------------------------------------- Macro Implementation
    @Override
    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> parameters,
                          String body,
                          ConversionContext conversionContext)
            throws MacroExecutionException
    {
        // The string entry point delegates through the adapter to executeToStream, so both entry
        // points produce the same markup.
        return StreamableMacroAdapter.executeFromStream(this, parameters, body, conversionContext);
    }

    @Override
    @RequiresFormat(Format.Storage)
    public Streamable executeToStream(final Map<String, String> params,
                                      final Streamable macroBody,
                                      final ConversionContext conversionContext)
            throws MacroExecutionException
    {
        // Every render input comes from these page params: "entry" (the record), "entryDefs",
        // "formsPage", and flags such as editMode, showRequired, forFilterMacro, inlineEdit,
        // visible, confiFormsPage and throwIfAlone.
        Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
        RegEntry entry = (RegEntry) pageParams.get("entry");

        // In the editor preview with no record, a placeholder stands in for the field.
        if ("preview".equals(conversionContext.getPageContext().getOutputType()) && entry == null) {
            return Streamables.from(MacroUtils.createPlaceholder(MACRO_NAME, params));
        }

        // Missing definitions become an empty list, so the lookups below fall through to system
        // definitions or the text fallback.
        List<RegEntryDef> defs = (List<RegEntryDef>) pageParams.get("entryDefs");
        if (defs == null) {
            defs = new ArrayList<RegEntryDef>();
        }

        ConfiFormsPage formsPage = (ConfiFormsPage) pageParams.get("formsPage");
        if (formsPage == null) {
            // Without a forms page in the params, one is created from the page context with an
            // empty name so the user service context can still be built.
            formsPage = ConfiFormsPage.create(conversionContext.getPageContext(), "");
        }

        UserServiceContext userServiceContext = createUserServiceContext(formsPage);
        try {
            String fieldName = params.get("fieldName");
            String holdingFieldName = params.get("holdingFieldName");
            // A null or blank fieldName raises an error, which the outer catch renders unless
            // throwIfAlone is set.
            if (fieldName == null || fieldName.trim().isEmpty()) {
                throw new MacroExecutionException(BaseAction.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.nameRequired"));
            }

            // The name "*" is looked up as "_fts_".
            if ("*".equals(fieldName)) {
                fieldName = "_fts_";
            }

            boolean withLabel = Boolean.parseBoolean(params.get("withLabel"));
            boolean withTooltip = Boolean.parseBoolean(params.get("withTooltip"));
            String css = params.get("css");
            // Without a record the field renders nothing, or throws the standalone error when the
            // page param throwIfAlone parses as true.
            if (entry == null) {
                if (pageParams.get("throwIfAlone") != null && Boolean.parseBoolean(pageParams.get("throwIfAlone").toString())) {
                    throw new MacroExecutionException(BaseAction.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.standalone") + STANDALONE_FIELD_ERROR);
                }
                return Streamables.empty();
            }
            // The rest of the method reads a copy of the record bound to the user context.
            entry = ValueFinder.createCopyWithContext(entry, userServiceContext);
            try {
                // Lookup order is form definitions, then system definitions, methods and
                // functions, then context definitions loaded into defs, then a plain text
                // definition named after the field. After this block regEntryDef is never null.
                RegEntryDef regEntryDef = RegEntry.findRegEntryDef(fieldName, defs);
                if (regEntryDef == null) {
                    // undefined field. look for system, methods and custom functions
                    regEntryDef = RegEntryDef.fromSystemDefinition(fieldName, userServiceContext);
                }
                if (regEntryDef == null) {
                    ValueFinder.ensureContextDefsAreLoaded(defs, userServiceContext);
                    regEntryDef = RegEntry.findRegEntryDef(fieldName, defs);
                    if (regEntryDef == null) {
                        // undefined field. use some reasonable fallback.
                        regEntryDef = TextRegEntryDef.create(fieldName).setUserServiceContext(userServiceContext);
                    }
                }

                // Restrictions are applied to a copy of defs, with context data variables resolved
                // against the record. If the current user's filtered list no longer holds the
                // field, nothing is rendered.
                if (regEntryDef.hasRestrictions() || regEntryDef.hasEditRestrictions()) {
                    List<RegEntryDef> fieldDefs = new ArrayList<>(defs);
                    RegEntry finalEntry = entry;
                    MacroUtils.applyRestrictionsOnFields(
                        fieldDefs,
                        userAccessor,
                        AuthenticatedUserThreadLocal.getUsername(),
                        i -> ValueFinder.applyContextDataVars(i, finalEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext)
                    );
                    if (RegEntry.findRegEntryDef(fieldName, fieldDefs) == null) {
                        return Streamables.empty();
                    }
                }

                // fieldProperty's complexity, root name and function checks drive several
                // decisions below.
                FieldProperty fieldProperty = FieldProperty.create(fieldName);

                // File fields render nothing when the page param "visible" is false, unless
                // FieldProperty reports the name as complex.
                if (regEntryDef.isFile() && !isVisible(pageParams) && !fieldProperty.isComplex()) {
                    return Streamables.empty();
                }

                // For email output, comment fields switch off inline comments and use email
                // rendering.
                if ("email".equals(conversionContext.getOutputDeviceType()) && regEntryDef instanceof CommentRegEntryDef) {
                    ((CommentRegEntryDef)regEntryDef).setInlineCommentsEnabled(false);
                    ((CommentRegEntryDef)regEntryDef).setEmailRendering(true);
                }

                // editMode is set only by a Boolean true; a String "true" in the params does not
                // count.
                boolean editMode = false;
                {
                    Object edit = pageParams.get("editMode");
                    if (edit != null && edit instanceof Boolean && (Boolean) edit) {
                        editMode = true;
                    }
                }

                boolean forFilterMacro = false;
                {
                    Object forFilter = pageParams.get("forFilterMacro");
                    if (forFilter != null && forFilter instanceof Boolean && (Boolean) forFilter) {
                        forFilterMacro = true;
                    }
                }

                // showRequired needs an editMode key of any value, even false, plus a Boolean true
                // showRequired.
                boolean showRequired = false;
                {
                    Object edit = pageParams.get("editMode");
                    Object showReq = pageParams.get("showRequired");
                    if (edit != null && showReq != null && showReq instanceof Boolean && (Boolean) showReq) {
                        showRequired = true;
                    }
                }

                // Outside filter macros, edit mode is dropped for read-only fields that have edit
                // restrictions and for the reserved id, createdBy and created fields.
                if (!forFilterMacro) {
                    if (editMode && regEntryDef.hasEditRestrictions() && regEntryDef.isReadOnly()) {
                        editMode = false;
                    }

                    if (editMode && RegEntry.isSystemReserved(regEntryDef.getName(), true)
                        && ("id".equals(regEntryDef.getName()) || "createdBy".equals(regEntryDef.getName()) || "created".equals(regEntryDef.getName()))
                    ) {
                        editMode = false;
                    }
                }

                String filterEncoded = "";
                String filter = params.get("filter");
                // In edit mode a filter rewrites a copy of the definition through the field rules.
                // Any exception keeps the unfiltered definition.
                if (editMode && StringUtils.isNotBlank(filter)) {
                    try {
                        regEntryDef = ApplyFieldRulesAction.applyFilter(regEntryDef.copy(), userServiceContext, filter, regEntryDef.getName(), conversionContext, pageManager, null, entry, defs);
                    } catch (Exception ignore) {
                    }
                }
                // The filter is base64-encoded for the inline-edit handlers whether or not edit
                // mode is on.
                if (StringUtils.isNotBlank(filter)) {
                    filterEncoded = MacroUtils.base64Encode(filter);
                }

                // The required flag survives only when all four hold: label shown, field required,
                // edit mode and showRequired. Otherwise it is cleared on the definition.
                if (!(withLabel && regEntryDef.isRequired() && editMode && showRequired)) {
                    regEntryDef.setRequired(false);
                }

                boolean showLabelOnOwnLine = Boolean.parseBoolean(params.get("showLabelOnOwnLine"));

                // The label is the title plus ": ". overrideLabel replaces it, followed by a
                // space, only when withLabel is set.
                String r = withLabel ? regEntryDef.createLabelHtml(regEntryDef.getTitle() + ": "): "";
                String overrideLabel = params.get("overrideLabel");
                if (StringUtils.isNotBlank(overrideLabel) && withLabel) {
                    r = regEntryDef.createLabelHtml(overrideLabel) + " ";
                }

                // System definitions need the system defs loaded into defs before the value
                // lookup.
                if (regEntryDef.isSystem()) {
                    ValueFinder.ensureSystemDefsAreLoaded(defs, userServiceContext);
                }

                // Edit mode looks the value up by the definition's name, read mode by fieldName as
                // given. Both pass the collection-operation check on fieldName.
                String fieldValue = editMode ?
                    ValueFinder.lookupFieldValue(entry, regEntryDef.getName(), regEntryDef, defs, userServiceContext, ValueFinder.isFieldWithCollectionOperation(fieldName), true)
                    :
                    ValueFinder.lookupFieldValue(entry, fieldName, regEntryDef, defs, userServiceContext, ValueFinder.isFieldWithCollectionOperation(fieldName), true);

                boolean complexFieldName = fieldProperty.isComplex();
                // Action buttons render nothing in edit mode.
                if (editMode && regEntryDef instanceof ActionButtonDef) {
                    return Streamables.empty();
                }

                // Inline edit is requested by the macro param or the page param. It is dropped
                // when "confiFormsPage" holds no ConfiFormsPage, the name is complex, the name is
                // system reserved (strictness from settings), disableInlineEdit is set, or the
                // user is edit restricted.
                boolean inlineEdit = Boolean.parseBoolean(params.get("inlineEdit"))
                    || (pageParams.get("inlineEdit") != null && Boolean.parseBoolean(pageParams.get("inlineEdit").toString()));
                if (pageParams.get("confiFormsPage") == null || !(pageParams.get("confiFormsPage") instanceof ConfiFormsPage)) {
                    inlineEdit = false;
                }
                if (inlineEdit && complexFieldName) {
                    inlineEdit = false;
                }
                if (inlineEdit && RegEntry.isSystemReserved(fieldName, confiFormsSettingsManager.isStrictFormValidationEnforced())) {
                    inlineEdit = false;
                }
                if (Boolean.parseBoolean(params.get("disableInlineEdit"))) {
                    inlineEdit = false;
                }
                if (inlineEdit && regEntryDef.hasEditRestrictions()) {
                    RegEntry finalEntry = entry;
                    List<RegEntryDef> finalDefs = defs;
                    boolean editRestricted = MacroUtils.isEditRestricted(
                        regEntryDef,
                        userAccessor,
                        AuthenticatedUserThreadLocal.getUsername(),
                        i -> ValueFinder.applyContextDataVars(i, finalEntry, AuthenticatedUserThreadLocal.get(), finalDefs, false, true, userServiceContext),
                        true
                    );
                    if (editRestricted) {
                        inlineEdit = false;
                    }
                }

                // show buttons in readonly mode if there are actual restrictions
                if ((regEntryDef instanceof ActionMultiButtonRegEntryDef || regEntryDef instanceof ActionButtonRegEntryDef) && regEntryDef.hasEditRestrictions()) {
                    RegEntry finalEntry = entry;
                    List<RegEntryDef> finalDefs = defs;
                    boolean editRestricted = MacroUtils.isEditRestricted(
                        regEntryDef,
                        userAccessor,
                        AuthenticatedUserThreadLocal.getUsername(),
                        i -> ValueFinder.applyContextDataVars(i, finalEntry, AuthenticatedUserThreadLocal.get(), finalDefs, false, true, userServiceContext),
                        true
                    );
                    if (editRestricted) {
                        regEntryDef.setReadOnly(true);
                    }
                }
                // showLabelOnOwnLine only adds a line break after a non-blank label.
                if (StringUtils.isNotBlank(r) && showLabelOnOwnLine) {
                    r = r + "<br/>";
                }

                // Block content gets a div, otherwise a span. Because && binds tighter than ||,
                // Select2 needs a div only in edit mode.
                String wrappingTag = "span";
                if (regEntryDef instanceof WysiwygRegEntryDef || regEntryDef.isHtml() || regEntryDef instanceof SmartMultiRowEntryDef
                    || fieldProperty.endsWithFunction("queryAndRender") || regEntryDef instanceof Select2RegEntryDef && editMode)
                {
                    wrappingTag = "div";
                }

                boolean hideIfEmpty = Boolean.parseBoolean(params.get("hideIfEmpty"));
                String messageToShowWhenEmpty = params.get("messageToShowWhenEmpty");

                // Complex names count as empty when the value is blank; other names use the
                // definition's own empty test. This branch runs only if hideIfEmpty or a message
                // is set. In read mode the sanitized message is shown, or nothing, while edit mode
                // carries on to render the editor.
                if ((complexFieldName ? StringUtils.isBlank(fieldValue) : regEntryDef.isEmptyValue(fieldValue))
                    && (hideIfEmpty || StringUtils.isNotBlank(messageToShowWhenEmpty))
                )
                {
                    if (StringUtils.isNotBlank(messageToShowWhenEmpty) && !editMode) {
                        return Streamables.from((inlineEdit ? getWrappingDiv(wrappingTag, conversionContext, (ConfiFormsPage) pageParams.get("confiFormsPage"), entry.getId(), fieldName, filterEncoded) : "")
                            + "<" + wrappingTag + " class=\"i_holdingrow_" + StringEscapeUtils.escapeHtml(fieldProperty.getRootName()) + "\" " + RegEntryDef.prepareCssAsStyle(css) + " ><span>" + GeneralUtils.xssOWASPSafe(messageToShowWhenEmpty) + "</span></" + wrappingTag + ">"
                            + (inlineEdit ? "&nbsp;</" + wrappingTag + ">" : "")
                        );
                    }
                    if (!editMode) {
                        return Streamables.empty();
                    }
                }

                // With hideIfMatches set, a view rule is built from the definition. If the viewer
                // reports the record's view as restricted, read mode renders nothing.
                String hideIfMatches = params.get("hideIfMatches");
                if (StringUtils.isNotBlank(hideIfMatches)) {
                    boolean reverse = Boolean.parseBoolean(params.get("reverse"));
                    ConfiFormField field = ConfiFormField.toField(regEntryDef, hideIfEmpty, hideIfMatches, reverse);
                    if (!new RegEntryViewer(regEntryDef, defs, field, userServiceContext).isNotRestrictedView(entry) && !editMode) {
                        return Streamables.empty();
                    }
                }

                // showRaw returns the looked-up value as is, without wrapper or label.
                if (Boolean.parseBoolean(params.get("showRaw"))) {
                    return Streamables.from(fieldValue);
                }

                boolean dontShowDescription = Boolean.parseBoolean(params.get("dontShowDescription"));
                // Auto fields show the record's numeric record id, unless the name is complex.
                if (regEntryDef instanceof AutoRegEntryDef && !fieldProperty.isComplex()) {
                    fieldValue = String.valueOf(entry.getRecordId());
                }

                if (StringUtils.isNotBlank(css)) {
                    regEntryDef.setCss(css);
                }
                // The definition name is prefixed with the holding field and "__"; for example,
                // "rows" and "qty" give "rows__qty". This changes the name toHtml uses.
                if (StringUtils.isNotBlank(holdingFieldName)) {
                    regEntryDef.setName(holdingFieldName + "__" + regEntryDef.getName());
                }

                String overrideFormat = params.get("overrideFormat");
                // The output is the outer wrapper and label, then the optional inline-edit
                // wrapper. Edit mode adds the editor HTML with its description. Read mode adds
                // read-only HTML, formatted through a text definition when overrideFormat is set,
                // otherwise through the transformed definition. Tooltips are dropped for complex
                // names.
                return Streamables.from("<" + wrappingTag + " class=\"i_holdingrow_" + StringEscapeUtils.escapeHtml(fieldProperty.getRootName()) + "\" " + RegEntryDef.prepareCssAsStyle(css) + " >" + r
                        + ((inlineEdit ? getWrappingDiv(wrappingTag, conversionContext, (ConfiFormsPage) pageParams.get("confiFormsPage"), entry.getId(), fieldName, filterEncoded) : ""))
                        + (
                            editMode ?
                            regEntryDef.toHtml(fieldValue, (dontShowDescription ? "" : getDescription(regEntryDef))) : (
                                StringUtils.isNotBlank(overrideFormat) ?
                                    regEntryDef.toTextRegEntryDef(false).toReadOnlyHtml(tryToFormatToPattern(regEntryDef, fieldValue, overrideFormat, userServiceContext), css, withTooltip)
                                    :
                                    ValueFinder.transformRegEntryDefIfRequired(userServiceContext, regEntryDef, fieldProperty).toReadOnlyHtml(fieldValue, css, !fieldProperty.isComplex() && withTooltip)
                            )
                        )
                        + (inlineEdit ? "&nbsp;</" + wrappingTag + ">" : "")
                        + "</" + wrappingTag + ">");
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException is rethrown as a MacroExecutionException so the
                // outer handler deals with it the same way.
                throw new MacroExecutionException(e.getMessage());
            }
        }
        catch (MacroExecutionException e) {
            // With throwIfAlone set to true the error propagates; otherwise it is rendered through
            // a default Velocity context.
            if (pageParams.get("throwIfAlone") != null && Boolean.parseBoolean(pageParams.get("throwIfAlone").toString())) {
                throw e;
            }
            return renderError(GeneralUtils.createDefaultVelocityContext(), e, userServiceContext);
        }
    }

    /**
     * Builds a JavaScript call string with each string argument escaped for JavaScript; the caller
     * then HTML-escapes it for the attribute. A null storagePageId prints as "null", and a null
     * filter becomes an empty string.
     */
    private String getInlineEditor(long pageId, Long storagePageId, String formName, String entryId, String fieldName, String filter) {
        return "showQuickEdit('" + pageId + "', '" + storagePageId + "', '" + StringEscapeUtils.escapeJavaScript(formName) + "', '" + StringEscapeUtils.escapeJavaScript(entryId) + "', '" + StringEscapeUtils.escapeJavaScript(fieldName) + "', this, '" + StringEscapeUtils.escapeJavaScript(GeneralUtils.unnullify(filter)) + "')";
    }
    /**
     * Takes the same arguments but calls showQuickEditWithCheck. getWrappingDiv binds this one to
     * single click and the unchecked variant to double click.
     */
    private String getInlineEditorWithCheck(long pageId, Long storagePageId, String formName, String entryId, String fieldName, String filter) {
        return "showQuickEditWithCheck('" + pageId + "', '" + storagePageId + "', '" + StringEscapeUtils.escapeJavaScript(formName) + "', '" + StringEscapeUtils.escapeJavaScript(entryId) + "', '" + StringEscapeUtils.escapeJavaScript(fieldName) + "', this, '" + StringEscapeUtils.escapeJavaScript(GeneralUtils.unnullify(filter)) + "')";
    }

    /**
     * Returns only the opening tag; the caller closes it with "&nbsp;</tag>". The page id is the
     * rendering page's entity id, while the storage page id and form name come from the forms
     * page.
     */
    private String getWrappingDiv(String wrappingTag, ConversionContext conversionContext, ConfiFormsPage confiFormsPage, String entryId, String fieldName, String filterEncoded) {
        String inlineEditor = getInlineEditor(conversionContext.getPageContext().getEntity().getId(), confiFormsPage.getStoragePageId(), confiFormsPage.getFormName(), entryId, fieldName, filterEncoded);
        String inlineEditorWithCheck = getInlineEditorWithCheck(conversionContext.getPageContext().getEntity().getId(), confiFormsPage.getStoragePageId(), confiFormsPage.getFormName(), entryId, fieldName, filterEncoded);
        return "<" + wrappingTag + " class=\"cf_hb cfgrid\" style=\"display:inline-block\" data-field-id=\"" + StringEscapeUtils.escapeHtml(fieldName) + "\" ondblclick=\"" + StringEscapeUtils.escapeHtml(inlineEditor) + "\" onclick=\"" + StringEscapeUtils.escapeHtml(inlineEditorWithCheck) + "\">";
    }

    /**
     * A blank format keeps the value. An http or https format turns the value into an escaped link
     * to that URL. Date definitions are formatted in the user's or the default time zone, as the
     * definition chooses. Everything else goes through number formatting with the user's locale.
     */
    private String tryToFormatToPattern(RegEntryDef def, String fieldValue, String format, UserServiceContext userServiceContext) {
        if (StringUtils.isBlank(format)) {
            return fieldValue;
        }
        if (format.startsWith("https://") || format.startsWith("http://")) {
            return "<a href=\"" + StringEscapeUtils.escapeHtml(format) + "\">" + StringEscapeUtils.escapeHtml(fieldValue) + "</a>";
        }
        return def instanceof DateRegEntryDef ?
            ValueFinder.try2ConvertAndFormatToDate(
                fieldValue,
                format,
                userServiceContext,
                false,
                (((DateRegEntryDef) def).isInUserTimeZone() ? userServiceContext.getUserTimeZoneId() : userServiceContext.getTimeZoneId())
            ) :
            ValueFinder.try2ConvertAndFormatToNumber(fieldValue, format, ValueFinder.getLocale(userServiceContext, false));
    }

    /**
     * The description sits in a div with id "i_desc_" plus the escaped name, and the description
     * text is inserted unescaped.
     */
    private String getDescription(RegEntryDef def) {
        return def.isDescriptionSet() ? ("<div class=\"description\" id=\"i_desc_" + StringEscapeUtils.escapeHtml(def.getName()) + "\">" + def.getDescription() + "</div>") : "";
    }

    /**
     * A missing "visible" counts as visible. Any other value is visible only if its string parses
     * as true, ignoring case.
     */
    private boolean isVisible(Map<Object, Object> pageParams) {
        Object visible = pageParams.get("visible");
        if (visible == null) {
            return true;
        }
        return Boolean.parseBoolean(visible.toString());
    }

    /**
     * Joins entries as "name[type]" with ", ", for example "a[text], b[date]". A null or empty
     * list gives a fixed message instead.
     */
    private String getFieldDefsAsString(List<RegEntryDef> defs) {
        StringBuilder sb = new StringBuilder();
        if (defs != null && !defs.isEmpty()) {
            for (RegEntryDef def: defs) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(def.getName()).append("[").append(def.getType()).append("]");
            }
        }
        return sb.length() == 0 ? "No definitions were found. Form has no fields defined?" : "Available field definitions are: " + sb.toString();
    }
    // ---------------------------------------------------------------------------------------------

    @Override
    public Macro.BodyType getBodyType() {
        // The macro takes no body.
        return Macro.BodyType.NONE;
    }

    @Override
    public Macro.OutputType getOutputType() {
        // Output is inline, so it can sit within text.
        return Macro.OutputType.INLINE;
    }

}
