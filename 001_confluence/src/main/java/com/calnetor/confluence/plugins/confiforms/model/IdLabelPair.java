/*
 * Holds an option as an id with a display label and serves as a single-valued ValuesList whose one
 * value is the id. A blank id means no value, and EMPTY is such a pair.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class IdLabelPair implements ValuesList {

    public static final IdLabelPair EMPTY = new IdLabelPair("", "");

    private final String id;
    private final String label;

    public IdLabelPair(String id, String label) {
        this.id = id;
        this.label = label;
    }


    /**
     * One pair per map entry, in the map's iteration order; the key becomes the id and the value
     * the label.
     */
    public static List<IdLabelPair> create(Map<String,String> values) {
        ArrayList<IdLabelPair> options = new ArrayList<IdLabelPair>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            options.add(new IdLabelPair(entry.getKey(),entry.getValue()));
        }
        return options;
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    /**
     * Whitespace-only ids count as empty too, e.g. an id of " ".
     */
    public boolean isEmpty() {
        return StringUtils.isBlank(id);
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getID() {
        return id;
    }


    public String getLABEL() {
        return label;
    }

    public boolean hasLabel(String label) {
        // The argument goes through GeneralUtils.unnullify before the comparison; the stored label
        // is compared as it is.
        return GeneralUtils.unnullify(label).equals(this.label);
    }

    public boolean hasId(String id) {
        return GeneralUtils.unnullify(id).equals(this.id);
    }


    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IdLabelPair that = (IdLabelPair) o;

        // The label is compared only when the id is null. Pairs with equal non-null ids are equal
        // whatever their labels, and hashCode mixes in the label only when the id is null.
        return id != null ? id.equals(that.id) : that.id == null && (label != null ? label.equals(that.label) : that.label == null);

    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (id == null && label != null ? label.hashCode() : 0);
        return result;
    }

    /**
     * Uses the same text for id and label, e.g. create("Yes") gives id "Yes" and label "Yes".
     */
    public static IdLabelPair create(String label) {
        return new IdLabelPair(label, label);
    }

    @Override
    public String[] getValues() {
        // A blank id gives an empty array, otherwise a one-element array holding the id; hasValue
        // follows the same rule, so no value matches a blank id.
        return StringUtils.isBlank(id) ? new String[0] : new String[]{id};
    }

    @Override
    public boolean hasValue(String value) {
        return StringUtils.isNotBlank(id) && id.equals(value);
    }

}
