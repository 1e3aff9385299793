/*
 * Parses a query string of the form formName:pageId;filter;fields;sortedAndLimited;viewType into a
 * value object read through getters. An optional OnParameter callback can rewrite the form name
 * and page id text before parsing. The page id must resolve to a positive number. With validation
 * on, at least three parts are required and the view type defaults to "table" and must be one of
 * the supported names; without it, missing parts become empty strings and the view type is left
 * unchecked.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class ConfiFormsQueryParameters {
    private static final String defaultViewType = "table";
    /**
     * Iterates as card, list, table. Membership is exact and case-sensitive, so "Table" is
     * rejected.
     */
    private static final Set<String> supportedViewTypes = new LinkedHashSet<>(Arrays.asList("card", "list", defaultViewType));
    private final long contentObjectId;
    private final String formName;
    private String viewType = defaultViewType;
    private final String filter;
    private final String sortedAndLimited;
    private final Set<String> fieldNames;

    private ConfiFormsQueryParameters(long contentObjectId, String formName, String viewType, String filter, String sortedAndLimited, Set<String> fieldNames)
    {
        this.contentObjectId = contentObjectId;
        this.formName = formName;
        this.filter = filter;
        this.viewType = viewType;
        this.sortedAndLimited = sortedAndLimited;
        this.fieldNames = fieldNames;
    }

    /**
     * Parses with validation on and no callback.
     */
    public static ConfiFormsQueryParameters create(String parameters)
    {
        return create(parameters, true, null);
    }

    public interface OnParameter
    {
        public String onFormNameParameter(String formName);
        public String onPageIdParameter(String pageId);
    }

    /**
     * Routes both the form name and the page id through the one method subclasses implement.
     */
    public static abstract class ApplyingContextParameter implements OnParameter
    {
        @Override
        public String onFormNameParameter(String formName) {
            return onApplyingContextParameter(formName);
        }

        @Override
        public String onPageIdParameter(String pageId) {
            return onApplyingContextParameter(pageId);
        }

        public abstract String onApplyingContextParameter(String value);
    }

    public static ConfiFormsQueryParameters create(String parameters, boolean withValidation, OnParameter onParameterCallback)
    {
        if (StringUtils.isBlank(parameters))
            throw new IllegalArgumentException("Parameters cannot be null for queryAndRender/queryAndSet functions");

        String[] params = parameters.split(";");
        // Without validation even a single part is accepted, and the missing filter, fields and
        // sort parts become "".
        if (params.length < 3 && withValidation)
            throw new IllegalArgumentException("Parameters must be given in a format: formName:pageId;filter;field1|field2|field3;viewType");

        // let's read formName and pageId
        String formNameAndPageIdParam = params[0];
        String[] formNameAndPageId = formNameAndPageIdParam.split(":");
        // Requires exactly one colon, so "Orders" or "a:b:c" is rejected.
        if (formNameAndPageId.length != 2)
            throw new IllegalArgumentException("Form and page id are given in a wrong format. Expected formName:pageId. Given: " + formNameAndPageIdParam);

        String formName = formNameAndPageId[0];
        if (onParameterCallback != null)
            formName = onParameterCallback.onFormNameParameter(formName);

        String pageIdStr = formNameAndPageId[1];
        // The callback runs before the numeric parse, so it can turn non-numeric text into an id.
        if (onParameterCallback != null)
            pageIdStr = onParameterCallback.onPageIdParameter(pageIdStr);

        // NumberUtils.toLong gives 0 for non-numeric text, so such text is rejected along with
        // zero and negative ids.
        long contentId = NumberUtils.toLong(pageIdStr, 0);
        if (contentId <= 0)
            throw new IllegalArgumentException("Page id is given in a wrong format");

         String filter = params.length > 1 ? params[1] : "";
         String fields = params.length > 2 ? params[2] : "";
         String sortedAndLimited = params.length > 3 ? params[3] : "";
         String viewType = params.length > 4 ? params[4] : "";

        // For "Orders:12345;status:open;name|price;card" there are four parts, so viewType is
        // blank and takes "card". sortedAndLimited also stays "card".
        if (StringUtils.isBlank(viewType))
            // then perhaps viewType was specified instead of sortedAndLimited
            viewType = sortedAndLimited;

        // let's parse view type
        if (withValidation)
        {
            if (StringUtils.isBlank(viewType))
                viewType = defaultViewType;
            viewType = viewType.replace(";", "");
            if (!supportedViewTypes.contains(viewType))
                throw new IllegalArgumentException("Unsupported view type: '" + viewType + "'. Supported types are table, list and card");
        }

        // Field names split on "|", and duplicates collapse in first-seen order. An empty field
        // part yields a set holding one empty string.
        return new ConfiFormsQueryParameters(contentId, formName, viewType, filter, sortedAndLimited, new LinkedHashSet<>(Arrays.asList(fields.split("\\|"))));
    }

    public long getContentObjectId() {
        return contentObjectId;
    }

    public String getFormName() {
        return formName;
    }

    public String getViewType() {
        return viewType;
    }

    public String getFilter() {
        return filter;
    }

    public Set<String> getFieldNames() {
        return fieldNames;
    }

    public String getSortedAndLimited() {
        return sortedAndLimited;
    }
}
