/*
 * Turns a form field into a visual section heading with an optional description. It collects no
 * input, so editing and read-only rendering produce the same markup. The wrapping tag comes from a
 * fixed set, and the type reports itself as never required and not filterable.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SectionRegEntryDef extends TextRegEntryDef {


    /**
     * Checked only at render time; any value outside the allowed set falls back to h3.
     */
    private String header = "h3";

    private static final String DEFAULT_HEADER = "h3";

    private static final Set<String> headers = new HashSet<String>();

    static {
        headers.add("h1");
        headers.add("h2");
        headers.add("h3");
        headers.add("h4");
        headers.add("h5");
        headers.add("h6");
        headers.add("p");
        headers.add("div");
        headers.add("span");
    }

    public SectionRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // The editable form shows the same heading, without a description tooltip.
        return asReadOnlyHtml(value, css, false);
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // The title passes through tryAsLink, and the description is added only when it is not
        // blank.
        return  "<" + getHeader() + "><span data-type=\"section-panel\" " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_" + name + "\">" +
                tryAsLink(title) +
                "</span></" + getHeader() + ">" +
                (StringUtils.isNotBlank(description) ?  "<p><div class=\"description\" id=\"i_desc_" + name  + "\">"+ GeneralUtils.xssOWASPSafe(description)  +"</div></p>" : "");
    }

    private String getHeader() {
        // The lookup lowercases the header but returns it as given, so H2 stays H2 while h7
        // becomes h3.
        return (header != null && headers.contains(header.toLowerCase())) ?  header  : DEFAULT_HEADER;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    @Override
    public Object getOriginalFieldValue(String value) {
        // The title stands in as the field value, since a section holds no data.
        return getTitle();
    }

    @Override
    public String getType() {
        return "section";
    }

    @Override
    public boolean isSection() {
        return true;
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public int getHeight() {
        // The height is 90 for the heading, plus 30 when a description is shown.
        return 90 + (StringUtils.isNotBlank(description) ? 30 : 0);
    }

}
