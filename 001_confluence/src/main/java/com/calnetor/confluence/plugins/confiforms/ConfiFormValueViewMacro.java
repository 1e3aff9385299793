/*
 * Renders one field's value, or an aggregated expression, for every form entry that survives
 * filtering, as inline output. executeToStream checks view rights and loads the entries from
 * storage. It then filters them and can flatten multi-value fields, then sorts them, removes
 * duplicates and applies the limit. Finally it renders the value template once per entry and joins
 * the results, followed by the CSS rules found in the body. While it runs it puts keys into the
 * page context parameters: "entryDefs", the current "entry", a forced "editMode" of false and the
 * inline-edit keys. Most of these are removed again, and "editMode" is restored in the finally
 * block.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.StreamableMacro;
import com.atlassian.confluence.macro.StreamableMacroAdapter;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.google.common.collect.Collections2;
import com.calnetor.confluence.plugins.confiforms.action.SaveAction;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ResultCacheableStorageManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.storage.FormStorage;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.TimingResultHolder;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.StopWatch;

/**
 * Renders a field value from the matching form entries
 */
public class ConfiFormValueViewMacro extends AbstractConfiFormMacro implements StreamableMacro {

    public static final String MACRO_NAME = "confiform-value";

    /**
     * The template path is derived from ConfiFormMacro's package, with dots replaced by slashes.
     */
    public static final String TEMPLATE = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/value-view-macro.vm";

    @Override
    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // The string entry point delegates to executeToStream through the adapter, so both entry
        // points share one rendering path.
        return StreamableMacroAdapter.executeFromStream(this, parameters, body, conversionContext);
    }

    @RequiresFormat(Format.Storage)
    public Streamable executeToStream(Map<String, String> params, Streamable macroBody, ConversionContext conversionContext)
            throws MacroExecutionException {

        // This one start time feeds both the "_renderingStart" context value and the duration
        // logged in the finally block.
        final long started = System.currentTimeMillis();
        ConfiLogger.log("Started processing confiform-value" + (ConfiLogger.isTraceEnabled() ? " " + ConfiLogger.logContextDetails(conversionContext) : ""));
        
        // Holds the page's original "editMode". It stays null until that value is overwritten, so
        // the finally block restores it only in that case.
        Object editMode = null;
        
        // The body is read out of the stream once. Later it is searched for macro definitions that
        // supply the CSS rules.
        String body = Streamables.writeToString(macroBody);
        try {
            GeneralUtils.verifyVersion();
            Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
            
            context.put("_renderingStart", started);
            
            ContentEntityObject currentPage = getCurrentPage(conversionContext);

            final ConfiFormsPage confiFormsPage = getConfiFormsPage(params, conversionContext);
            
            conversionContext = cloneConversionContext(conversionContext);
            
            UserServiceContext userServiceContext = createUserServiceContext(confiFormsPage);

            try {
                String givenForm = params.get("formName");
                // The original name is kept for loading, filtering and finding field definitions.
                // The "_log"-stripped name is used for the rights check, the hash and inline edit.
                // For example, "orders_log" loads entries from "orders_log" but checks rights on
                // "orders".
                String formName = StringUtils.replace(givenForm, "_log", "");

                String messageToShowWhenEmpty = params.get("messageToShowWhenEmpty");
                if (StringUtils.isNotBlank(messageToShowWhenEmpty))
                    context.put("messageToShowWhenEmpty", messageToShowWhenEmpty);

                String css = params.get("css");
                if (StringUtils.isNotBlank(css))
                    context.put("css", css);

                // A missing fieldName becomes an empty string, and surrounding spaces are trimmed.
                String fieldName = GeneralUtils.unnullify(params.get("fieldName")).trim();
                context.put("fieldName", fieldName);
                context.put("withLabel", Boolean.parseBoolean(params.get("withLabel")));
                context.put("hideIfEmpty", Boolean.parseBoolean(params.get("hideIfEmpty")));
                context.put("hideIfMatches", params.get("hideIfMatches"));
                boolean showRawValue = Boolean.parseBoolean(params.get("showRaw"));
                context.put("showRaw", showRawValue);
                context.put("overrideFormat", params.get("overrideFormat"));

                // Users without view rights get the no-access template before any entries are
                // loaded.
                boolean isViewer = isWithViewRights(confiFormsPage, formName, userServiceContext);
                if (!isViewer) {
                    context.put("formsPage", confiFormsPage);
                    return PerformanceTrackingVelocityRenderer.renderTemplate(NOACCESS_TEMPLATE, context);
                }

                String groupingKey = params.get("groupingKey");
                // The grouping keys become extra fields after the value field. They are used only
                // when grouping and aggregating expressions.
                Collection<ConfiFormField> keys = SaveAction.asConfiFormFields(groupingKey);

                try {
                    String pageBody = confiFormsPage.getBody();

                    FormStorage formStorage = new ResultCacheableStorageManager(userServiceContext)
                        .findAll(confiFormsPage.getOriginalCEO(), givenForm, Boolean.parseBoolean(params.get("useCache")));

                    List<RegEntry> entries = formStorage.getEntries();
                    context.put("loadTiming", formStorage.getStopWatch());

                    List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, givenForm, pageBody, userServiceContext, false);

                    boolean inlineEdit = Boolean.parseBoolean(params.get("inlineEdit"));

                    // The filter is applied with page id 0 when there is no current page.
                    TimingResultHolder resultHolder = applyFilter(entries, getFilter(params.get("filter"), givenForm, conversionContext,
                            "value", params.get("filterId")), fieldDefs, currentPage == null ? 0L : currentPage.getId(), false, userServiceContext);
                    context.put("filterTiming", resultHolder);
                    entries = resultHolder.getResult();

                    if (Boolean.parseBoolean(params.get("flattenEntries"))) {
                        // Flattening and inline edit are mutually exclusive, because flattened
                        // rows no longer match single stored entries one to one.
                        if (inlineEdit)
                            throw new MacroExecutionException(
                                    "You cannot have 'Flatten multi-value fields' and 'Inline individual edit' option enabled together");

                        List<ConfiFormField> confiFormFields = new ArrayList<>(ConfiFormField.toFields(fieldDefs));
                        try {
                            String flattenByFields = params.get("flattenByFields");
                            if (StringUtils.isNotBlank(flattenByFields)) {
                                // The comma-separated, trimmed names limit flattening to those
                                // fields. For example, "a, b" keeps only fields a and b. Any error
                                // in this step is swallowed, and all fields are then flattened.
                                Set<String> flattenBy = new LinkedHashSet<>(Arrays.asList(GeneralUtils.splitWithTrim(flattenByFields, ",")));

                                confiFormFields.removeIf(candidate -> !flattenBy.contains(candidate.getName()));
                            }                            
                        } catch (Throwable e) {
                        }

                        entries = storageManager.flattenEntries(entries, confiFormFields, fieldDefs, true);
                        // If flattening produced repeated ids, every entry gets a fresh random
                        // UUID so that the ids are unique.
                        if (ConfiFormsTableMergerMacro.hasDuplicateIds(entries)) {
                            for (RegEntry entry : entries)
                                entry.setId(UUID.randomUUID().toString());
                        }
                    }

                    // The order matters: sorting, then distinct, then limit. The limit therefore
                    // keeps the first N entries of the sorted, de-duplicated list.
                    StopWatch sortTime = sort(entries, params.get("sort"), fieldDefs, userServiceContext);
                    context.put("sortTiming", sortTime);

                    distinctBy(entries, params.get("distinct"), fieldDefs, userServiceContext);

                    limit(entries, params.get("limit")); // take first

                    context.put("additionalCondition", params.get("filter"));

                    StringBuilder sb = new StringBuilder();

                    // These page context parameters are also seen by the nested storage-to-view
                    // conversion below. "entryDefs" is not removed afterwards.
                    Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
                    pageParams.put("entryDefs", fieldDefs);

                    String overrideLabel = params.get("overrideLabel");
                    ConfiFormField field = new ConfiFormField(fieldName, css, overrideLabel, Boolean.parseBoolean(params.get("hideIfEmpty")), null,
                            params.get("overrideFormat"), "", params.get("messageToShowWhenEmpty"), "",
                            params.get("hideIfMatches"), Boolean.parseBoolean(params.get("reverse")), Boolean.parseBoolean(params.get("withTooltip")));

                    // The value field always comes first in the list, followed by any grouping
                    // keys. It is wrapped in an ArrayList so that keys can be appended.
                    List<ConfiFormField> fields = new ArrayList<>(Collections.nCopies(1, field));

                    if (!keys.isEmpty())
                        fields.addAll(keys);

                    // A null-safe check for whether any field, the value field or a key, is an
                    // expression.
                    boolean hasExpressions = !Collections2.filter(fields, (confiFormField) -> { return confiFormField != null && confiFormField.isExpression(); }).isEmpty();

                    // In the expression path, groupByAndAggregate leaves aggregated entries under
                    // "entries" in the context, and they replace the filtered list.
                    if (hasExpressions) {
                        field.setLabelOverride(field.getLabelFromExpression());

                        context.put("overrideLabel", field.getLabelFromExpression());

                        if (inlineEdit)
                            throw new MacroExecutionException("You cannot have expressions in ValueView with 'Inline individual edit' option enabled");

                        groupByAndAggregate(context, entries, fields, fieldDefs, null, null, null, false, currentPage == null ? 0L : currentPage.getId());
                        entries = (List<RegEntry>) context.get("entries");

                        // The first field's label, from the value field, becomes the displayed
                        // field name. Field definitions with that name are switched to text
                        // definitions so the aggregated value renders as text.
                        String label = fields.iterator().next().getLabel();
                        context.put("fieldName", label);
                        for (int i = 0; i < fieldDefs.size(); i++) {
                            RegEntryDef regEntryDef = fieldDefs.get(i);
                            if (regEntryDef.getName().equals(label)) {
                                fieldDefs.set(i, regEntryDef.toTextRegEntryDef());
                            }
                        }

                        // An empty aggregation yields one entry with value "0", so
                        // "valueToShowWhenEmpty" never applies in the expression path.
                        if (entries.isEmpty()) {
                            RegEntry entry = new RegEntry();
                            entry.addFieldValue(label, String.valueOf(0));
                            entries.add(entry);
                        }
                    }
                    
                    // "editMode" is forced to false while the entries render, and the saved value
                    // is put back in the finally block.
                    editMode = pageParams.get("editMode");
                    pageParams.put("editMode", false);

                    // The early return skips the CSS rules, but the finally block still restores
                    // "editMode".
                    if (entries.isEmpty() && StringUtils.isNotBlank(params.get("valueToShowWhenEmpty")))
                        return Streamables.from(MacroUtils.cleanFromParagraphs(params.get("valueToShowWhenEmpty")));

                    for (RegEntry entry : entries) {
                        pageParams.put("entry", entry);
                        // A separator goes only between entries: "<br/>" when labels are shown,
                        // otherwise a single space.
                        if (sb.length() > 0)
                            if (Boolean.parseBoolean(params.get("withLabel")))
                                sb.append("<br/>");
                            else
                                sb.append(" ");
                        
                        // The label override is resolved again for each entry, so placeholders for
                        // data variables take that entry's values.
                        if (StringUtils.isNotBlank(overrideLabel)) {
                            String processedLabelOverride = ValueFinder.applyContextDataVars(overrideLabel, entry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
                            field.setLabelOverride(processedLabelOverride);
                            context.put("overrideLabel", processedLabelOverride);
                        }
                        
                        // Inline edit adds "confiFormsPage", "formsPage" and "inlineEdit" to the
                        // page context for the nested rendering. Raw output is rejected together
                        // with inline edit.
                        if (inlineEdit) {
                            verifyAuditFormAndEditMode(givenForm, true);
                            if (showRawValue)
                                throw new MacroExecutionException("ConfiForms ValueView could not be set with 'inline edit' enabled and returning raw value");

                            confiFormsPage.setFormName(formName);
                            conversionContext.getPageContext().addParam("confiFormsPage", confiFormsPage);
                            conversionContext.getPageContext().addParam("formsPage", confiFormsPage);
                            conversionContext.getPageContext().addParam("inlineEdit", true);
                            context.put("inlineEdit", true);
                        }

                        // The template is rendered from the same context each time; the per-entry
                        // "entry" reaches the conversion only through the page context parameter
                        // set above.
                        sb.append(MacroUtils.convertStorageToView(xhtmlUtils, PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE, context), conversionContext));

                        // The entry is removed after each render so it does not leak into
                        // rendering that happens later.
                        pageParams.remove("entry");
                    }

                    String hash = MacroUtils.hash(formName);
                    // Macro definitions in the body, together with the form-name hash, drive
                    // applyCSSRules, whose output is appended after the values.
                    List<MacroDefinition> allMacroDefinitions = MacroUtils.findMacroDefinitions(
                            body, xhtmlUtils, conversionContext, null, userMacroLibraryManager.getUserMacros(), userServiceContext);

                    if (inlineEdit) {
                        // The inline-edit keys are removed once the loop is done, so other macros
                        // on the page do not see them.
                        Map<Object, Object> pageParamsToClean = conversionContext.getPageContext().getParams();
                        pageParamsToClean.remove("confiFormsPage");
                        pageParamsToClean.remove("formsPage");
                        pageParamsToClean.remove("inlineEdit");
                    }

                    return Streamables.combine(Streamables.from(MacroUtils.cleanFromParagraphs(sb.toString())),
                            applyCSSRules(allMacroDefinitions, conversionContext, entries, hash, fieldDefs, true, confiFormsPage));
                } catch (Exception e) {
                    // Every failure in this block is wrapped with this prefix, including the
                    // MacroExecutionExceptions thrown above. The outer catch then turns it into
                    // rendered error output.
                    throw new MacroExecutionException("Rendering of ConfiForms ValueView macro contents has failed: " + e.getMessage(), e);
                }

            } catch (MacroExecutionException e) {
                return renderError(context, e, userServiceContext);
            }
        } finally {
            // Any error while restoring "editMode" is ignored, so the finally block cannot replace
            // the result with an exception.
            if (editMode != null) {
                try {
                    Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
                    pageParams.put("editMode", editMode);
                } catch (Exception e) {
                }                
            }
            
            ConfiLogger.log("ConfiForms ValueView rendered in " + (System.currentTimeMillis() - started) + " ms " + ConfiLogger.logContextDetails(conversionContext));
        }
    }


    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        // The output is inline, which lets the value sit inside running text.
        return OutputType.INLINE;
    }
}
