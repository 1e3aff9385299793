/*
 * Renders the items of a smart multi-row field. This is either one blank item for adding a row, or
 * one item per stored entry id, with each item rendered from a single shared Velocity context and
 * appended to readyHtml. execute first checks view rights; without them, nothing is rendered and
 * readyHtml ends up empty. Field definitions are narrowed to the requested names. Each item gets a
 * random id joined to the field name as its holding-field name, and definition copies are renamed
 * with that prefix. For type "register", each item also gets a custom layout built from the form's
 * registration control. Exceptions are logged, and the HTML built so far is kept.
 */
package com.calnetor.confluence.plugins.confiforms.action.standalone;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.xwork.ParameterSafe;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormEntryRegisterMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.MultiRowHelper;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryViewer;
import com.calnetor.confluence.plugins.confiforms.model.types.InfoPanelRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SmartConfiQueryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SmartMultiRowEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.RandomIdGenerator;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

/**
 * Access is not restricted here; the only check is the view-rights test inside execute.
 */
@UnrestrictedAccess
public class RenderMultiRowContentsAction extends BaseAction {

    public static final String TEMPLATE_NAME = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/")
            + "/templates/multirow/multi-row-item.vm";

    protected String readyHtml;
    protected String formName;
    protected String fields;
    protected String values;
    /**
     * Defaults to "table"; setType also turns any type that SmartConfiQueryDef does not support
     * back into "table".
     */
    protected String type = "table";

    protected String fieldName;
    /**
     * Accepts either a JSON array of ids or a comma-separated list.
     */
    protected String entryIds;
    protected boolean refresh;
    protected boolean addOnTop;

    public String getReadyHtml() {
        return readyHtml;
    }

    public String getFormName() {
        return formName;
    }

    public String getFields() {
        return fields;
    }

    public String getValues() {
        return values;
    }

    public String getType() {
        return type;
    }

    public String getFilterEncoded() {
        // A blank values string gives an empty filter; otherwise the "id:x OR id:y" expression
        // from getFilterExpression is Base64-encoded.
        return StringUtils.isBlank(values) ? "" : MacroUtils.base64Encode(RenderMultiRowContentsAction.getFilterExpression(values));
    }

    @ParameterSafe
    public void setFormName(String formName) {
        this.formName = formName;
    }

    @ParameterSafe
    public void setFields(String fields) {
        this.fields = fields;
    }

    @ParameterSafe
    public void setValues(String values) {
        this.values = values;
    }

    @ParameterSafe
    public void setAddOnTop(boolean addOnTop) {
        this.addOnTop = addOnTop;
    }

    public String getFieldName() {
        return fieldName;
    }

    @ParameterSafe
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @ParameterSafe
    public void setEntryIds(String entryIds) {
        this.entryIds = entryIds;
    }

    @ParameterSafe
    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    @ParameterSafe
    public void setType(String type) {
        // A value that is not supported is replaced rather than rejected, so later "register"
        // checks see only supported types or "table".
        this.type = SmartConfiQueryDef.isSupportedType(type) ? type : "table";
    }

    public String execute() throws Exception {
        // Same parsing as the edit action: request order is kept and duplicates are dropped.
        Set<String> fieldNames = new LinkedHashSet<String>(Arrays.asList(GeneralUtils.unnullify(fields).split(",")));
        AbstractPage page = getPage();
        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, formName));

        boolean withViewRights = AbstractConfiFormMacro.isWithViewRights(formName, permissionManager, userMacroLibraryManager.getUserMacros(), xhtmlUtils, userServiceContext, confiFormsSettingsManager, page);
        if (!withViewRights) {
            // Nulling the page skips the whole rendering block, so an unauthorised call still
            // returns "success", but with empty HTML.
            page = null;
        }
        StringBuilder sb = new StringBuilder();
        if (page != null) {
            try {
                ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
                Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
                context.put("registrationFormName", formName);
                context.put("actionPageId", getActionPageId());
                context.put("storagePageId", page.getIdAsString());
                context.put("renderNewItemBlockOnTop", addOnTop);
                context.put("withSetFocus", true);
                context.put("refFormName", formName);
                context.put("fieldName", fieldName);
                context.put("refPageId", page.getIdAsString());
                context.put("fieldNames", fieldNames);
                context.put("fieldNamesList", fields);
                context.put("pageTitle", page.getSpaceKey() + ":" + page.getTitle());
                context.put("type", type);
                context.put("fsm", new ConfiFormFieldValuesFormatter(userServiceContext.getFormatSettingsManager(), userServiceContext.getLocaleManager()));
                List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, page.getBodyAsString(), userServiceContext, false);
                MacroUtils.applyRestrictionsOnFields(fieldDefs, userServiceContext.getStorageManager().getUserAccessor(), AuthenticatedUserThreadLocal.getUsername());

                // drop info panels and, unless the type is "register", all fields that were not requested
                fieldDefs.removeIf(def -> def instanceof InfoPanelRegEntryDef
                    || (!"register".equals(type) && !fieldNames.contains(def.getName())));

                // nesting of smart multi-row fields is not supported
                if (fieldDefs.stream().anyMatch(rd -> rd instanceof SmartMultiRowEntryDef)) {
                    // The early return leaves only this warning in readyHtml; no items are
                    // rendered.
                    readyHtml = asWarningMessage("ConfiForms Smart multi-row field does not support using of other multi-row fields in the configuration." +
                            " Nesting of Smart multi-rows is not supported");
                    return "success";
                }

                context.put("multiRowHelper", new MultiRowHelper(fieldName));//this instance is shared by all rendered rows

                context.put("withEditControls", false);
                context.put("withLookup", false);

                // A blank entryIds with refresh off gives one blank item. Turning refresh on
                // forces the loading branch even when there are no ids.
                if (StringUtils.isBlank(entryIds) && !refresh) {
                    String randomId = new RandomIdGenerator().get();
                    // A fresh random id per item keeps items distinct on one page. For example,
                    // random id "x1" and field "items" give the holding name "x1items", and a
                    // definition "qty" is copied as "x1items__qty".
                    String holdingFieldName = randomId + fieldName;
                    List<RegEntryViewer> fieldsToShow = setHoldingField(fieldNames, userServiceContext, fieldDefs, holdingFieldName);
                    // Only the renamed copies go into the context; the local fieldDefs keep their
                    // original names, so each item is decorated from the same base.
                    context.put("fieldDefs", decorateWithHoldingField(fieldDefs, holdingFieldName));
                    context.put("fields", fieldsToShow);
                    RegEntry emptyEntry = new RegEntry();
                    context.put("entry", emptyEntry);
                    context.put("randomFormId", randomId);
                    if ("register".equals(type)) {
                        context.put("holdingFieldName", holdingFieldName);
                        // The custom layout gets the undecorated definitions plus the holding
                        // name, which it applies to the control body itself.
                        context.put("customLayoutHtml", renderCustomLayout(emptyEntry, formName, holdingFieldName, page, fieldDefs, userServiceContext));
                    }
                    sb.append(PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_NAME, context));
                } else {
                    //load entries:
                    Set<String> idsToLoad = new LinkedHashSet<String>();
                    // Blank ids are skipped in both formats, and the LinkedHashSet drops repeats
                    // in order, so "a,,a,b" loads a then b.
                    if (GeneralUtils.isJSONArray(entryIds)) {
                        JSONArray objects = new JSONArray(entryIds);
                        for (int i = 0; i < objects.length(); i++) {
                            String id = objects.getString(i);
                            if (StringUtils.isNotBlank(id)) {
                                idsToLoad.add(id);
                            }
                        }
                    } else {
                        for (String id : entryIds.split(",")) {
                            if (StringUtils.isNotBlank(id)) {
                                idsToLoad.add(id);
                            }
                        }
                    }
                    for (String id : idsToLoad) {
                        if (StringUtils.isNotBlank(id)) {
                            RegEntry entry = userServiceContext.getStorageManager().findById(page, formName, id);
                            // An id with no stored entry produces no output, so the number of
                            // items can be smaller than the number of ids.
                            if (entry != null) {
                                String randomId = new RandomIdGenerator().get();
                                String holdingFieldName = randomId + fieldName;
                                List<RegEntryViewer> fieldsToShow = setHoldingField(fieldNames, userServiceContext, fieldDefs, holdingFieldName);
                                // The same context is reused, and these keys are overwritten per
                                // entry, so each render sees only the current item's values.
                                context.put("fieldDefs", decorateWithHoldingField(fieldDefs, holdingFieldName));
                                context.put("fields", fieldsToShow);
                                context.put("entry", entry);
                                context.put("randomFormId", randomId);
                                if ("register".equals(type)) {
                                    context.put("holdingFieldName", holdingFieldName);
                                    context.put("customLayoutHtml", renderCustomLayout(entry, formName, holdingFieldName, page, fieldDefs, userServiceContext));
                                }
                                sb.append(PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_NAME, context));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends rendering, but items already appended to sb still reach
                // readyHtml.
                ConfiLogger.logWarnOnDebug("Template for smart multi-row field cannot be rendered", e);
            }
        }
        readyHtml = sb.toString();
        return "success";
    }

    /**
     * Wraps the message in AUI warning markup inside an action-messages container; the text is
     * inserted as given.
     */
    private static String asWarningMessage(String message) {
        StringBuilder sb = new StringBuilder();
        sb.append("<div id=\"action-messages\">\n")
                .append("<div class=\"aui-message aui-message-warning shadowed\">").append(message).append("</div>\n")
                .append("</div>");
        return sb.toString();
    }

    /**
     * Finds the registration control body for the form in the page. If it is non-blank and holds
     * form fields, its fields are renamed with the holding name and the form body is rendered for
     * the entry. Otherwise a warning template is rendered with a fixed message.
     */
    public static String renderCustomLayout(RegEntry entry, String formName, String holdingFieldName, AbstractPage page, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext) throws Exception {
        ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());

        Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
        XhtmlContent xhtmlUtils = userServiceContext.getXhtmlUtils();
        String registrationControlBody = MacroUtils.findRegistrationControlBody(conversionContext, formName, page.getBodyAsString(), xhtmlUtils, userMacroLibraryMacros, userServiceContext);
        if (!StringUtils.isBlank(registrationControlBody) && MacroUtils.hasConfiFormFields(conversionContext, registrationControlBody, xhtmlUtils, userMacroLibraryMacros, userServiceContext)) {
            registrationControlBody = MacroUtils.decorateWithHoldingFieldName(registrationControlBody, holdingFieldName, conversionContext, xhtmlUtils);
            return ConfiFormEntryRegisterMacro.renderFormBody(xhtmlUtils, entry, page, registrationControlBody, fieldDefs, true, true, "", userServiceContext, conversionContext, userMacroLibraryMacros, false);
        }
        Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
        context.put("warningMessageHtml", "Could not find ConfiForms Registrations Control (FormView) macro inside the ConfiForms Form Definition macro to use as a default layout");
        return PerformanceTrackingVelocityRenderer.getRenderedTemplate(ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/warning.vm", context);
    }

    /**
     * Iterates fieldDefs rather than fieldNames, so viewers follow definition order, not request
     * order. Each viewer is tagged with the item's holding name. The contains check matters for
     * "register", where fieldDefs still hold fields that were not requested.
     */
    public static List<RegEntryViewer> setHoldingField(Set<String> fieldNames, UserServiceContext userServiceContext, List<RegEntryDef> fieldDefs, String holdingFieldName) {
        List<RegEntryViewer> fieldsToShow = new ArrayList<RegEntryViewer>();
        for (RegEntryDef def : fieldDefs) {
            if (fieldNames.contains(def.getName())) {
                RegEntryViewer entryViewer = new RegEntryViewer(def, fieldDefs, ConfiFormField.toField(def, false, "", false), userServiceContext);
                entryViewer.setHoldingFieldName(holdingFieldName);
                fieldsToShow.add(entryViewer);
            }
        }
        return fieldsToShow;
    }


    /**
     * Renames copies, prefixing with the holding name and "__", so the passed-in definitions keep
     * their names for later items.
     */
    public static List<RegEntryDef> decorateWithHoldingField(List<RegEntryDef> fieldDefs, String fieldName) {
        List<RegEntryDef> defs = new ArrayList<RegEntryDef>();
        for(RegEntryDef def : fieldDefs) {
            RegEntryDef copy = def.copy();
            copy.setName(fieldName + "__" + def.getName());
            defs.add(copy);
        }
        return defs;
    }

    /**
     * Turns off the generic view-permission requirement; execute applies its own form-level check
     * instead.
     */
    public boolean isViewPermissionRequired() {
        return false;
    }

    public boolean isPermitted() {
        // Always permits the call; rights are decided only by the view check in execute.
        return true;
    }

    /**
     * Turns a comma list of ids into an OR filter, skipping blanks and repeats, so "a,b,,a" gives
     * "id:a OR id:b" and a blank input gives "".
     */
    public static String getFilterExpression(String values) {
        if (StringUtils.isBlank(values)) {
            return "";
        }
        Set<String> valuesSet = new LinkedHashSet<String>(Arrays.asList(GeneralUtils.unnullify(values).split(",")));
        StringBuilder sb = new StringBuilder();
        for (String id : valuesSet) {
            if (StringUtils.isNotBlank(id)) {
                if (sb.length() > 0) {
                    sb.append(" OR ");
                }
                sb.append("id:").append(id);
            }
        }
        return sb.toString();
    }


}
