/*
 * Card-style variant of the table view macro that reuses the parent's data loading and overrides
 * only how output is produced. renderTable renders the outer card template. renderEntries renders
 * each entry with the card-row template inside one transaction and collects one string per entry
 * that renders without error. getSourceType and getMacroName identify this variant to the parent.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfiFormCardViewMacro extends ConfiFormTableViewMacro {

    public static final String MACRO_NAME = "confiform-card";

    /**
     * Template paths are built from the table view class's package name with dots turned into
     * slashes, e.g. package a.b gives a/b/templates/confiform-view-card.vm.
     */
    static final String TEMPLATE_NAME_CARD = ConfiFormTableViewMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/confiform-view-card.vm";
    public static final String CARD_ROW = ConfiFormTableViewMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/render-card-row.vm";

    @Override
    protected Streamable renderTable(Map<String, Object> context, boolean debugRendering) {
        return PerformanceTrackingVelocityRenderer.renderTemplate(TEMPLATE_NAME_CARD, context, debugRendering);
    }

    @Override
    protected String getSourceType() {
        return "card";
    }

    @Override
    protected String getMacroName() {
        return MACRO_NAME;
    }

    @Override
    protected List<String> renderEntries(Map<String, Object> context, List<RegEntry> entries, boolean renderGrid, ExecutionContext executionContext) {
        if (executionContext != null) {
            // Binds the caller's execution context to this thread before rendering; skipped when
            // none is passed.
            executionContext.setToThread();
        }

        final List<String> list = new ArrayList<String>();
        transactionTemplate.execute(() -> {
            for (RegEntry entry : entries) {
                try {
                    // The same context map is reused for every row, so 'entry' is overwritten each
                    // time and still holds the last entry when the loop ends.
                    context.put("entry", entry);
                    list.add(PerformanceTrackingVelocityRenderer.getRenderedTemplate(CARD_ROW, context));
                } catch (Throwable e) {
                    ConfiLogger.logWarn("(CardView) Error rendering row for " + entry, e);
                }
            }
            return null;
        });
        return list;
    }
}
