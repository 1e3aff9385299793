/*
 * Displays a text-area field's stored value as Confluence storage format converted to view HTML,
 * so macros and markup in it render rather than show as text. The conversion context is built from
 * the page held in userServiceContext, which must be set before asReadOnlyHtml is called.
 * Conversion errors turn into an inline message instead of an exception. Editing still uses the
 * plain textarea inherited from the parent.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import org.apache.commons.lang.StringUtils;

public class StorageFormatEntryDef extends TextAreaRegEntryDef {

    public StorageFormatEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        XhtmlContent xhtmlUtils = userServiceContext.getXhtmlUtils();
        ConfiFormsPage confiFormsPage = userServiceContext.getConfiFormsPage();
        String rendered = getRendered(value, xhtmlUtils, confiFormsPage);
        // The rendered HTML goes into the span unescaped, and a null or blank value yields an
        // empty string.
        return value == null || value.trim().isEmpty() ? "" :
                "<span " + getCssAsStyleAndClasses(css) + " id=\"i_sel_" + name + "\">"
                + (StringUtils.isBlank(value) ? "" : rendered) + "</span>";
    }

    private String getRendered(String value, XhtmlContent xhtmlUtils, ConfiFormsPage confiFormsPage) {
        try {
            return MacroUtils.convertStorageToView(xhtmlUtils, value,
                    new DefaultConversionContext(confiFormsPage.getOriginalCEO().toPageContext()), true);
        } catch (Exception e) {
            // The exception is caught broadly so a value that fails to convert does not abort the
            // surrounding render.
            ConfiLogger.logWarnOnDebug("Contents could not be rendered: "+e.getMessage(), e);
            return "Contents could not be rendered: "+e.getMessage();
        }
    }

    @Override
    public String getType() {
        return "storageformat";
    }

}
