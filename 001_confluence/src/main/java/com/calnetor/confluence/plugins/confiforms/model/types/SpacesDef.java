/*
 * Renders a spaces selection field read-only, showing a space's display name instead of its key
 * when one can be found. The label comes first from the field's configured values; if the key is
 * not among them, the space is looked up by key through the space manager. Otherwise, or when the
 * field is set to show its text value, the key itself is shown escaped. Every branch emits the
 * same span, with a class built from the field name and the value.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.Collections;
import java.util.Map;

public class SpacesDef extends Select2RegEntryDef {

    public SpacesDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "spaces";
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        if (!isShowAsTextValue()) {
            // Loaded through loadValues, so a failure in getValues gives an empty map and the
            // lookup falls through to the space manager.
            Map<String, String> values = loadValues();

            if (value != null) {
                if (values.containsKey(value)) {
                    String label = values.get(value);
                    return "<span " + getTooltip(withDescriptionAsTooltip) + appendToCss(getCssAsStyleAndClasses(css), GeneralUtils.escapeXml(name + "-" + value)) + " id=\"i_sel_" + name + "\">" + GeneralUtils.xssOWASPSafe(label) + "</span>";
                } else {
                    SpaceManager spaceManager = userServiceContext.getStorageManager().getSpaceManager();
                    Space space = spaceManager.getSpace(value);
                    if (space != null) {
                        return "<span " + getTooltip(withDescriptionAsTooltip) + appendToCss(getCssAsStyleAndClasses(css), GeneralUtils.escapeXml(name + "-" + value)) + " id=\"i_sel_" + name + "\">" + GeneralUtils.xssOWASPSafe(space.getName()) + "</span>";
                    }
                }
            }
        }

        // Fallback for null values, unknown keys and text mode; a null value gives an empty suffix
        // in the class name.
        return "<span " + getTooltip(withDescriptionAsTooltip) + appendToCss(getCssAsStyleAndClasses(css), GeneralUtils.escapeXml(name + "-" + GeneralUtils.unnullify(value))) + " id=\"i_sel_" + name + "\">" + GeneralUtils.escapeXml(value, false) + "</span>";
    }

    /**
     * Catches Throwable, so errors as well as exceptions raised while loading the values yield an
     * empty map.
     */
    private Map<String, String> loadValues() {
        try {
            return getValues();
        } catch (Throwable e) {
            return Collections.emptyMap();
        }
    }
}
