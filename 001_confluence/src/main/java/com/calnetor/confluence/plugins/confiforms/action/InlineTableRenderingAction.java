/*
 * Re-renders one table-like ConfiForms view macro from a page with a filter taken from the
 * request, and keeps the resulting view HTML for getReadyHtml. execute reads the request
 * parameters and loads the view page and the storage page. It collects candidate view macros
 * through findViewsMacroDefs according to _sourceType, then picks the first candidate that matches
 * the request's hash or filter id. It turns cfFilter into a search expression, using field
 * definitions from findFieldDefs to type each field=value pair. It stores that expression and
 * related flags in the page context, then converts the chosen macro from storage format to view
 * HTML. formatConverter and searchManager must be injected through their setters before execute
 * runs, because findFieldDefs relies on both.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsLiveViewMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsTableMergerMacro;
import com.calnetor.confluence.plugins.confiforms.model.types.CheckboxRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DateRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DateTimeIntervalRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DynamicMultiLabelRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DynamicSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.HiddenHtmlRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.HtmlRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.InfoPanelRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PersianCalendarRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PersianIntervalRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TextAreaRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TextRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TimestampTextRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.DTIFilterParam;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;

/**
 * readyHtml is set only when a candidate macro matches. Otherwise it stays null, because execute
 * returns "success" either way.
 */
@UnrestrictedAccess
public class InlineTableRenderingAction extends BaseAction {

    /**
     * View HTML of the single macro rendered by the last execute call. It is exposed to the action
     * result through getReadyHtml.
     */
    private String readyHtml;
    /**
     * Used by findFieldDefs to obtain page bodies when resolving the pages that hold form
     * definitions.
     */
    protected FormatConverter formatConverter;
    /**
     * Used by findFieldDefs to discover merger sources and to look up pages by title.
     */
    protected SearchManager searchManager;

    /**
     * Setter injection point. It has to be filled before execute reaches findFieldDefs.
     */
    public void setFormatConverter(FormatConverter formatConverter) {
        this.formatConverter = formatConverter;
    }

    public void setSearchManager(SearchManager searchManager) {
        this.searchManager = searchManager;
    }

    /**
     * Tries the candidates in the order findViewsMacroDefs returned them and renders only the
     * first match. The returned string is "success" whether or not anything was rendered.
     */
    @Override
    public String execute() throws Exception {
        // Only formName goes through GeneralUtils.decodeParam. The other parameters are used as
        // received, and cfFilter pairs are URL-decoded piece by piece further down.
        final String formName = GeneralUtils.decodeParam(getParameterValue("formName"));
        final String cfId = getParameterValue("cf_id");
        final String pageId = getParameterValue("pageId");
        final String storagePageId = getParameterValue("storagePageId");
        final String bodyHash = getParameterValue("bodyHash");
        final String columnsToUseInFreeSearch = getParameterValue("columnsToUseInFreeSearch");
        final String filterId = getParameterValue("filterId");
        // Boolean.parseBoolean gives false for null or for anything other than "true" (ignoring
        // case), so a missing flag counts as off.
        final boolean useWildcards = Boolean.parseBoolean(getParameterValue("useWildcards"));
        final boolean useORConditions = Boolean.parseBoolean(getParameterValue("useORConditions"));
        final boolean useOrForMultiSelects = Boolean.parseBoolean(getParameterValue("useOrForMultiselects"));
        final boolean freeTextSearch = Boolean.parseBoolean(getParameterValue("freeTextSearch"));
        Boolean.parseBoolean(getParameterValue("enhanceFreeTextSearch"));
        final boolean forceInternal = Boolean.parseBoolean(getParameterValue("forceInternal"));
        final String cfFilter = getParameterValue("cfFilter");
        final String additionalCondition = getParameterValue("additionalCondition");
        final String sourceType = getParameterValue("_sourceType");
        // Long.parseLong throws NumberFormatException when pageId or storagePageId is missing or
        // not numeric, so both are required.
        final AbstractPage page = findPageOrBlog(Long.parseLong(pageId));
        final AbstractPage storagePage = findPageOrBlog(Long.parseLong(storagePageId));
        // A single user service context built for the storage page and formName is shared by every
        // macro lookup and field resolution that follows.
        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(storagePage, getPage(), formName));
        Map<String, UserMacroConfig> userMacroLibraryMacros = userMacroLibraryManager.getUserMacros();

        // Candidates come from the view page's body. Which macro names are kept depends on
        // sourceType, as findViewMacros shows.
        List<MacroDefinition> macroDefinitions = findViewsMacroDefs(xhtmlUtils, sourceType, page, userMacroLibraryMacros, userServiceContext, formName);

        for (final MacroDefinition definition : macroDefinitions) {
            final String bodyText = definition.getBodyText();
            // A fresh conversion context per candidate means the params added below reach only the
            // macro actually rendered.
            final DefaultConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
            // The list stays empty when the page body holds no confiforms-live-view macro.
            // Otherwise MacroUtils.asVariables supplies the values that applyVariables substitutes
            // into the macro XHTML before conversion.
            final List variables = MacroUtils.findMacroDefinitions("confiforms-live-view", page.getBodyAsString(), xhtmlUtils,
                    new DefaultConversionContext(page.toPageContext()), userMacroLibraryMacros, new String[]{"confiform-ifttt"}, userServiceContext).isEmpty() ? Collections.emptyList() : MacroUtils.asVariables(conversionContext, xhtmlUtils, userServiceContext);

            // A lone candidate is accepted without any check. Otherwise the checks run in order:
            // the signature of the macro's filterId against bodyHash, then the plain filterId, and
            // last the costlier body hash. Short-circuiting means createMacroBodyHash is only
            // computed when the cheaper checks fail.
            if (macroDefinitions.size() == 1 || hasMatchingFilterParameterHash(definition, bodyHash) || hasMatchingFilterId(definition, filterId)
                    || MacroUtils.createMacroBodyHash(definition.getParameter("formName"), definition.getParameters(), definition.getName(), bodyText, xhtmlUtils,
                    conversionContext, userMacroLibraryMacros, userServiceContext).equals(bodyHash)) {

                // filter starts as the raw cfFilter. It stays null when cfFilter is absent and
                // neither branch below replaces it.
                String filter = cfFilter;
                // Any non-null cfFilter without "pageId=" is used as-is. For example,
                // "status:open" takes this branch, while "pageId=12&status=open" is parsed as
                // pairs below.
                if (freeTextSearch || isFilter(cfFilter)) {
                    // cfFilter already holds a search expression
                    conversionContext.getPageContext().addParam("filterByUser", isNotBlank(filter) ? filter : "");
                    // filterByUser is given the value before wildcard wrapping, so it records
                    // exactly what the user typed.
                    filter = FilterMatcher.wrapInMultiCards(filter);
                } else {
                    // cfFilter holds URL-encoded field=value pairs that are converted into a search query
                    if (isNotBlank(filter)) {
                        // Trimming keeps leading or trailing whitespace out of the first key and
                        // the last value.
                        filter = filter.trim();
                        StringBuilder query = new StringBuilder();
                        // Field definitions decide how each key's value becomes a condition, for
                        // example a checkbox versus a date range.
                        List<RegEntryDef> fieldDefs = findFieldDefs(userServiceContext, definition, page, storagePage);
                        // The _fts_ branch below is only reached when findDefinition finds a
                        // definition for that key, so this addition has to come before the loop.
                        MacroUtils.addFreeTextSearchDef(fieldDefs);
                        // Maps a field name to its chosen values. Insertion order is kept, so the
                        // OR groups appear in the order their fields first showed up.
                        Map<String, Set<String>> multiSelectConditions = new LinkedHashMap<>();
                        final String[] paramsAndKeys = filter.split("&");
                        // Exact duplicate pairs are dropped while order is kept. For example,
                        // "a=1&a=1&b=2" yields "a=1" and "b=2".
                        Set<String> uniqueParamAndKeys = new LinkedHashSet<>(Arrays.asList(paramsAndKeys));
                        Map<String, DTIFilterParam> dtiFilterParamMap = new LinkedHashMap<>(); // collects interval conditions per field
                        for (String pk : uniqueParamAndKeys) {
                            // Splitting at the first "=" keeps any later "=" inside the value.
                            // Pairs that don't give exactly two parts are skipped.
                            String[] paramAndKey = GeneralUtils.splitByFirst(pk, "=");
                            if (paramAndKey.length == 2) {
                                String key = paramAndKey[0];
                                String value = paramAndKey[1];
                                // Blank values add no condition, so empty inputs on the filter
                                // form are ignored.
                                if (key != null && isNotBlank(value)) {
                                    // The lookup uses the root of the key as given by
                                    // ValueFinder.extractRoot, while the query text keeps the full
                                    // key.
                                    RegEntryDef fieldDef = RegEntryDef.findDefinition(fieldDefs, ValueFinder.extractRoot(key));
                                    if (fieldDef != null) {
                                        // With useOrForMultiselects, select and multi-value fields
                                        // are only collected here. Their values are emitted later
                                        // as a single OR group per field.
                                        if (useOrForMultiSelects && (fieldDef instanceof SelectRegEntryDef || fieldDef instanceof MultiValueSupportRegEntryDef)) {
                                            addMultiSelectCondition(multiSelectConditions, fieldDef, value, useWildcards);
                                        } else {
                                            // The joiner goes before every condition except the
                                            // first. The same pattern recurs for each kind of
                                            // condition below.
                                            if (query.length() > 0) {
                                                query.append(useORConditions ? " OR " : " AND ");
                                            }
                                            // Free-text input is decoded once and optionally
                                            // wrapped. It is then matched either across the listed
                                            // columns or as a bare bracketed expression; for
                                            // example, columns "title, status" with value "abc"
                                            // give "(title:abc OR status:abc)".
                                            if ("_fts_".equals(key)) {
                                                String valueToMatch = URLDecoder.decode(value, "UTF-8");
                                                if (useWildcards) {
                                                    valueToMatch = FilterMatcher.wrapInMultiCards(valueToMatch);
                                                }
                                                if (isNotBlank(columnsToUseInFreeSearch)) {
                                                    query.append("(").append(createOrConditionsForFields(columnsToUseInFreeSearch, valueToMatch)).append(")");
                                                } else {
                                                    query.append("(").append(valueToMatch).append(")");
                                                }
                                            } else {
                                                // Long-text and HTML fields take wildcard wrapping
                                                // in the same way as plain text fields. The result
                                                // is appended as a bracketed key:value term.
                                                if (fieldDef instanceof TextAreaRegEntryDef || fieldDef instanceof HtmlRegEntryDef || fieldDef instanceof HiddenHtmlRegEntryDef) {
                                                    String valueToMatch = URLDecoder.decode(value, "UTF-8");
                                                    if (useWildcards) {
                                                        valueToMatch = FilterMatcher.wrapInMultiCards(valueToMatch);
                                                    }
                                                    query.append("(").append(key).append(":").append(URLDecoder.decode(valueToMatch, "UTF-8")).append(")");
                                                } else {
                                                    String val = value;
                                                    // Any checkbox value other than "on" becomes
                                                    // "false". For example, "done=on" gives
                                                    // "(done:true)" and "done=x" gives "(done:false)".
                                                    if (fieldDef instanceof CheckboxRegEntryDef) {
                                                        val = "on".equals(val) ? "true" : "false";
                                                    } else if (fieldDef instanceof TextRegEntryDef && useWildcards) {
                                                        val = FilterMatcher.wrapInMultiCards(val);
                                                    }
                                                    query.append("(").append(key).append(":").append(URLDecoder.decode(val, "UTF-8")).append(")");
                                                }
                                            }
                                        }
                                    } else {
                                        // A key with no definition of its own may be a range
                                        // bound: the _sd suffix marks a start and _ed marks an
                                        // end. For example, "due_sd" resolves field "due". Keys
                                        // with neither suffix and no definition are dropped
                                        // silently.
                                        if (key.endsWith("_sd")) {
                                            String fieldName = key.substring(0, key.length() - "_sd".length());
                                            RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, ValueFinder.extractRoot(fieldName));
                                            if (def instanceof PersianIntervalRegEntryDef) {
                                                // computeIfAbsent lets the _sd and _ed bounds of one
                                                // interval field share a single DTIFilterParam. The
                                                // start bound compares that field's startDate part
                                                // with ">=".
                                                DTIFilterParam dtiFilterParam = dtiFilterParamMap.computeIfAbsent(fieldName, k -> new DTIFilterParam());
                                                dtiFilterParam.setStartDateCondition(fieldName + ".startDate:>=" + ((PersianIntervalRegEntryDef) def).toDateTimeRegEntryDef().toNumeric(URLDecoder.decode(value, "UTF-8"), true));
                                            } else if (def instanceof DateTimeIntervalRegEntryDef) {
                                                DTIFilterParam dtiFilterParam = dtiFilterParamMap.computeIfAbsent(fieldName, k -> new DTIFilterParam());
                                                dtiFilterParam.setStartDateCondition(fieldName + ".startDate:>=" + ((DateTimeIntervalRegEntryDef) def).toDateTimeRegEntryDef().
                                                        toNumeric(URLDecoder.decode(value, "UTF-8"), true));
                                            } else if (def instanceof DateRegEntryDef) {
                                                // Single date fields produce their condition right
                                                // away. For example, "due_sd" gives "due:>="
                                                // followed by the numeric form that toNumeric
                                                // returns.
                                                if (query.length() > 0) {
                                                    query.append(useORConditions ? " OR " : " AND ");
                                                }
                                                query.append(fieldName).append(":>=").append(((DateRegEntryDef) def).toNumeric(URLDecoder.decode(value, "UTF-8"), true));
                                            } else if (def instanceof PersianCalendarRegEntryDef) {
                                                if (query.length() > 0) {
                                                    query.append(useORConditions ? " OR " : " AND ");
                                                }
                                                query.append(fieldName).append(":>=").append(((PersianCalendarRegEntryDef) def).toNumeric(URLDecoder.decode(value, "UTF-8"), true));
                                            } else if (def instanceof TimestampTextRegEntryDef) {
                                                if (query.length() > 0) {
                                                    query.append(useORConditions ? " OR " : " AND ");
                                                }
                                                query.append(fieldName).append(":>=").append(((TimestampTextRegEntryDef) def).toDateTimeRegEntryDef().
                                                        toNumeric(URLDecoder.decode(value, "UTF-8"), true));
                                            }
                                        }
                                        // This mirrors the _sd handling with "<=" and the endDate
                                        // part. A key can carry only one of the two suffixes, so
                                        // at most one of these blocks acts on it.
                                        if (key.endsWith("_ed")) {
                                            String fieldName = key.substring(0, key.length() - "_ed".length());
                                            RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, ValueFinder.extractRoot(fieldName));
                                            if (def instanceof PersianIntervalRegEntryDef) {
                                                DTIFilterParam dtiFilterParam = dtiFilterParamMap.computeIfAbsent(fieldName, k -> new DTIFilterParam());
                                                dtiFilterParam.setEndDateCondition(fieldName + ".endDate:<=" + ((PersianIntervalRegEntryDef) def).toDateTimeRegEntryDef().
                                                        toNumeric(URLDecoder.decode(value, "UTF-8"), true));
                                            } else if (def instanceof DateTimeIntervalRegEntryDef) {
                                                DTIFilterParam dtiFilterParam = dtiFilterParamMap.computeIfAbsent(fieldName, k -> new DTIFilterParam());
                                                dtiFilterParam.setEndDateCondition(fieldName + ".endDate:<=" + ((DateTimeIntervalRegEntryDef) def).toDateTimeRegEntryDef().
                                                        toNumeric(URLDecoder.decode(value, "UTF-8"), true));
                                            } else if (def instanceof DateRegEntryDef) {
                                                if (query.length() > 0) {
                                                    query.append(useORConditions ? " OR " : " AND ");
                                                }
                                                query.append(fieldName).append(":<=").append(((DateRegEntryDef) def).toNumeric(URLDecoder.decode(value, "UTF-8"), true));
                                            } else if (def instanceof PersianCalendarRegEntryDef) {
                                                if (query.length() > 0) {
                                                    query.append(useORConditions ? " OR " : " AND ");
                                                }
                                                query.append(fieldName).append(":<=").append(((PersianCalendarRegEntryDef) def).toNumeric(URLDecoder.decode(value, "UTF-8"), true));
                                            } else if (def instanceof TimestampTextRegEntryDef) {
                                                if (query.length() > 0) {
                                                    query.append(useORConditions ? " OR " : " AND ");
                                                }
                                                query.append(fieldName).append(":<=").append(((TimestampTextRegEntryDef) def).toDateTimeRegEntryDef().
                                                        toNumeric(URLDecoder.decode(value, "UTF-8"), true));
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Interval conditions are appended after all pair-based terms, in the
                        // order their fields first appeared. A DTIFilterParam whose combined
                        // condition is blank adds nothing.
                        if (!dtiFilterParamMap.isEmpty()) {
                            for (DTIFilterParam filterParam : dtiFilterParamMap.values()) {
                                String condition = filterParam.getCondition();
                                if (isNotBlank(condition)) {
                                    if (query.length() > 0) {
                                        query.append(useORConditions ? " OR " : " AND ");
                                    }
                                    query.append(condition);
                                }
                            }
                        }

                        // Each collected field becomes one bracketed OR group. For example,
                        // "color=red&color=blue" gives "(color:red OR color:blue)", joined to the
                        // rest with AND or OR. Values are URL-decoded here rather than when they
                        // were collected.
                        if (!multiSelectConditions.isEmpty()) {
                            for (Map.Entry<String, Set<String>> conditionEntry : multiSelectConditions.entrySet()) {
                                Set<String> values = conditionEntry.getValue();
                                if (!values.isEmpty()) {
                                    if (query.length() > 0) {
                                        query.append(useORConditions ? " OR " : " AND ");
                                    }
                                    StringBuilder orConditions = new StringBuilder();
                                    for (String val : values) {
                                        if (orConditions.length() > 0) {
                                            orConditions.append(" OR ");
                                        }
                                        orConditions.append(conditionEntry.getKey()).append(":").append(URLDecoder.decode(val, "UTF-8"));
                                    }
                                    query.append("(").append(orConditions).append(")");
                                }
                            }
                        }
                        // When no pair produced a condition, filter becomes "" and filterByUser is
                        // set to "".
                        filter = query.toString();
                        conversionContext.getPageContext().addParam("filterByUser", isNotBlank(filter) ? filter : "");
                    }
                }

                conversionContext.getPageContext().addParam("useOnlyInternalFilter", forceInternal); // fire only internal filter
                conversionContext.getPageContext().addParam("additionalCondition", additionalCondition); // this filter must be always used

                // useSearchFilterOnly is left unset only when forceInternal is on and no filter
                // was built. For example, forceInternal=true with an empty cfFilter skips it.
                if (isNotBlank(filter) || !forceInternal) {
                    conversionContext.getPageContext().addParam("useSearchFilterOnly", true);
                }
                // The additional condition is always ANDed in front of the user filter. For
                // example, "type:bug" and "status:open" give "type:bug AND " followed by the
                // output of wrapInMultiBrackets("status:open").
                if (isNotBlank(additionalCondition)) {
                    filter = additionalCondition + (isNotBlank(filter) ? " AND " + FilterMatcher.wrapInMultiBrackets(filter) : "");
                }

                ConfiLogger.log("Using filter: " + (isNotBlank(filter) ? filter : ""));

                // The rendered macro receives a header-row flag, the cf_id entry for its pager,
                // and the final filter. A blank filter is passed as "".
                conversionContext.getPageContext().addParam("withThead", true);
                conversionContext.getPageContext().addParam("pagerEntryId", cfId);
                conversionContext.getPageContext().addParam("internalFilter", isNotBlank(filter) ? filter : "");

                // The macro is serialised back to storage XHTML, live-view variables are
                // substituted into it, and the result is converted to view HTML.
                String macroXhtml = MacroUtils.toMacroXhtml(definition, xhtmlUtils, conversionContext);
                readyHtml = MacroUtils.convertStorageToView(xhtmlUtils, ConfiFormsLiveViewMacro.applyVariables(macroXhtml, variables), conversionContext);
                return "success";
            }
        }
        // Reached when no candidate matched. readyHtml is then still null.
        return "success";
    }

    /**
     * Values are grouped by the definition's name rather than by the request key, and the Set
     * drops repeated values. With wildcards on, only dynamic selects are wrapped, becoming
     * "*value*". The exact class DynamicMultiLabelRegEntryDef, not its subclasses, has its value
     * split on the encoded comma, so "a%2Cb" adds "a" and "b". Any other type adds the whole
     * value.
     */
    private void addMultiSelectCondition(Map<String, Set<String>> multiSelectConditions, RegEntryDef def, String value, boolean useWildcards) {
        if (def != null) {
            if (useWildcards) {
                if (isNotBlank(value) && def instanceof DynamicSelectRegEntryDef) {
                    value = "*" + value + "*";
                }
            }
            if (DynamicMultiLabelRegEntryDef.class.equals(def.getClass())) {
                if (isNotBlank(value)) {
                    Set<String> values = multiSelectConditions.computeIfAbsent(def.getName(), k -> new LinkedHashSet<>());
                    values.addAll(Arrays.asList(value.split("%2C")));
                }
            } else {
                Set<String> values = multiSelectConditions.computeIfAbsent(def.getName(), k -> new LinkedHashSet<>());
                values.add(value);
            }
        }
    }

    /**
     * True for any non-null string without "pageId=". Such a string is treated as a ready search
     * expression rather than as field=value pairs.
     */
    private boolean isFilter(String cfFilter) {
        return cfFilter != null && !cfFilter.contains("pageId=");
    }

    /**
     * A macro whose filterId is blank never matches, even when the requested filterId is also
     * blank.
     */
    public static boolean hasMatchingFilterId(MacroDefinition definition, String filterId) {
        String viewFilterId = MacroUtils.getParameter(definition, "filterId");
        return isNotBlank(viewFilterId) && viewFilterId.equals(filterId);
    }

    /**
     * bodyHash is compared with the signature of the macro's filterId, so a request can select a
     * view by that hash instead of by the macro body hash.
     */
    public static boolean hasMatchingFilterParameterHash(MacroDefinition definition, String bodyHash) {
        String filterId = MacroUtils.getParameter(definition, "filterId");
        return isNotBlank(filterId) && MacroUtils.signature(filterId).equals(bodyHash);
    }

    /**
     * Builds one term per comma-separated column, trimming each name and joining the terms with
     * OR. For example, "a, b" with "x" gives "a:x OR b:x".
     */
    private String createOrConditionsForFields(String columnNames, String value) {
        StringBuilder sb = new StringBuilder();
        String[] names = columnNames.split(",");
        for (String name : names) {
            if (sb.length() > 0) {
                sb.append(" OR ");
            }
            sb.append(name.trim()).append(":").append(value);
        }
        return sb.toString();
    }

    /**
     * For a confiform-table-merger macro, definitions are gathered from the confiform-table macros
     * in its body and from the sources it discovers. For any other macro, they come from the form
     * on the page named by pageTitle, or from the storage page when pageTitle is blank.
     */
    private List<RegEntryDef> findFieldDefs(UserServiceContext userServiceContext, MacroDefinition definition, AbstractPage page, AbstractPage storagePage)
            throws MacroExecutionException, XhtmlException {
        if ("confiform-table-merger".equals(definition.getName())) {
            List<RegEntryDef> fieldDefs = new ArrayList<>();
            DefaultConversionContext dcc = new DefaultConversionContext(storagePage.toPageContext());
            Map<String, UserMacroConfig> userMacrosLibrary = userMacroLibraryManager.getUserMacros();
            List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform-table", definition.getBodyText(), xhtmlUtils, dcc, userMacrosLibrary, userServiceContext);
            for (MacroDefinition macroDefinition : macroDefinitions) {
                // The recursion handles each nested table. addIfMissing keeps the earlier
                // definition when a field name repeats.
                addIfMissing(fieldDefs, findFieldDefs(userServiceContext, macroDefinition, page, storagePage));
            }
            // Sources are looked up only when the merger has a "sources" parameter. A failed
            // search ends discovery, and the definitions gathered so far are returned.
            try {
                List<ConfiFormsTableMergerMacro.FormDataSource> sources = new ArrayList<>();
                final String pagesWithFormsSearchCriteria = definition.getParameter("sources");
                if (isNotBlank(pagesWithFormsSearchCriteria)) {
                    ConfiFormsTableMergerMacro.discoverForms(definition.getParameter("formName"), searchManager, dcc, userMacrosLibrary, userServiceContext,
                            definition.getParameter("dynfilter"), definition.getParameter("dynsort"), definition.getParameter("dynlimit"), sources, pagesWithFormsSearchCriteria);
                    for (ConfiFormsTableMergerMacro.FormDataSource source : sources) {
                        String formName = source.getFormName();
                        String pageTitle = source.getPageTitle();
                        ConfiFormsPage confiFormsPage = getConfiFormsPage(ConfiFormsTableMergerMacro.tableParams(pageTitle), dcc, searchManager, formatConverter);
                        String pageBody = confiFormsPage.getBody();
                        UserServiceContext userServiceContextForPage = createUserServiceContext(confiFormsPage);
                        // A source page adds definitions only when the current user has view
                        // rights on its form and its body contains a confiform macro.
                        boolean isViewer = isWithViewRights(confiFormsPage, formName, userServiceContextForPage);
                        if (isViewer) {
                            List<MacroDefinition> formMacroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, dcc, userMacrosLibrary, userServiceContextForPage);
                            // looking for field definitions on page only if the page has a real form on it
                            List<RegEntryDef> fieldDefsOnPage = !formMacroDefinitions.isEmpty() ? MacroUtils.findFieldDefs(dcc, formName, pageBody, userServiceContext, false) : new ArrayList<>();
                            addIfMissing(fieldDefs, fieldDefsOnPage);
                        }
                    }
                }
            } catch (InvalidSearchException e) {
            }
            return fieldDefs;
        } else {
            String formName = MacroUtils.getParameter(definition, "formName");
            String pageTitle = MacroUtils.getParameter(definition, "pageTitle");
            HashMap<String, String> params = new HashMap<>();
            params.put("pageTitle", pageTitle);
            params.put("formName", formName);
            final ConfiFormsPage confiFormsPage;
            // A blank pageTitle falls back to the storage page and its body as rendered through
            // formatConverter. Otherwise the page is resolved from the title and form name through
            // the managers.
            if (isBlank(pageTitle) && storagePage != null) {
                DefaultConversionContext dcc = new DefaultConversionContext(storagePage.toPageContext());
                confiFormsPage = new ConfiFormsPage(storagePage, tryToGetBody(formatConverter, dcc, storagePage), page);
            } else {
                confiFormsPage = getConfiFormsPage(spaceManager, pageManager, searchManager,
                        permissionManager, formatConverter, params, new DefaultConversionContext(page.toPageContext()));
            }
            // Definitions are read from the resolved page's body in the context of its original
            // content object. System definitions are then loaded so that system fields can be
            // filtered as well.
            List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(new DefaultConversionContext(confiFormsPage.getOriginalCEO().toPageContext()),
                    formName, confiFormsPage.getBody(), createUserServiceContext(confiFormsPage));
            ValueFinder.ensureSystemDefsAreLoaded(fieldDefs, createUserServiceContext(confiFormsPage));
            return fieldDefs;
        }
    }

    /**
     * The merge is by name: only entries whose name is absent from the list as it was on entry are
     * appended, and existing entries are never replaced.
     */
    private static void addIfMissing(List<RegEntryDef> fieldDefs, List<RegEntryDef> fieldDefsOnPage) {
        Set<String> fieldNames = new LinkedHashSet<>();
        for (RegEntryDef def : fieldDefs) {
            fieldNames.add(def.getName());
        }
        for (RegEntryDef def : fieldDefsOnPage) {
            if (!fieldNames.contains(def.getName())) {
                fieldDefs.add(def);
            }
        }
    }

    /**
     * Returns an empty list when page is null. Otherwise it parses the page body once and lets
     * findViewMacros pick the candidates from it.
     */
    public static List<MacroDefinition> findViewsMacroDefs(XhtmlContent xhtmlUtils, String sourceType, AbstractPage page, Map<String, UserMacroConfig> userMacrosLibrary,
                                                     UserServiceContext userServiceContext, String formName) throws XhtmlException {
        List<MacroDefinition> macroDefinitions = new ArrayList<>();

        if (page != null) {
            List<MacroDefinition> allMacroDefinitions = MacroUtils.findMacroDefinitions(page.getBodyAsString(), xhtmlUtils, new DefaultConversionContext(page.toPageContext()),
                    new String[]{"confiform-ifttt"}, userMacrosLibrary, userServiceContext);
            findViewMacros(xhtmlUtils, sourceType, page, userMacrosLibrary, userServiceContext, formName, macroDefinitions, allMacroDefinitions);
        }
        return macroDefinitions;
    }

    /**
     * Each known sourceType selects one macro name. Any other value, including null, selects
     * merger macros first and then plain tables, so mergers come first in the candidate order. For
     * "admin", candidates exist only with a non-blank formName and super rights. They are parsed
     * from the rendered admin table template, which lists the form's fields after access
     * restrictions are applied and info panels are removed. A MacroExecutionException leaves the
     * list empty.
     */
    private static void findViewMacros(XhtmlContent xhtmlUtils, String sourceType, AbstractPage page, Map<String, UserMacroConfig> userMacrosLibrary,
                                 UserServiceContext userServiceContext, String formName, List<MacroDefinition> macroDefinitions,
                                 List<MacroDefinition> allMacroDefinitions) throws XhtmlException {
        if ("card".equals(sourceType)) {
            macroDefinitions.addAll(MacroUtils.filterMacroDefinitions("confiform-card", allMacroDefinitions));
        } else if ("grid".equals(sourceType)) {
            macroDefinitions.addAll(MacroUtils.filterMacroDefinitions("confiform-tablegrid", allMacroDefinitions));
        } else if ("list".equals(sourceType)) {
            macroDefinitions.addAll(MacroUtils.filterMacroDefinitions("confiform-list", allMacroDefinitions));
        } else if ("calendar".equals(sourceType)) {
            macroDefinitions.addAll(MacroUtils.filterMacroDefinitions("confiform-calendar", allMacroDefinitions));
        } else if ("clean".equals(sourceType)) {
            macroDefinitions.addAll(MacroUtils.filterMacroDefinitions("confiform-cleanview", allMacroDefinitions));
        } else if ("plain".equals(sourceType)) {
            macroDefinitions.addAll(MacroUtils.filterMacroDefinitions("confiform-plain", allMacroDefinitions));
        } else if ("matrix".equals(sourceType)) {
            macroDefinitions.addAll(MacroUtils.filterMacroDefinitions("confiform-matrix", allMacroDefinitions));
        } else if ("admin".equals(sourceType)) {
            if (isNotBlank(formName)) {
                boolean isAdmin = BaseAction.isWithSuperRights(page, formName, userServiceContext.getStorageManager().getPermissionManager(),
                        userServiceContext.getStorageManager().getUserAccessor(), xhtmlUtils, userMacrosLibrary, userServiceContext);
                if (isAdmin) {
                    try {
                        Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
                        context.put("formName", formName);
                        context.put("pageTitle", page.getTitle());
                        context.put("spaceKey", page.getSpaceKey());
                        context.put("actionPageId", page.getId());
                        DefaultConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
                        List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, page.getBodyAsString(), userServiceContext, false);
                        MacroUtils.applyRestrictionsOnFields(fieldDefs, userServiceContext.getStorageManager().getUserAccessor(),
                                AuthenticatedUserThreadLocal.getUsername());
                        fieldDefs.removeIf(def -> def instanceof InfoPanelRegEntryDef);
                        context.put("fieldsInTable", new ArrayList<>(fieldDefs));
                        macroDefinitions.addAll(MacroUtils.findMacroDefinitions(PerformanceTrackingVelocityRenderer.getRenderedTemplate(AdminAction.TEMPLATE_NAME_ADMIN_TABLE, context), xhtmlUtils,
                                conversionContext, new String[]{"confiform-ifttt"}, userMacrosLibrary, userServiceContext));
                    } catch (MacroExecutionException e) {
                    }
                }
            }
        } else {
            macroDefinitions.addAll(MacroUtils.filterMacroDefinitions("confiform-table-merger", allMacroDefinitions));
            macroDefinitions.addAll(MacroUtils.filterMacroDefinitions("confiform-table", allMacroDefinitions));
        }
    }

    /**
     * Returns null unless the last execute call rendered a matching macro.
     */
    public String getReadyHtml() {
        return readyHtml;
    }
}
