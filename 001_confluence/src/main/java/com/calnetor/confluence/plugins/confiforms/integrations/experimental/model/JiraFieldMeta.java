/*
 * Holds one Jira field's create-meta description. Code, label and required flag are fixed at
 * construction, and the schema details arrive later through setters. getFullKey merges type with
 * system or custom into one lookup key, and equality and hashing use the code alone, so a set of
 * these keeps one element per field code.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.experimental.model;

import java.util.Map;

/**
 * A Jira field as the create-meta services describe it; identity is the field code.
 */
public class JiraFieldMeta {
    private final String code;
    private final String label;
    private final boolean required;
    /**
     * type, system and custom stay null until their setters run. With type unset, the string
     * concatenation in getFullKey starts the key with "null".
     */
    private String type;
    private String system;
    private String custom;
    private boolean hasDefaultValue;
    private Map<String, String> allowedValues;

    public JiraFieldMeta(String code, String label, boolean required) {
        this.code = code;
        this.label = label;
        this.required = required;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public boolean isRequired() {
        return required;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public void setHasDefaultValue(boolean hasDefaultValue) {
        this.hasDefaultValue = hasDefaultValue;
    }

    public void setAllowedValues(Map<String, String> allowedValues) {
        this.allowedValues = allowedValues;
    }

    /**
     * The schema type with the system name, else the custom type key, e.g. "user-assignee",
     * "array-labels"; the type alone when the field has neither.
     */
    public String getFullKey() {
        // system wins over custom. For example, type "array" with system "labels" and custom "x"
        // gives "array-labels", and with both null the result is just "array".
        return type + (system != null ? "-" + system : (custom != null ? "-" + custom : ""));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Only code is compared, so two metas with the same code but different labels or types are
        // equal. Two null codes are also equal.
        return code != null ? code.equals(((JiraFieldMeta) o).code) : ((JiraFieldMeta) o).code == null;
    }

    @Override
    public int hashCode() {
        return code != null ? code.hashCode() : 0;
    }

    @Override
    public String toString() {
        // The "type" shown here is the combined key from getFullKey, not the raw schema type.
        return "JiraFieldMeta{" +
                "code='" + code + '\'' +
                ", label='" + label + '\'' +
                ", required=" + required +
                ", type='" + getFullKey() + '\'' +
                ", hasDefaultValue=" + hasDefaultValue +
                ", allowedValues=" + allowedValues +
                '}';
    }
}
