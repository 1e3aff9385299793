/*
 * Renders one form row for inline editing. It reuses the parent's execute, which loads the entry
 * and the requested field viewers into a Velocity context. It then overrides the rendering hook so
 * that a card-row or table-row template is filled instead of the standalone edit template.
 */
package com.calnetor.confluence.plugins.confiforms.action.standalone;

import com.atlassian.xwork.ParameterSafe;
import com.calnetor.confluence.plugins.confiforms.ConfiFormCardViewMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormTableViewMacro;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;

import java.util.Map;

/**
 * confiforms row render contents
 *
 */
public class RenderEditContentsAction extends RenderEditControlsAction{

	private boolean resetId;

	@ParameterSafe
	public void setResetId(boolean resetId) {
		this.resetId = resetId;
	}

	@Override
	public String execute() throws Exception{
		return super.execute();
	}

	@Override
	void renderContents(Map<String, Object> context){
		context.put("inlineEdit", Boolean.TRUE);
		context.put("fsm", new ConfiFormFieldValuesFormatter(formatSettingsManager, getLocaleManagerLocal()));
		// Only a type equal to "card", ignoring case, picks the card row. A null, blank or any
		// other type falls through to the table row.
		readyHtml = PerformanceTrackingVelocityRenderer.getRenderedTemplate("card".equalsIgnoreCase(type) ?
			ConfiFormCardViewMacro.CARD_ROW : ConfiFormTableViewMacro.TABLE_ROW, context);
	}

}
