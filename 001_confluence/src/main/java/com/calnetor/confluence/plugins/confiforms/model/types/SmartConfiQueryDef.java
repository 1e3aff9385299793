/*
 * Renders a read-only view of entries from another form, named by a smart definition reference
 * that gives a form name, a page id and a comma-separated list of field names. asHtml loads that
 * page, collects its field definitions, trims them to the listed fields and fills a Velocity
 * context. The multi-row view template turns that context into storage markup, which is converted
 * to view HTML and has scripts removed. The filter, render type and sort field are set beforehand
 * through setters and read during rendering; getFilter is the hook subclasses override to derive a
 * filter from the stored value. A failure while rendering produces an inline error box instead of
 * the view.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueReference;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SmartConfiQueryDef extends CheckboxGroupRegEntryDef {
    /**
     * Render types accepted by setRenderType, which replaces any other value with table; only
     * membership is checked here.
     */
    private static final Set<String> SUPPORTED_TYPES = new LinkedHashSet<>(Arrays.asList(
            "table", "card", "register"
    ));
    /**
     * Starts as an empty expression, so getFilter returns a non-null string until setFilter is
     * handed something else.
     */
    private String filter = "";
    /**
     * Null until setRenderType is called; after that it holds one of the supported types.
     */
    private String renderType;
    /**
     * Protected so the multi-row subclass can sort its stored entries by the same field; here it
     * is only passed to the template as sortBy.
     */
    protected String sortedBy;

    protected SmartConfiQueryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation,
                                 String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    /**
     * Classpath path built from the macro class's package with dots turned into slashes, so the
     * template is looked up under that package's folder.
     */
    public static final String TEMPLATE_NAME = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/multirow/multi-row-view-render.vm";

    @Override
    public String getType() {
        return "smartconfiquery";
    }

    @Override
    protected String asHtml(String value) {
        RegEntryValueReference smartDefRef = getSmartDefRef();
        String formName = smartDefRef.getFormName();
        String pageId = smartDefRef.getPageId();
        // Splitting on commas into an ordered set collapses duplicate names and keeps the listed
        // order, which later drives column order; a null field name becomes an empty string,
        // giving a set with one empty name.
        Set<String> fieldNames = new LinkedHashSet<>(Arrays.asList(GeneralUtils.unnullify(smartDefRef.getFieldName()).split(",")));

        AbstractPage page = userServiceContext.getPageManager().getPage(Long.parseLong(pageId));
        StringBuilder sb = new StringBuilder();
        // When no page has that id, nothing is rendered and an empty string is returned.
        if (page != null) {
            try {
                ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());

                String type = getRenderType();
                Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
                context.put("formName", formName);
                context.put("pageTitle", page.getSpaceKey() + ":" + page.getTitle());
                context.put("type", type);

                String filteringExpression = getFilter(value);
                context.put("filter", filteringExpression);
                context.put("sortBy", sortedBy);

                List<RegEntryDef> fieldsToShow = new ArrayList<>();

                List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, page.getBodyAsString(), userServiceContext, true);
                // Field restrictions are applied for the user of the current request thread before
                // the list is trimmed.
                MacroUtils.applyRestrictionsOnFields(fieldDefs, userServiceContext.getStorageManager().getUserAccessor(), AuthenticatedUserThreadLocal.getUsername());
                // Info panels are always dropped; in register mode every other field is kept,
                // otherwise only fields named in the list remain.
                fieldDefs.removeIf(def -> (def instanceof InfoPanelRegEntryDef) || (!"register".equals(type) && !fieldNames.contains(def.getName())));

                // Walks the listed names rather than the definitions so columns follow the
                // configured order; names without a definition are skipped, and a nested smart
                // multi-row aborts the whole render with the warning template.
                for (String fieldName : fieldNames) {
                    RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName);
                    if (def instanceof SmartMultiRowEntryDef) {
                        context.put("warningMessageHtml", "ConfiForms Smart multi-row field does not support using of other multi-row fields in the configuration. Nesting of Smart multi-rows is not supported");
                        return PerformanceTrackingVelocityRenderer.getRenderedTemplate(ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/warning.vm", context);
                    }
                    if (def != null) {
                        fieldsToShow.add(def);
                    }
                }

                if (!fieldsToShow.isEmpty()) {
                    // Integer division splits 100% evenly, e.g. 3 fields give 33% each and 7 give
                    // 14%, so the total can fall short of 100; the isEmpty guard keeps a zero
                    // divisor out.
                    int cellWidth = 100 / fieldsToShow.size();

                    for (RegEntryDef def : fieldsToShow) {
                        def.setCss("width:" + cellWidth + "%");
                    }
                }

                context.put("fieldsInTable", fieldsToShow);
                // Register mode renders through the form's registration layout: the template sees
                // type list, gets no columns and receives the layout body found on the source page
                // as layoutHtml.
                if ("register".equals(type)) {
                    context.put("type", "list");
                    context.put("fieldsInTable", Collections.emptyList());

                    Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
                    XhtmlContent xhtmlUtils = userServiceContext.getXhtmlUtils();
                    String registrationControlBody = MacroUtils.findRegistrationControlBody(conversionContext, formName, page.getBodyAsString(), xhtmlUtils, userMacroLibraryMacros, userServiceContext);

                    context.put("layoutHtml", registrationControlBody);
                }
                // Statistics and caching are switched off for this embedded view.
                context.put("renderStats", false);
                context.put("useCache", false);

                String body = PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_NAME, context);
                // The template emits storage format, so it is converted to view HTML against the
                // source page's context before scripts are stripped.
                String readyHtml = MacroUtils.convertStorageToView(userServiceContext.getXhtmlUtils(), body, conversionContext);
                readyHtml = MacroUtils.cleanFromScripts(readyHtml);
                sb.append(readyHtml);
            } catch (Throwable e) {
                // Exception messages are escaped before they are inserted.
                String message = "Could not render multi-row field (name = '" + name + "', render type = " + getRenderType() + ", mode = view). " + GeneralUtils.xssSafe(e.getMessage());
                sb.append("<div class=\"aui-message aui-message-error\" id=\"field-render-errors-confiform\" style=\"margin-top: 10px;padding-bottom: 10px;\">").append(message).append("</div>\n");
                ConfiLogger.logWarn("Template for field " + name + " cannot be rendered", e);
            }
        }
        return sb.toString();
    }

    /**
     * The base version ignores the value and returns the configured filter; the smart multi-row
     * subclass overrides this to build a filter from the stored ids.
     */
    protected String getFilter(String value) {
        return filter;
    }

    @Override
    public String asReadOnlyHtml(String value, String cssStyle, boolean withDescriptionAsTooltip) {
        // Read-only display is the same view as asHtml; the CSS and tooltip arguments are not
        // used.
        return asHtml(value);
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public int getHeight() {
        return 300;
    }

    public void setRenderType(String renderType) {
        // Unknown or null types fall back to table, e.g. setRenderType("grid") stores table.
        if (!isSupportedType(renderType)) {
            renderType = "table";
        }

        this.renderType = renderType;
    }

    public static boolean isSupportedType(String renderType) {
        return SUPPORTED_TYPES.contains(renderType);
    }

    public String getRenderType() {
        return renderType;
    }

    public void setSortedBy(String sortedBy) {
        this.sortedBy = sortedBy;
    }
}
