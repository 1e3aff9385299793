/*
 * Holds field definition rules on a page without rendering them. It shows a placeholder in the
 * editor preview and returns an empty string in every other output.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import java.util.Map;

public class ConfiFormFieldRulesMacro extends AbstractConfiFormMacro {
    public final static String MACRO_NAME = "confiform-field-definition-rules";

    // ---------------------------------------------------------------------- Macro Implementation
    @Override
    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> params,
                          String body,
                          ConversionContext conversionContext)
            throws MacroExecutionException
    {
        // Only the preview output type gets visible content, so the macro's position shows while
        // editing.
        if ("preview".equals(conversionContext.getPageContext().getOutputType())) {
            return MacroUtils.createPlaceholder(MACRO_NAME, params);
        }
        return "";
    }

    @Override
    public Macro.OutputType getOutputType() {
        // Inline output, so the empty result adds no block to the page.
        return Macro.OutputType.INLINE;
    }

    @Override
    public Macro.BodyType getBodyType() {
        // The macro takes no body; its parameters are its only input.
        return Macro.BodyType.NONE;
    }

}
