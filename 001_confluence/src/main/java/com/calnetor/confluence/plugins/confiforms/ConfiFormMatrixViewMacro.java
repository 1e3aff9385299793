/*
 * Renders a form's entries as a matrix: a panel listing the values of one grouping field, plus the
 * entries, each tagged with its own group values. It extends the list view. renderMacroTemplate is
 * overridden to build the group panel, and renderEntry to wrap each entry's HTML with its tags.
 * When the page context carries renderMatrixBodyOnly set to true, only the entries HTML already in
 * the context is rendered. For choice fields the groups come from the defined choices that occur
 * in entries; for other fields they come from the distinct entry values.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.StreamableMacro;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RadioGroupRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ResultCacheableStorageManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.StopWatch;

/**
 * A matrix view that renders the entries grouped by the values of a grouping field.
 */
public class ConfiFormMatrixViewMacro extends ConfiFormListViewMacro implements StreamableMacro
{
    /**
     * Name reported through getMacroName.
     */
    public static final String MACRO_NAME = "confiform-matrix";

    static final String TEMPLATE_NAME_MATRIX = ConfiFormMatrixViewMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/confiform-view-matrix.vm";
    /**
     * Template used when only the entries HTML is rendered, which reaches it as readyHtml.
     */
    static final String ENTRIES_ONLY = ConfiFormMatrixViewMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/ready_html.vm";

    @Override
    protected Streamable renderMacroTemplate(ConversionContext conversionContext, Map<String, Object> context, Map<String, String> macroParams) throws MacroExecutionException
    {
        try
        {
            // An absent parameter, or any value other than "true" (case-insensitive), renders the
            // full matrix.
            Object renderMatrixBodyOnly = conversionContext.getPageContext().getParam("renderMatrixBodyOnly");

            boolean renderCompleteMatrix = (renderMatrixBodyOnly == null || !Boolean.parseBoolean(renderMatrixBodyOnly.toString()));

            if (renderCompleteMatrix)
            {

                // Filter support is turned on by the macro parameter or by an inline-edit flag
                // already in the context; a missing flag counts as false.
                context.put("enableFilterSupport", Boolean.parseBoolean(macroParams.get("enableFilterSupport")) || Boolean.parseBoolean((context.get("hasEditControlsWithInlineEdit") == null ? "false" : context.get("hasEditControlsWithInlineEdit")).toString()));

                ConfiFormsPage confiFormsPage = getConfiFormsPage(macroParams, conversionContext);
                // From here on the group panel is rendered with this clone instead of the caller's
                // conversion context.
                conversionContext = cloneConversionContext(conversionContext);
                UserServiceContext userServiceContext = createUserServiceContext(confiFormsPage);
                String groupingFieldName = macroParams.get("groupingFieldName");
                String groupingFieldNameTitle = macroParams.get("groupingFieldNameTitle");
                String panelType = macroParams.get("panelType");
                String labelForAll = macroParams.get("labelForAll");
                String labelForReset = macroParams.get("labelForReset");
                boolean includeShortcuts = Boolean.parseBoolean(macroParams.get("includeShortcuts"));
                boolean showOnlyRelevantChoices = Boolean.parseBoolean(macroParams.get("showOnlyRelevantChoices"));
                // LinkedHashMap keeps groups in first-seen order; each key is a raw group value
                // and each value is the label shown for it.
                Map<String, String> grouped = new LinkedHashMap<>();
                if (StringUtils.isBlank(groupingFieldName))
                {
                    throw new MacroExecutionException("Grouping field cannot be empty");
                }
                List<RegEntryDef> fieldDefs = (List<RegEntryDef>) context.get("fieldDefs");
                String givenForm = macroParams.get("formName");
                // With showOnlyRelevantChoices, the entries already placed in the context are
                // used; otherwise all entries of the named form are loaded through the cached
                // storage manager.
                List<RegEntry> entries = showOnlyRelevantChoices ? (List<RegEntry>) context.get("entries") :
                        new ResultCacheableStorageManager(userServiceContext).findAll(confiFormsPage.getOriginalCEO(), givenForm).getEntries();
                // The sort timing is passed to the template as sortTiming.
                StopWatch sortTime = sort(entries, macroParams.get("sort"), fieldDefs, userServiceContext);
                context.put("sortTiming", sortTime);
                RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, groupingFieldName);
                // A grouping field that the form does not define ends rendering with an error
                // naming the escaped field.
                if (def == null)
                {
                    throw new MacroExecutionException("Cannot find field definition for the given grouping field. Make sure the form has a field with given name ('" + GeneralUtils.xssSafe(groupingFieldName) + "')");
                }
                // choice fields take their groups from the defined choices, other fields from the distinct entry values
                if ((def instanceof SelectRegEntryDef || def instanceof RadioGroupRegEntryDef || def instanceof MultiValueSupportRegEntryDef) && !showOnlyRelevantChoices)
                {
                    // Each choice used by at least one entry becomes a stub entry holding only the
                    // grouping field. These stubs are placed ahead of the real entries and sorted
                    // together with them.
                    Map<String, String> choices = filterChoices(entries, def);
                    List<RegEntry> options = new ArrayList<>();
                    for (Map.Entry<String, String> e : choices.entrySet())
                    {
                        Map<String, String> val = new HashMap<>();
                        val.put(def.getName(), e.getKey());
                        options.add(RegEntry.createFromMap(val));
                    }
                    options.addAll(entries);
                    distinctBy(entries, groupingFieldName, fieldDefs, userServiceContext);
                    sort(options, macroParams.get("sort"), fieldDefs, userServiceContext);
                    for (RegEntry entry : options)
                    {
                        String value = entry.getFieldValue(def.getName());
                        // The label comes from the choice map, falling back to the raw value. For
                        // example, with choices {"1":"Red"}, value "1" maps to "Red", while a
                        // value "7" with no choice maps to "7". A repeated value keeps its first
                        // position.
                        grouped.put(value, choices.getOrDefault(value, value));
                    }
                }
                else
                {
                    distinctBy(entries, groupingFieldName, fieldDefs, userServiceContext);
                    for (RegEntry entry : entries)
                    {
                        // In this branch the looked-up value serves as both the key and the label.
                        String value = ValueFinder.lookupFieldValue(entry, groupingFieldName, def, fieldDefs, userServiceContext, true, true);
                        grouped.put(value, value);
                    }
                }
                context.put("groupedHtml", MacroUtils.renderMatrixGroupsHtml(xhtmlUtils, conversionContext, grouped, groupingFieldNameTitle, panelType, labelForAll, labelForReset, includeShortcuts));
                context.put("groupingFieldName", GeneralUtils.xssSafe(groupingFieldName));
                context.put("includeShortcuts", includeShortcuts);

                handleViewer(context);

                return PerformanceTrackingVelocityRenderer.renderTemplate(TEMPLATE_NAME_MATRIX, context, Boolean.parseBoolean(macroParams.get("debugMode")));
            }
            // Body-only path: the entries HTML produced by the list view is passed on as
            // readyHtml.
            context.put("readyHtml", context.get("entriesHtml"));
            return PerformanceTrackingVelocityRenderer.renderTemplate(ENTRIES_ONLY, context);
        }
        catch (Exception e)
        {
            // Every failure, including the grouping errors above, is rewrapped with a "MatrixView
            // rendering has failed" prefix.
            throw new MacroExecutionException("MatrixView rendering has failed: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the choices of def that at least one entry uses, in the order of the definition's
     * values, skipping blank keys. Multi-value fields match when the entry's original value is a
     * MultiValueHolder holding the choice id; other fields need the entry value to equal the key
     * exactly. For example, values {"1":"Red","2":"Blue"} with entries holding "2" and "2" give
     * {"2":"Blue"}. The inner loop stops at the first matching entry, and an empty entry list
     * gives an empty map.
     */
    public static Map<String, String> filterChoices(List<RegEntry> entries, RegEntryDef def)
    {
        Map<String, String> values = def.getValuesCopy();
        Map<String, String> choices = new LinkedHashMap<>();
        for (Map.Entry<String, String> keyAndEntry : values.entrySet())
        {
            if (StringUtils.isNotBlank(keyAndEntry.getKey()))
            {
                for (RegEntry entry : entries)
                {
                    if (def instanceof MultiValueSupportRegEntryDef)
                    {
                        Object originalFieldValue = def.getOriginalFieldValue(entry.getFieldValue(def.getName()));
                        if (originalFieldValue instanceof MultiValueHolder && ((MultiValueHolder) originalFieldValue).hasId(keyAndEntry.getKey()))
                        {
                            choices.put(keyAndEntry.getKey(), keyAndEntry.getValue());
                            break;
                        }
                    }
                    else
                    {
                        if (keyAndEntry.getKey().equals(entry.getFieldValue(def.getName())))
                        {
                            choices.put(keyAndEntry.getKey(), keyAndEntry.getValue());
                            break;
                        }
                    }
                }
            }
        }
        return choices;
    }

    @Override
    protected String renderEntry(UserServiceContext userServiceContext, Map<String, String> params, String body, ConversionContext conversionContext, Map<String, Object> context, ConfiFormsPage confiFormsPage, String formName, boolean hasAdminRights, String hash, String bodyHash, Boolean readonlyAfterRegistration, List<RegEntryDef> fieldDefs, RegEntry entry, String sourceType) throws Exception
    {
        long started = System.currentTimeMillis();
        try
        {
            // The entry is rendered with a clean context derived from the conversion context, and
            // the trailing false is passed to the list view's renderEntry.
            DefaultConversionContext cleanContext = createCleanContext(conversionContext);
            String renderedEntryHtml = super.renderEntry(userServiceContext, params, body, cleanContext, context, confiFormsPage, formName, hasAdminRights, hash, bodyHash, readonlyAfterRegistration, fieldDefs, entry, sourceType, false);

            String groupingFieldName = params.get("groupingFieldName");
            String panelType = params.get("panelType");
            RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, groupingFieldName);
            List<String> vals = new ArrayList<>();
            // For multi-value fields the tags are the labels of the choices this one entry holds,
            // found by running filterChoices over a single-element list.
            if (def instanceof MultiValueSupportRegEntryDef)
            {
                vals.addAll(filterChoices(Collections.nCopies(1, entry), def).values());
            }
            else
            {
                // Otherwise a dotted lookup name selects the shown value. A smart field appends
                // its referenced field name, and a select field appends ".label", so "status"
                // becomes "status.label".
                String lookupName = groupingFieldName;
                if (def.isSmartDef())
                {
                    lookupName += "." + def.getSmartDefRef().getFieldName();
                }
                else if (def instanceof SelectRegEntryDef)
                {
                    lookupName += ".label";
                }
                vals.add(ValueFinder.lookupFieldValue(entry, lookupName, def, fieldDefs, userServiceContext, true, false));
            }
            // The entry HTML and its tags are wrapped in a div that carries the entry id both as
            // confi-data-id and in an i_confiform_entry_ class.
            return "<div confi-data-id=\"" + entry.getId() + "\" class=\"cf-entry-container i_confiform_entry_" + entry.getId() + "\">" + renderedEntryHtml + MacroUtils.renderMatrixTagsHtml(vals, panelType) + "</div>";
        }
        finally
        {
            // Elapsed time is logged with the given sourceType even when rendering throws.
            ConfiLogger.log("ConfiForms " + sourceType + " (item) rendered in " + (System.currentTimeMillis() - started) + " ms");
        }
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

    @Override
    protected String getSourceType()
    {
        // Identifies this view type as "matrix".
        return "matrix";
    }

    @Override
    protected String getMacroName()
    {
        return MACRO_NAME;
    }

    @Override
    protected boolean supportsPager()
    {
        // Returns false, so this view reports that it does not support a pager.
        return false;
    }

}
