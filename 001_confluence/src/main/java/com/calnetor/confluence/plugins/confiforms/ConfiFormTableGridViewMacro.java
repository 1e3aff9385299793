package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;

import java.util.Map;

/**
 * Renders specific forms from Confiform Form Entries, using same filtering and markup rules as table view, but using table markup for entries 
 * that is customizable 
 */
public class ConfiFormTableGridViewMacro extends ConfiFormTableViewMacro {

    public static final String MACRO_NAME = "confiform-tablegrid";

    /**
     * Uses the table view's template with renderGrid set, so the grid and the table view share one
     * template.
     */
    static final String TEMPLATE_NAME_TABLE = ConfiFormTableViewMacro.class.getPackage().getName().replaceAll("\\.", "/")
            + "/templates/confiform-view-table.vm";

    @Override
    protected Streamable renderTable(Map<String, Object> context, boolean debugRendering) {
        // Must be set before rendering; the shared template reads it to choose grid markup.
        context.put("renderGrid", true);
        return PerformanceTrackingVelocityRenderer.renderTemplate(TEMPLATE_NAME_TABLE, context, debugRendering);
    }

    @Override
    protected String getSourceType() {
        return "grid";
    }
        
    @Override
    protected String getMacroName() {
        return MACRO_NAME;
    }
}
