/*
 * Renders an editable multi-row field whose value is a list of ids of entries stored in another
 * form. asHtml writes a hidden input holding the ids, with an onchange hook that refreshes the
 * pane. It then loads each referenced entry from the source page, optionally sorts them, renders
 * each through the multi-row contents template under its own holding field name, and wraps the
 * rows in a card, register or table template. With lookup enabled, every entry of the source form
 * is also serialised into a JSON list of id and label pairs. The read-only view reuses the
 * parent's query rendering, with getFilter turning the stored ids into a filter expression.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.action.standalone.RenderMultiRowContentsAction;
import com.calnetor.confluence.plugins.confiforms.model.MultiRowHelper;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueReference;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryViewer;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.RandomIdGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SmartMultiRowEntryDef extends SmartConfiQueryDef {

    /**
     * Filter returned by getFilter when the value is blank or yields no ids, in place of one built
     * from ids.
     */
    public static final String FILTER_EXPRESSION_MATCHES_NOTHING = "!*";
    private boolean withLookup;
    private boolean renderNewItemBlockOnTop;
    /**
     * Defaults to true; renderForm(false) clears it, and the flag is passed straight to the
     * template.
     */
    private boolean renderForm = true;

    protected SmartMultiRowEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                    String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String asReadOnlyHtml(String value, String cssStyle, boolean withDescriptionAsTooltip) {
        // Calls the parent's asHtml explicitly, so the read-only view is the query view narrowed
        // by getFilter below, not this class's editable rendering.
        return super.asHtml(value);
    }

    @Override
    protected String getFilter(String value) {
        if (StringUtils.isBlank(value)) {
            return FILTER_EXPRESSION_MATCHES_NOTHING;
        }

        // Spaces become commas before parsing, e.g. "a b" becomes "a,b", so space-separated ids
        // are read like comma-separated ones.
        value = String.join(",", value.split(" "));

        MultiValueHolder multiValueHolder = new MultiValueHolder(value, false);
        if (multiValueHolder.isEmpty()) {
            return FILTER_EXPRESSION_MATCHES_NOTHING;
        }

        // The ids are joined with commas and escaped before RenderMultiRowContentsAction builds
        // the filter expression from them.
        String valuesList = GeneralUtils.xssSafe(String.join(",", multiValueHolder.getIds()));
        return RenderMultiRowContentsAction.getFilterExpression(valuesList);
    }

    @Override
    protected String asHtml(String value) {
        // The parsed ids feed both the hidden input's value attribute and the entry lookups below.
        MultiValueHolder multiValueHolder = new MultiValueHolder(value, false);
        RegEntryValueReference smartDefRef = getSmartDefRef();
        String formName = smartDefRef.getFormName();
        String pageId = smartDefRef.getPageId();
        Set<String> fieldNames = new LinkedHashSet<>(Arrays.asList(GeneralUtils.unnullify(smartDefRef.getFieldName()).split(",")));

        // If no page has that id, the try block is skipped and only the hidden input is returned.
        AbstractPage page = userServiceContext.getPageManager().getPage(Long.parseLong(pageId));
        Collection<String> storedIds = multiValueHolder.getIds();

        // The hidden input carries the ids and, on change, calls a client-side refresh with the
        // field, form, page id, field list, render type and placement flag, each string escaped
        // and the page id inserted unquoted; no value attribute is written when there are no ids.
        String hidden = "<input data-type=\"smartmultirow\" " + getCssAsStyle(css) + " type=\"hidden\" " +
                "id=\"i_" + name + "\" " +
                "name=\"" + name + "\" " +
                "class=\"text large-field\" " +
                "title=\"" + GeneralUtils.escapeXml(title) + "\" " +
                " onchange=\"cfRefreshMultiRowPane(this, '" + GeneralUtils.xssSafe(getName()) + "', '" + GeneralUtils.xssSafe(formName) + "', " + pageId + ", '" + GeneralUtils.xssSafe(String.join(",", fieldNames)) + "', '" + GeneralUtils.xssSafe(getRenderType()) + "', " + renderNewItemBlockOnTop + ")\"" + (multiValueHolder.isEmpty() ? "" : (" value=\"" + GeneralUtils.xssSafe(String.join(",", storedIds)) + "\"")) +
                "/>";

        StringBuilder rendered = new StringBuilder(hidden);

        if (page != null) {
            try {
                ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
                Map<String, Object> velocityContext = GeneralUtils.createDefaultVelocityContext();
                velocityContext.put("registrationFormName", formName);
                // Actions target the page held by the service context when one is set, otherwise
                // the source page id.
                velocityContext.put("actionPageId", userServiceContext.getConfiFormsPage() == null ? pageId : userServiceContext.getConfiFormsPage().getPageId());
                velocityContext.put("storagePageId", page.getIdAsString());
                velocityContext.put("renderNewItemBlockOnTop", renderNewItemBlockOnTop);
                velocityContext.put("withSetFocus", false);
                velocityContext.put("renderForm", renderForm);
                velocityContext.put("withLookup", withLookup);
                velocityContext.put("fieldNames", fieldNames);
                velocityContext.put("fieldName", getName());
                velocityContext.put("refFormName", formName);
                velocityContext.put("refPageId", pageId);
                velocityContext.put("fieldNamesList", String.join(",", fieldNames));
                // Overwritten per entry further down with that entry's random id.
                velocityContext.put("randomFormId", "cf" + GeneralUtils.generateRandom());
                velocityContext.put("fsm", new ConfiFormFieldValuesFormatter(userServiceContext.getFormatSettingsManager(), userServiceContext.getLocaleManager()));

                List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, page.getBodyAsString(), userServiceContext, false);
                MacroUtils.applyRestrictionsOnFields(fieldDefs, userServiceContext.getStorageManager().getUserAccessor(), AuthenticatedUserThreadLocal.getUsername());
                fieldDefs.removeIf(def -> (def instanceof InfoPanelRegEntryDef) || (!"register".equals(getRenderType()) && !fieldNames.contains(def.getName())));

                // Only listed fields are checked: an action button, multi-button or nested smart
                // multi-row among them aborts rendering and returns the warning template alone,
                // without the hidden input.
                for (RegEntryDef def : fieldDefs) {
                    if (fieldNames.contains(def.getName())) {
                        if (def instanceof ActionButtonRegEntryDef || def instanceof ActionMultiButtonRegEntryDef) {
                            velocityContext.put("warningMessageHtml", "ConfiForms Smart multi-row field does not support using of 'action button' fields at the moment");
                            return PerformanceTrackingVelocityRenderer.getRenderedTemplate(ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/warning.vm", velocityContext);
                        } else if (def instanceof SmartMultiRowEntryDef) {
                            velocityContext.put("warningMessageHtml", "ConfiForms Smart multi-row field does not support using of other multi-row fields in the configuration. Nesting of Smart multi-rows is not supported");
                            return PerformanceTrackingVelocityRenderer.getRenderedTemplate(ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/warning.vm", velocityContext);
                        }
                    }
                }

                velocityContext.put("withEditControls", false);
                velocityContext.put("multiRowHelper", new MultiRowHelper(getName()));
                // Headers are built with an empty holding field name, unlike the per-entry rows
                // below.
                velocityContext.put("headers", RenderMultiRowContentsAction.setHoldingField(fieldNames, userServiceContext, fieldDefs, ""));

                StringBuilder renderedMultiRowsHtml = new StringBuilder();
                // card and register choose their own layout templates; any other type, including
                // null, uses the table template.
                String templateName = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + ("card".equals(getRenderType()) ? "/templates/multirow/multi-row-as-card.vm" : ("register".equals(getRenderType()) ? "/templates/multirow/multi-row-as-register.vm" : "/templates/multirow/multi-row-as-table.vm"));

                // Blank ids are skipped and ids with no stored entry are dropped, so there can be
                // fewer rendered rows than ids in the hidden input.
                List<RegEntry> storedEntries = new ArrayList<>();
                for (String id : storedIds) {
                    if (StringUtils.isNotBlank(id)) {
                        RegEntry byId = userServiceContext.getStorageManager().findById(page, formName, id);
                        if (byId != null) {
                            storedEntries.add(byId);
                        }
                    }
                }

                // Sorting runs only when a sort field is set; otherwise rows follow the order of
                // ids in the value.
                if (StringUtils.isNotBlank(sortedBy)) {
                    StorageManager.sort(storedEntries, sortedBy, fieldDefs, userServiceContext);
                }

                // One Velocity context is reused and overwritten for each entry; a fresh random id
                // builds each row's holding field name, e.g. random id R and field items give
                // Ritems, so each row's decorated fields get their own names.
                for (RegEntry byId : storedEntries) {
                    velocityContext.put("type", getRenderType());
                    String randomId = new RandomIdGenerator().get();
                    String holdingFieldName = randomId + getName();
                    List<RegEntryViewer> fieldsToShow = RenderMultiRowContentsAction.setHoldingField(fieldNames, userServiceContext, fieldDefs, holdingFieldName);
                    velocityContext.put("fieldDefs", RenderMultiRowContentsAction.decorateWithHoldingField(fieldDefs, holdingFieldName));
                    velocityContext.put("fields", fieldsToShow);
                    velocityContext.put("entry", byId);
                    velocityContext.put("randomFormId", randomId);
                    if ("register".equals(getRenderType())) {
                        velocityContext.put("holdingFieldName", holdingFieldName);
                        // Register mode also renders the form's custom layout for this entry under
                        // the row's holding field name.
                        velocityContext.put("customLayoutHtml", RenderMultiRowContentsAction.renderCustomLayout(byId, formName, holdingFieldName, page, RegEntryDef.createCopy(fieldDefs), userServiceContext));
                    }

                    renderedMultiRowsHtml.append(PerformanceTrackingVelocityRenderer.getRenderedTemplate(RenderMultiRowContentsAction.TEMPLATE_NAME, velocityContext));
                }

                velocityContext.put("renderedMultiRowsHtml", renderedMultiRowsHtml);

                // Lookup loads every entry of the source form, sorted the same way when a sort
                // field is set, and passes the JSON list to the template as a string.
                if (withLookup) {
                    List<RegEntry> allEntries = userServiceContext.getStorageManager().findAll(page, formName).getEntries();
                    if (StringUtils.isNotBlank(sortedBy)) {
                        StorageManager.sort(allEntries, sortedBy, fieldDefs, userServiceContext);
                    }

                    velocityContext.put("possibleValueHtml", prepareValuesJSON(allEntries, fieldNames, fieldDefs).toString());
                }

                rendered.append(PerformanceTrackingVelocityRenderer.getRenderedTemplate(templateName, velocityContext));
            } catch (Throwable e) {
                // Unlike the parent, a failure discards the hidden input and returns only the
                // error box, reporting the mode as edit.
                ConfiLogger.logWarn("Template for field " + name + " cannot be rendered", e);
                String message = "Could not render multi-row field (name = '" + name + "', render type = " + getRenderType() + ", mode = edit). " + GeneralUtils.xssSafe(e.getMessage());
                return "<div class=\"aui-message aui-message-error\"><p>" + message + "</p></div>";
            }
        }
        return rendered.toString();
    }

    /**
     * Builds one object per entry: the id plus a label joining the export values of the listed
     * fields with " | " in list order, skipping blank values and fields with no definition; e.g.
     * values red and blank give "red", red and small give "red | small".
     */
    private JSONArray prepareValuesJSON(List<RegEntry> entries, Set<String> fieldNames, List<RegEntryDef> fieldDefs) {
        JSONArray jsonArray = new JSONArray();

        for (RegEntry entry : entries) {
            StringBuilder value = new StringBuilder();
            for (String fieldName : fieldNames) {
                RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName);
                if (def != null) {
                    String valueForExport = def.getValueForExport(entry.getFieldValue(fieldName));
                    if (StringUtils.isNotBlank(valueForExport)) {
                        if (value.length() > 0) {
                            value.append(" | ");
                        }

                        value.append(valueForExport);
                    }
                }
            }

            jsonArray.put(new JSONObject()
                    .put("id", GeneralUtils.xssOWASPSafe(entry.getId()))
                    .put("name", GeneralUtils.xssSafe(value.toString().trim()))
            );
        }

        return jsonArray;
    }

    @Override
    public String getType() {
        return "smartmultirow";
    }

    @Override
    public boolean isHtml() {
        return true;
    }

    public void setWithLookup(boolean withLookup) {
        this.withLookup = withLookup;
    }

    @Override
    @HtmlSafe
    public String toHtml(String value) {
        // Wraps the editable rendering in a div whose id is i_holdingrow_ followed by the field
        // name.
        return "<div id=\"i_holdingrow_" + name + "\" display=\"display:inline-block;\">" + asHtml(value) + "</div>";
    }

    @Override
    public boolean requiresInitialization() {
        return true;
    }

    public void renderForm(boolean render) {
        this.renderForm = render;
    }

    @Override
    public String getSeparator() {
        return ";";
    }

    public boolean isRenderNewItemBlockOnTop() {
        return renderNewItemBlockOnTop;
    }

    public void setRenderNewItemBlockOnTop(boolean renderNewItemBlockOnTop) {
        this.renderNewItemBlockOnTop = renderNewItemBlockOnTop;
    }
}
