/*
 * Holds one form rule: an action string, the target field it acts on, a trigger field and
 * condition, up to three values, and the browser event handler string that fires it. Rules come
 * either from a request-style parameter map plus the form's field definitions (fromParameters) or
 * as pseudo rules built from one definition. Both paths derive the handler, the id postfix and the
 * selector mode from the definition's type or class. The is* predicates compare the action against
 * the ACTION_ constants, and getFieldNameSelector joins target name, postfix and selector mode
 * into a CSS selector. Static helpers filter rule lists in place, matching targets by comma list
 * or regular expression.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.calnetor.confluence.plugins.confiforms.util.ComparatorFactory;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.Option;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;

/**
 * Mutable rule: the constructor fills every field, and setActionFieldName, setHandler,
 * setFieldNamePostfix, setCustomSelector and setNoPropagation can change them afterwards.
 */
@SuppressWarnings("UnusedDeclaration")
public class ConfiFormFieldRules {

    /**
     * When true, getFieldNameSelector targets the data-internal-field-id attribute instead of an
     * element id.
     */
    private boolean customSelector;

    /**
     * postfix appended to the field id for page, user and Jira issue fields
     */
    private String fieldNamePostfix;

    /**
     * Expected to equal one of the ACTION_ constants; every is* check uses equals on the constant,
     * so a null action, as in a pseudo rule made without one, satisfies none of them.
     */
    private String action;
    /**
     * Read from the "fieldName" parameter and printed as "field" by toLog; unlike actionFieldName
     * it plays no part in the name matching below.
     */
    private String fieldName;
    private String condition;
    /**
     * May hold a single name, a comma-separated list or a regular expression, as fieldNameMatches
     * and isWithActionFieldNameMatches show.
     */
    private String actionFieldName;
    /**
     * Filled from the "values" parameter; value2 and value3 come from "values2" and "values3".
     */
    private String value;
    private String value2;
    private String value3;
    /**
     * Space-separated event names as produced by getHandler, for example "change" or "keyup change
     * blur".
     */
    private String handler;
    /**
     * The three flags below are parsed with Boolean.parseBoolean, so a missing or unrecognised
     * parameter gives false.
     */
    private boolean onUserActionOnly;
    private boolean withReverseRule;
    private boolean noPropagation;

    /**
     * These display strings are also the stored action values; rules parsed from the "action"
     * parameter match a predicate only when the text is exactly equal, including case and spaces.
     */
    public static final String ACTION_SHOW_FIELD = "Show field";
    public static final String ACTION_HIDE_FIELD = "Hide field";
    public static final String ACTION_SHOW_CONTAINER = "Show container";
    public static final String ACTION_HIDE_CONTAINER = "Hide container";
    public static final String ACTION_SET_VALUE = "Set value";

    public static final String ACTION_RESET_VALUE = "Reset value";
    public static final String ACTION_SET_VALUE_IF_EMPTY = "Set value if empty";
    public static final String ACTION_SET_EXPRESSION = "Set expression";
    public static final String ACTION_SET_FIELD_READ_ONLY = "Set field readonly";
    public static final String ACTION_VALIDATION_RULE = "Validation rule";
    public static final String ACTION_DATASET_VALIDATION_RULE = "Validation rule dataset";
    public static final String ACTION_VALIDATE_ON_DELETE_RULE = "Validate on delete";
    public static final String ACTION_DATASET_VALIDATION_UNIQUE = "Validate uniqueness";
    public static final String ACTION_RUN_CUSTOM_JS = "Run custom JavaScript";
    public static final String ACTION_APPLY_FILTER_ON_FIELD = "Apply Filter on a field";
    public static final String ACTION_APPLY_FILTER_BASED_ON = "Apply Filter based on matching criteria";
    public static final String ACTION_APPLY_CSS_ON_FIELD = "Apply CSS on a field";
    public static final String ACTION_LOOKUP_VALUE = "Lookup and set value";
    public static final String ACTION_LOOKUP_DB_VALUE = "Lookup and set DB value";
    public static final String ACTION_LOOKUP_WS_VALUE = "Lookup and set WS value";
    public static final String ACTION_LOOKUP_JIRA_VALUE = "Lookup and set JIRA issue data";
    public static final String ACTION_LOOKUP_INSIGHT_OBJECT_VALUE = "Lookup and set Insight object data";
    public static final String ACTION_CHECK_IF_EXISTS_VALUE = "Validate if exists in other Form";

    public static final String ACTION_SET_SUBMIT_BUTTON_LABEL = "Set submit button label";
    public static final String ACTION_SET_FORM_TITLE = "Set form title";
    public static final String ACTION_SET_FIELD_LABEL = "Set field label";


    /**
     * Used by fromParameters and copy; note the argument order (actionFieldName, condition,
     * fieldName) differs from the field order above, so positional mistakes compile silently.
     */
    private ConfiFormFieldRules(String action, String actionFieldName, String condition, String fieldName, String value,
                                String value2,
                                String value3, String handler, boolean onUserActionOnly, boolean withReverseRule, boolean noPropagation, String fieldNamePostfix, boolean customSelector) {
        this.action = action;
        this.actionFieldName = actionFieldName;
        this.condition = condition;
        this.fieldName = fieldName;
        this.value = value;
        this.value2 = value2;
        this.value3 = value3;
        this.handler = handler;
        this.onUserActionOnly = onUserActionOnly;
        this.withReverseRule = withReverseRule;
        this.noPropagation = noPropagation;
        this.fieldNamePostfix = fieldNamePostfix;
        this.customSelector = customSelector;
    }

    /**
     * Leaves every field null or false; only createPseudoRule uses it and fills in what it needs.
     */
    private ConfiFormFieldRules() {

    }

    /**
     * Passes a null action, so the resulting rule satisfies none of the action predicates.
     */
    public static ConfiFormFieldRules createPseudoRule(RegEntryDef def) {
        return createPseudoRule(def, null);
    }

    /**
     * Sets only the target name, handler, postfix, selector mode and action; condition, fieldName
     * and the three values stay null. def is dereferenced directly, so it must not be null.
     */
    public static ConfiFormFieldRules createPseudoRule(RegEntryDef def, String action) {
        ConfiFormFieldRules rule = new ConfiFormFieldRules();
        rule.setActionFieldName(def.getName());
        rule.setHandler(getHandler(def));
        rule.fieldNamePostfix = getFieldPostfix(def);
        rule.customSelector = shouldUseCustomSelector(def);
        rule.action = action;
        return rule;
    }

    /**
     * Because && binds tighter than ||, this reads (def != null && (radio or checkbox group)) ||
     * def instanceof DBDynamicSelectRegEntryDef. instanceof is false for null, so null gives
     * false. The two group checks use exact class equality, so their subclasses get false, while
     * subclasses of DBDynamicSelectRegEntryDef get true.
     */
    public static boolean shouldUseCustomSelector(RegEntryDef def) {
        return def != null &&
                (RadioGroupRegEntryDef.class.equals(def.getClass()) || CheckboxGroupRegEntryDef.class.equals(def.getClass())) || def instanceof DBDynamicSelectRegEntryDef;
    }

    /**
     * Modifies the given list in place, so it must be a modifiable list.
     */
    public static void removeUserActionOnly(List<ConfiFormFieldRules> fieldRules) {
        fieldRules.removeIf(ConfiFormFieldRules::isOnUserActionOnly);
    }

    /**
     * Builds a new list on every call and then sorts it with the "value" comparator, so the
     * returned order is not the order of the add calls below.
     */
    public static List<Option> getAvailableRules() {
        List<Option> availableRules = new ArrayList<Option>();
        availableRules.add(Option.create(ACTION_SHOW_FIELD));
        availableRules.add(Option.create(ACTION_HIDE_FIELD));
        availableRules.add(Option.create(ACTION_SHOW_CONTAINER));
        availableRules.add(Option.create(ACTION_HIDE_CONTAINER));
        availableRules.add(Option.create(ACTION_SET_VALUE));
        availableRules.add(Option.create(ACTION_RESET_VALUE));
        availableRules.add(Option.create(ACTION_SET_VALUE_IF_EMPTY));
        availableRules.add(Option.create(ACTION_SET_EXPRESSION));

        availableRules.add(Option.create(ACTION_SET_FIELD_READ_ONLY));
        availableRules.add(Option.create(ACTION_VALIDATION_RULE));
        availableRules.add(Option.create(ACTION_DATASET_VALIDATION_RULE));
        availableRules.add(Option.create(ACTION_VALIDATE_ON_DELETE_RULE));
        availableRules.add(Option.create(ACTION_DATASET_VALIDATION_UNIQUE));
        availableRules.add(Option.create(ACTION_RUN_CUSTOM_JS));

        availableRules.add(Option.create(ACTION_APPLY_FILTER_ON_FIELD));
        availableRules.add(Option.create(ACTION_APPLY_FILTER_BASED_ON));
        availableRules.add(Option.create(ACTION_APPLY_CSS_ON_FIELD));
        availableRules.add(Option.create(ACTION_LOOKUP_VALUE));
        availableRules.add(Option.create(ACTION_LOOKUP_DB_VALUE));
        availableRules.add(Option.create(ACTION_LOOKUP_WS_VALUE));
        availableRules.add(Option.create(ACTION_LOOKUP_JIRA_VALUE));
        availableRules.add(Option.create(ACTION_LOOKUP_INSIGHT_OBJECT_VALUE));
        availableRules.add(Option.create(ACTION_CHECK_IF_EXISTS_VALUE));
        availableRules.add(Option.create(ACTION_SET_SUBMIT_BUTTON_LABEL));
        availableRules.add(Option.create(ACTION_SET_FORM_TITLE));
        availableRules.add(Option.create(ACTION_SET_FIELD_LABEL));

        availableRules.sort(ComparatorFactory.getComparator("value"));

        return availableRules;
    }

    public String getAction() {
        return action;
    }

    public String getActionFieldName() {
        return actionFieldName;
    }

    /**
     * Example: actionFieldName "owner" on a user field with postfix "_Value" gives "owner_Value";
     * a blank postfix appends nothing. A null actionFieldName becomes the text "null" through
     * string concatenation.
     */
    public String getActionFieldNameForHandler() {
        return actionFieldName + (StringUtils.isNotBlank(this.fieldNamePostfix) ? this.fieldNamePostfix : "");
    }

    @HtmlSafe
    public String getFieldNameSelector() {
        String actionFieldNameForHandler = getActionFieldNameForHandler();
        // Example with target "owner_Value": customSelector false gives "#i_owner_Value"; true
        // gives "[data-internal-field-id='i_owner_Value']".
        return customSelector ? "[data-internal-field-id='i_" + actionFieldNameForHandler + "']" : "#i_" + actionFieldNameForHandler;
    }

    public void setActionFieldName(String actionFieldName) {
        this.actionFieldName = actionFieldName;
    }

    /**
     * Validation, uniqueness and delete-validation rules report no target field even when
     * actionFieldName is filled; isValidationRule also covers the dataset validation action.
     */
    public boolean isWithActionFieldName() {
        return StringUtils.isNotBlank(actionFieldName)
                && !isValidationRule()
                && !isValidationUniquenessRule()
                && !isValidateOnDelete();
    }

    public String getCondition() {
        return condition;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getValue() {
        return value;
    }

    /**
     * Covers eight set-style actions; "Reset value" and "Set field readonly" are not among them
     * and return false.
     */
    public static boolean isSetValueTypeAction(String action) {
        return ACTION_SET_VALUE.equals(action)
                || ConfiFormFieldRules.ACTION_SET_VALUE_IF_EMPTY.equals(action)
                || ConfiFormFieldRules.ACTION_SET_EXPRESSION.equals(action)
                || ACTION_LOOKUP_VALUE.equals(action)
                || ACTION_LOOKUP_DB_VALUE.equals(action)
                || ACTION_LOOKUP_WS_VALUE.equals(action)
                || ACTION_LOOKUP_JIRA_VALUE.equals(action)
                || ACTION_LOOKUP_INSIGHT_OBJECT_VALUE.equals(action);
    }

    public boolean isShowField() {
        return ACTION_SHOW_FIELD.equals(action);
    }

    public boolean isShowContainer() {
        return ACTION_SHOW_CONTAINER.equals(action);
    }

    public boolean isHideContainer() {
        return ACTION_HIDE_CONTAINER.equals(action);
    }

    public boolean isHideField() {
        return ACTION_HIDE_FIELD.equals(action);
    }

    public boolean isSetValue() {
        return ACTION_SET_VALUE.equals(action);
    }

    public boolean isResetValue() {
        return ConfiFormFieldRules.ACTION_RESET_VALUE.equals(action);
    }

    public boolean isSetValueIfEmpty() {
        return ConfiFormFieldRules.ACTION_SET_VALUE_IF_EMPTY.equals(action);
    }

    public boolean isSetExpression() {
        return ConfiFormFieldRules.ACTION_SET_EXPRESSION.equals(action);
    }

    public boolean isSetFieldReadOnly() {
        return ConfiFormFieldRules.ACTION_SET_FIELD_READ_ONLY.equals(action);
    }

    public boolean isApplyFilterOnField() {
        return ConfiFormFieldRules.ACTION_APPLY_FILTER_ON_FIELD.equals(action);
    }

    public boolean isApplyFilterBasedOnCriteria() {
        return ConfiFormFieldRules.ACTION_APPLY_FILTER_BASED_ON.equals(action);
    }

    public boolean isRunCustomJavascript() {
        return ConfiFormFieldRules.ACTION_RUN_CUSTOM_JS.equals(action);
    }

    public boolean isApplyCSSOnField() {
        return ConfiFormFieldRules.ACTION_APPLY_CSS_ON_FIELD.equals(action);
    }

    public boolean isValidationRuleDataset() {
        return ACTION_DATASET_VALIDATION_RULE.equals(action);
    }

    public boolean isValidateOnDelete() {
        return ACTION_VALIDATE_ON_DELETE_RULE.equals(action);
    }

    public boolean isValidationUniquenessRule() {
        return ACTION_DATASET_VALIDATION_UNIQUE.equals(action);
    }

    /**
     * True for both the plain and the dataset validation action, unlike isValidationRuleDataset,
     * which matches only the latter.
     */
    public boolean isValidationRule() {
        return ACTION_VALIDATION_RULE.equals(action) || ACTION_DATASET_VALIDATION_RULE.equals(action);
    }

    public boolean isLookupAndSetValue() {
        return ACTION_LOOKUP_VALUE.equals(action);
    }

    public boolean isCheckIfExistsRule() {
        return ConfiFormFieldRules.ACTION_CHECK_IF_EXISTS_VALUE.equals(action);
    }

    public boolean isLookupAndSetDBValue() {
        return ACTION_LOOKUP_DB_VALUE.equals(action);
    }

    public boolean isLookupAndSetWSValue() {
        return ACTION_LOOKUP_WS_VALUE.equals(action);
    }

    public boolean isLookupAndSetJIRAData() {
        return ACTION_LOOKUP_JIRA_VALUE.equals(action);
    }

    public boolean isLookupAndSetInsightObjectData() {
        return ACTION_LOOKUP_INSIGHT_OBJECT_VALUE.equals(action);
    }

    public boolean isWithReverseRule() {
        return withReverseRule;
    }

    public boolean isNoPropagation() {
        return noPropagation;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    /**
     * Looks up the definition by the target name cut at its first underscore, for example
     * "period_sd" becomes "period", but stores the uncut name as actionFieldName.
     */
    public static ConfiFormFieldRules fromParameters(Map<String, String> parameters, List<RegEntryDef> defs) {
        String fieldName = parameters.get("actionFieldName");
        if (fieldName != null && fieldName.contains("_")) {
            fieldName = fieldName.substring(0, fieldName.indexOf("_"));
        }
        RegEntryDef def = RegEntryDef.findDefinition(defs, fieldName);
        // With a blank target name the handler falls back to "input" no matter what findDefinition
        // returned, while the postfix and selector mode below still use that result.
        String handler = getHandler(StringUtils.isBlank(fieldName) ? null : def);
        boolean customSelector = shouldUseCustomSelector(def);
        return new ConfiFormFieldRules(
                parameters.get("action"),
                parameters.get("actionFieldName"),
                parameters.get("condition"),
                parameters.get("fieldName"),
                parameters.get("values"),
                parameters.get("values2"),
                parameters.get("values3"),
                handler,
                Boolean.parseBoolean(parameters.get("onUserActionOnly")),
                Boolean.parseBoolean(parameters.get("withReverseRule")),
                Boolean.parseBoolean(parameters.get("noPropagation")), getFieldPostfix(def), customSelector);
    }


    /**
     * Returns "_Value" only for page, user and Jira issue definitions, including subclasses; any
     * other definition, and null, gives "".
     */
    public static String getFieldPostfix(RegEntryDef entryDef) {
        return !(entryDef instanceof PageRegEntryDef || entryDef instanceof UserRegEntryDef || entryDef instanceof JiraIssueRegEntryDef) ? "" : "_Value";
    }

    public String getHandler() {
        return handler;
    }

    /**
     * Example: "input" or "change input" gives 650, while "change", "blur" or "keyup change blur"
     * give 10.
     */
    public int getHandlerTimeout() {
        // text input handlers get a longer delay before the rule fires
        return (("input".equals(handler) || "change input".equals(handler)) ? 650 : 10);
    }

    /**
     * Starts from "input" and runs three type checks in order, each overwriting the result on a
     * match. The type lists share no entries, so each type ends with one of "change", "blur" or
     * "keyup change blur". A null definition, or any type not listed, keeps "input".
     */
    public static String getHandler(RegEntryDef entryDef) {
        String handler = "input";
        if (entryDef != null && ("select".equals(entryDef.getType())
                || "select2".equals(entryDef.getType())
                || "status".equals(entryDef.getType())
                || "radio_group".equals(entryDef.getType())
                || "checkbox".equals(entryDef.getType())
                || "checkbox_group".equals(entryDef.getType())

                || "smartcheckbox".equals(entryDef.getType())
                || "smartmultiselect".equals(entryDef.getType())
                || "smartradio".equals(entryDef.getType())
                || "smartselect2".equals(entryDef.getType())
                || "smartselect".equals(entryDef.getType())
                || "multi".equals(entryDef.getType())
                || "multiuser".equals(entryDef.getType())
                || "insightselect".equals(entryDef.getType())
                || "wsmultiselect".equals(entryDef.getType())
                || "wsradio".equals(entryDef.getType())
                || "wsselect".equals(entryDef.getType())
                || "wsselect2".equals(entryDef.getType())
                || "wscheckbox".equals(entryDef.getType())

                || "securitygroup".equals(entryDef.getType())
                || "securitygroupmulti".equals(entryDef.getType())
                || "wysiwyg".equals(entryDef.getType())

                || "dbmultiselect".equals(entryDef.getType())
                || "dbradio".equals(entryDef.getType())
                || "dbselect".equals(entryDef.getType())
                || "dbselect2".equals(entryDef.getType())
                || "multijira".equals(entryDef.getType())
                || "insightselect".equals(entryDef.getType())
                || "multiinsight".equals(entryDef.getType())
                || "dynamicmultilabel".equals(entryDef.getType())
                || "dynamicmultilabel_proxy".equals(entryDef.getType())
                || "dbdynamicmultilabel_proxy".equals(entryDef.getType())
                || "dbdynamicmultilabel".equals(entryDef.getType())
                || "confluencemultilabel".equals(entryDef.getType())
                || "smartmultirow".equals(entryDef.getType())
                || "smartconfiquery".equals(entryDef.getType())
                || "file".equals(entryDef.getType())
                || "attachment".equals(entryDef.getType())
                || "dbcheckbox".equals(entryDef.getType())
                || "date".equals(entryDef.getType())
                || "persiandate".equals(entryDef.getType())
                || "datetime".equals(entryDef.getType())
                || "time".equals(entryDef.getType())
        )) {
            handler = "change";
        }

        if (entryDef != null && ("dbsmartclass".equals(entryDef.getType())
                || "smartclass".equals(entryDef.getType())
                || "jira".equals(entryDef.getType())
                || "simpledate".equals(entryDef.getType())
                || "datetimeinterval".equals(entryDef.getType())
                || "user".equals(entryDef.getType())
                || "usersimple".equals(entryDef.getType())
                || "canvas".equals(entryDef.getType())
                || "page".equals(entryDef.getType())
        )) {
            handler = "blur";
        }

        if (entryDef != null && ("dynamicselect".equals(entryDef.getType())
                || "dbdynamicselect".equals(entryDef.getType())
                || "wsdynamicselect".equals(entryDef.getType())
                || "wsdynamicselect_proxy".equals(entryDef.getType())
                || "dbdynamicselect_proxy".equals(entryDef.getType())
        )) {
            handler = "keyup change blur";
        }

        return handler;
    }

    public boolean isOnUserActionOnly() {
        return onUserActionOnly;
    }

    public String getValue2() {
        return value2;
    }

    public String getValue3() {
        return value3;
    }

    /**
     * Decides from the argument, not the current action, so after the first branch sets HIDE_FIELD
     * the next test still checks the argument and does not flip it back. Actions other than the
     * four show/hide ones leave this.action unchanged.
     */
    public void tryReverseAction(String action) {
        if (ACTION_SHOW_FIELD.equals(action)) {
            this.action = ACTION_HIDE_FIELD;
        }
        if (ACTION_HIDE_FIELD.equals(action)) {
            this.action = ACTION_SHOW_FIELD;
        }
        if (ACTION_SHOW_CONTAINER.equals(action)) {
            this.action = ACTION_HIDE_CONTAINER;
        }
        if (ACTION_HIDE_CONTAINER.equals(action)) {
            this.action = ACTION_SHOW_CONTAINER;
        }
    }

    /**
     * A blank fieldName leaves the list untouched; otherwise rules whose target does not match are
     * removed from the list in place.
     */
    public static void filterByField(List<ConfiFormFieldRules> fieldRules, final String fieldName) {
        if (StringUtils.isNotBlank(fieldName)) {
            fieldRules.removeIf(rule -> !rule.fieldNameMatches(fieldName));
        }
    }

    /**
     * Checks run in order: a blank target never matches a non-blank name, a blank name matches
     * everything, then a comma-list overlap, then a full regular-expression match. Example: target
     * "a, b" matches "b,c" through the list, and target "field.*" matches "field1" through the
     * regex.
     */
    private boolean fieldNameMatches(String fieldName) {
        if (StringUtils.isBlank(this.actionFieldName) && !StringUtils.isBlank(fieldName)) {
            return false;
        }
        if (StringUtils.isBlank(fieldName)) {
            return true;
        }
        boolean contains = actionFieldNameContains(fieldName);
        if (contains) {
            return contains;
        }
        // actionFieldName is tried as a regular expression against the whole field name, and an
        // invalid pattern counts as not matching.
        try {
            return Pattern.compile(this.actionFieldName).matcher(fieldName).matches();
        } catch (PatternSyntaxException e) {
            return false;
        }
    }

    /**
     * Matches the exact name or the name with an "_sd" or "_ed" suffix; for example target
     * "period_ed" is for field "period". A null target gives false.
     */
    public boolean isForField(String fieldName) {
        return this.actionFieldName != null && (this.actionFieldName.equals(fieldName) || this.actionFieldName.equals(fieldName + "_sd") || this.actionFieldName.equals(fieldName + "_ed"));
    }

    public boolean isSetSubmitButtonLabelRule() {
        return ACTION_SET_SUBMIT_BUTTON_LABEL.equals(action);
    }

    public boolean isSetFormTitleRule() {
        return ACTION_SET_FORM_TITLE.equals(action);
    }

    public boolean isSetFieldLabelRule() {
        return ACTION_SET_FIELD_LABEL.equals(action);
    }

    /**
     * Returns a new rule with the same field values, so changing the copy's handler, postfix,
     * selector mode or noPropagation does not affect this rule.
     */
    public ConfiFormFieldRules copy() {
        return new ConfiFormFieldRules(this.action, this.actionFieldName, this.condition, this.fieldName, this.value,
                this.value2,
                this.value3, this.handler, this.onUserActionOnly, this.withReverseRule, this.noPropagation, this.fieldNamePostfix, this.customSelector);
    }

    /**
     * "*" matches any non-null target. A null fieldName makes actionFieldNameContains throw, and
     * the catch turns that, or a bad pattern, into false. Unlike fieldNameMatches, a blank name
     * gets no special case.
     */
    public boolean isWithActionFieldNameMatches(String fieldName) {
        try {
            return actionFieldName != null && ("*".equals(fieldName) ||
                    actionFieldName.equals(fieldName) || actionFieldNameContains(fieldName) || Pattern.compile(actionFieldName).matcher(fieldName).matches());
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Splits both strings on commas and trims each part; blank target parts are skipped, so an
     * empty query part never matches. Example: target "a, b" and query " b,x" share "b" and give
     * true. actionFieldName must be non-null, which both callers check first.
     */
    private boolean actionFieldNameContains(String fieldName) {
        String[] fieldNames = fieldName.split(",");
        String[] strings = actionFieldName.split(",");
        Set<String> fieldNamesToMatch = new HashSet<String>();
        for (String val : strings) {
            if (StringUtils.isNotBlank(val)) {
                fieldNamesToMatch.add(val.trim());
            }
        }

        for (String fld : fieldNames) {
            if (fieldNamesToMatch.contains(fld.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True whenever the target has any non-letter, non-digit character, so plain names like
     * "my_field" or comma lists like "a,b" also count.
     */
    public boolean isActionFieldNameIsRegExp() {
        return this.actionFieldName != null && !StringUtils.isAlphanumeric(this.actionFieldName);
    }

    @Override
    public String toString() {
        // Lists every field; toLog gives a shorter form with only four of them.
        return "ConfiFormFieldRules{" +
                "customSelector=" + customSelector +
                ", fieldNamePostfix='" + fieldNamePostfix + '\'' +
                ", action='" + action + '\'' +
                ", fieldName='" + fieldName + '\'' +
                ", condition='" + condition + '\'' +
                ", actionFieldName='" + actionFieldName + '\'' +
                ", value='" + value + '\'' +
                ", value2='" + value2 + '\'' +
                ", value3='" + value3 + '\'' +
                ", handler='" + handler + '\'' +
                ", onUserActionOnly=" + onUserActionOnly +
                ", withReverseRule=" + withReverseRule +
                ", noPropagation=" + noPropagation +
                '}';
    }

    /**
     * Replaces the postfix that createPseudoRule or fromParameters derived; it changes
     * getActionFieldNameForHandler and getFieldNameSelector.
     */
    public void setFieldNamePostfix(String fieldPostfix) {
        this.fieldNamePostfix = fieldPostfix;
    }

    public void setCustomSelector(boolean customeSelector) {
        this.customSelector = customeSelector;
    }

    public void setNoPropagation(boolean noPropagation) {
        this.noPropagation = noPropagation;
    }

    public String toLog() {

        // The action is printed as it is, while the other three values go through
        // GeneralUtils.unnullify.
        return "Rule action: " + action +
                ", field: " + GeneralUtils.unnullify(fieldName) + ", condition: " + GeneralUtils.unnullify(condition) +
                ", action field: " + GeneralUtils.unnullify(actionFieldName);
    }
}
