/*
 * Renders a stored link value as a read-only HTML anchor. The value may be "target|label": the
 * part before the first pipe becomes the href and the rest becomes the visible text. The href gets
 * a "mailto:" prefix when the target is an e-mail address without a scheme, and a package-level
 * flag decides whether the anchor opens in a new tab.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

public class LinkRegEntryDef extends TextRegEntryDef {
    /**
     * Defaults to true, so anchors carry target="_blank" unless setOpenInNewTab(false) is called.
     */
    private boolean openInNewTab = true;

    public LinkRegEntryDef(final String name, final String title, final String description, final String placeholder, final boolean required, final String css, final String validation, final String validationMessage, final boolean strictValidation, final RegEntryDef.Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    /**
     * Returns type of field.
     * @return type of field
     */
    public String getType() {
        return "link";
    }

    public String asReadOnlyHtml(String value, final String css, final boolean withDescriptionAsTooltip) {
        if (StringUtils.isBlank(value)) {
            return "";
        }
        final String link = tryToGetLink(value);
        return "<a " + getCssAsStyle(css) + " href=\""+addPrefix(link)+GeneralUtils.sanitizeUrl(link)+"\""+(openInNewTab?"target=\"_blank\"":"")+">" + GeneralUtils.escapeXml(tryToGetLabel(value)) + "</a>";
    }

    private String addPrefix(String link){
        // Returns "mailto:" only when the link is non-blank, starts with neither "http" nor "ftp",
        // fails GeneralUtils.isValidURL and passes isValidEmail; every other case yields an empty
        // prefix, so the href is just the sanitized link.
        if (!StringUtils.isBlank(link) && !link.startsWith("http") && !link.startsWith("ftp") && !GeneralUtils.isValidURL(link)){
            if (GeneralUtils.isValidEmail(link)){
                return "mailto:";
            }
            return "";
        }
        return "";
    }

    public static String tryToGetLink(String value){
        int firstParam = value.indexOf("|");
        if (firstParam>-1) {
            return value.substring(0, firstParam);
        }
        return value;
    }
    /**
     * Returns everything after the first pipe, so "a|b|c" gives "b|c" and "a|" gives an empty
     * label; asReadOnlyHtml rejects blank values before calling this.
     */
    public static String tryToGetLabel(String value){
        int firstParam = value.indexOf("|");
        if (firstParam>-1) {
            return value.substring(firstParam+1);
        }
        return value;
    }

    void setOpenInNewTab(boolean openInNewTab) {
        this.openInNewTab = openInNewTab;
    }

    public boolean isHtml(){
        return true;
    }

}
