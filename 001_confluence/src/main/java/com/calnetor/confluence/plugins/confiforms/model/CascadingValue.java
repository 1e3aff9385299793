/*
 * Parses a stored cascading-select value, either "parent" or "parent->child", into ID/label pairs.
 * The parent label is looked up in the flat options map, and the child label is searched across
 * every child options map. The getters return empty strings when a part is missing.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.model.types.SelectRegEntryDef;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CascadingValue {

    private IdLabelPair parent;
    private IdLabelPair child;

    /**
     * @param value         either just chosen value for the parent field or
     *                      parentValue->childValue
     */
    public CascadingValue(String value, Map<String, String> options, Map<String, Map<String, String>> optionsWithChildren) {
        // A blank or null value leaves both parent and child null, so isEmpty is true and toString
        // returns "".
        if (StringUtils.isNotBlank(value)) {
            if (value.contains("->")) {
                String[] parentAndChild = value.split("->");
                // Only an exact two-part split yields a child. For example, "a->b->c" splits into
                // three parts and "a->" into one (split drops trailing empties), so the whole raw
                // string becomes the parent ID.
                if (parentAndChild.length == 2) {
                    parent = new IdLabelPair(parentAndChild[0], SelectRegEntryDef.tryToGetLabelForValue(parentAndChild[0], options, false, null));
                    child = new IdLabelPair(parentAndChild[1], findLabel(parentAndChild[1], optionsWithChildren));
                } else {
                    parent = new IdLabelPair(value, SelectRegEntryDef.tryToGetLabelForValue(value, options, false, null));
                }
            } else {
                parent = new IdLabelPair(value, SelectRegEntryDef.tryToGetLabelForValue(value, options, false, null));
            }
        }
    }

    /**
     * Searches each parent's child map in the map's iteration order and returns the first
     * non-blank label, so if a child ID appears under several parents the first match wins; "" if
     * none match.
     */
    private String findLabel(String value, Map<String, Map<String, String>> optionsWithChildren) {
        for (Map<String, String> options : optionsWithChildren.values()) {
            String label = SelectRegEntryDef.tryToGetLabelForValue(value, options, false, null);
            if (StringUtils.isNotBlank(label)) {
                return label;
            }
        }

        return "";
    }

    /**
     * @return value of selected parent
     */
    public IdLabelPair getParent() {
        return parent;
    }

    /**
     * @return value of selected child
     */
    public IdLabelPair getChild() {
        return child;
    }

    @Override
    public String toString() {
        // Uses IdLabelPair.toString for both parts, whereas toExportValue joins only the labels.
        return parent == null ? "" : parent + (child == null ? "" : "->" + child);
    }

    public String getLabel() {
        return parent != null ? parent.getLabel() : "";
    }

    public String getAsLabels() {
        return toExportValue();
    }

    public String getParentId() {
        return parent != null ? parent.getId() : "";
    }

    public String getChildId() {
        return child != null ? child.getId() : "";
    }

    public String getParentLabel() {
        return parent != null ? parent.getLabel() : "";
    }

    public String getChildLabel() {
        return child != null ? child.getLabel() : "";
    }

    public String toExportValue() {
        return parent == null ? "" : parent.getLabel() + (child != null ? "->" + child.getLabel() : "");
    }

    public boolean isEmpty() {
        return parent == null || parent.isEmpty();
    }
}
