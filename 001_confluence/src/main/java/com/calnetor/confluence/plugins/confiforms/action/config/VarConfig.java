/*
 * A serializable named variable whose value can be marked secret and limited by comma-separated
 * restrictions. getValuePrinted masks a secret value for display, and toString uses it. toJSON
 * writes the value as stored. equals and hashCode cover every field, including the selected flag.
 */
package com.calnetor.confluence.plugins.confiforms.action.config;

import com.atlassian.xwork.ParameterSafe;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONObject;

public class VarConfig implements Serializable {

    private String id;
    private String name;
    private String variableValue;
    private boolean secret;
    private String restrictions;

    private boolean selected;

    public boolean isSelected() {
        return selected;
    }

    @ParameterSafe
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Marks this variable as selected only when id equals its own id; a null id clears the flag.
     */
    public void select(String id) {
        this.selected = (id != null && id.equals(getId()));
    }

    public String getId() {
        return id;
    }

    @ParameterSafe
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns "" instead of null for a missing name.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    @ParameterSafe
    public void setName(String name) {
        this.name = name;
    }

    public String getVariableValue() {
        return variableValue;
    }

    @ParameterSafe
    public void setVariableValue(String variableValue) {
        this.variableValue = variableValue;
    }

    public boolean isSecret() {
        return secret;
    }

    @ParameterSafe
    public void setSecret(boolean secret) {
        this.secret = secret;
    }

    public String getRestrictions() {
        return restrictions;
    }

    @ParameterSafe
    public void setRestrictions(String restrictions) {
        this.restrictions = restrictions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VarConfig varConfig = (VarConfig) o;

        // All six fields take part, so two variables that differ only in selected are not equal.
        return new EqualsBuilder()
                .append(secret, varConfig.secret)
                .append(selected, varConfig.selected)
                .append(id, varConfig.id)
                .append(name, varConfig.name)
                .append(variableValue, varConfig.variableValue)
                .append(restrictions, varConfig.restrictions)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(id)
                .append(name)
                .append(variableValue)
                .append(secret)
                .append(restrictions)
                .append(selected)
                .toHashCode();
    }

    /**
     * Secret values always print as ten asterisks, whatever their real length.
     */
    public String getValuePrinted() {
        return isSecret() ? "**********" : variableValue;
    }

    public String toString() {
        return "VarConfig{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", value='" + getValuePrinted() + '\'' +
                ", secret='" + secret + '\'' +
                ", restrictions='" + restrictions + '\'' +
                ", selected=" + selected +
                '}';
    }

    /**
     * Writes the real value even when secret is set; selected is not included.
     */
    public JSONObject toJSON() {
        return new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("value", variableValue)
                .put("secret", secret)
                .put("restrictions", restrictions);
    }

    public boolean isSameId(String selectedConfigId) {
        return getId() != null && getId().equals(selectedConfigId);
    }

    /**
     * A blank id marks a variable that has not been stored yet.
     */
    public boolean isNew() { return StringUtils.isBlank(id); }

    public boolean hasRestrictions() { return  StringUtils.isNotBlank(this.restrictions); }

    public String[] getRestrictionsSet() {
        // Plain String.split on ",", so entries keep any surrounding spaces: "a, b" gives "a" and
        // " b". A blank value gives an empty array.
        return hasRestrictions() ? restrictions.split(",") :  new String[0];
        }

}
