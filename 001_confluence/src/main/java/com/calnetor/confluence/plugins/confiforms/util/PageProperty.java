/*
 * Stores one page property: a key, a value and an optional context string. Plain values are
 * unescaped from XML and count as rendered at once. Values that contain Confluence storage markup
 * (macros, placeholders, links or task lists) are kept as they are, and get a rendered form only
 * after renderValue converts them from storage to view format. equals and hashCode use only the
 * key and the value.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.templates.variables.StringVariable;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class PageProperty implements Serializable {

    private final String key;
    private final String value;
    private final String context;
    private String renderedValue;

    public PageProperty(String key, String value, String context) {
        this.key = key;
        // Example: "a &amp; b" becomes "a & b". A value containing "<ac:link>" is kept word for
        // word, so its markup is not altered before rendering.
        this.value = value == null ? null : !isWithMacro(value) ? StringEscapeUtils.unescapeXml(value) : value;
        this.context = context;
        // Values with macros keep a null renderedValue until renderValue succeeds.
        if (!isWithMacro()) {
            this.renderedValue = this.value;
        }
    }

    /**
     * Compares the exact key against each entry. A null list gives false.
     */
    public static boolean has(String name, List<PageProperty> additionalPageProperties) {
        if (additionalPageProperties != null) {
            for (PageProperty property : additionalPageProperties) {
                if (property.getKey().equals(name)) return true;
            }
        }
        return false;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isWithMacro() {
        return isWithMacro(value);
    }

    public static boolean isWithMacro(String value) {
        return StringUtils.isNotBlank(value) &&
                (value.contains("<ac:structured-macro ") || value.contains("<ac:macro ") || value.contains("<ac:placeholder>") ||
                        value.contains("<ac:link>") || value.contains("<ac:task-list>")
                );
    }

    public void renderValue(XhtmlContent xhtmlContent, ConversionContext context) {
        // The output type is switched to "display" only while converting, and is put back in
        // finally even on failure. If conversion fails, renderedValue stays unset, and a later
        // call will try again.
        if (!hasRenderedValue() && StringUtils.isNotBlank(value)) {
            ConfiLogger.log("Rich contents page property found. Name = '" + key + "'. Will attempt to render...");
            String outputType = context.getPageContext().getOutputType();
            try {
                context.getPageContext().setOutputType("display");
                renderedValue = MacroUtils.convertStorageToView(xhtmlContent, value, context);
            } catch (Exception e) {
                ConfiLogger.log("Cannot render page property '" + key + "' from a storage format: '" + value + "'. Skipped and using it as RAW value", e);
            } finally {
                context.getPageContext().setOutputType(outputType);
            }
        }
    }

    public String getRenderedValue() {
        return renderedValue;
    }

    public boolean hasRenderedValue() {
        // A blank rendering counts as not rendered, so renderValue would convert the value again.
        return StringUtils.isNotBlank(renderedValue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PageProperty that = (PageProperty) o;
        if (!Objects.equals(key, that.key)) return false;
        return Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PageProperty{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                '}';
    }

    public StringVariable asStringVariable() {
        return new StringVariable(key, value);
    }

    public String getContext() {
        return context;
    }

    /**
     * Example: the name "status, 42" splits into "status" and "42". It matches key "status" only
     * when the context equals "42". Names with more than one comma never match.
     */
    public boolean matches(String name) {
        if (getKey().equals(name)) return true;
        if (name.contains(",")) {
            String[] nameAndId = GeneralUtils.splitWithTrim(name, ",");
            if(nameAndId.length == 2)
                return getKey().equals(nameAndId[0]) && StringUtils.isNotBlank(getContext()) && getContext().equals(nameAndId[1]);
        }
        return false;
    }
}
