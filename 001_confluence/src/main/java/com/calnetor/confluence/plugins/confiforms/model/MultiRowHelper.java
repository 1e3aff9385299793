/*
 * Renders a hidden input named "mrk", or the holding field name followed by "__mrk", whose value
 * is the given id. This matches the field + "__mrk" parameter key that RegEntryMapper builds from
 * its group names.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.atlassian.velocity.htmlsafe.HtmlSafe;

import org.apache.commons.lang.StringUtils;

public class MultiRowHelper {

    private final String holdingFieldName;

    public MultiRowHelper(String holdingFieldName) {
        this.holdingFieldName = holdingFieldName;
    }

    @HtmlSafe
    public String renderMarkerFieldHtml(String randomId) {
        return "<input type=\"hidden\" " + "name=\"" + (StringUtils.isBlank(holdingFieldName) ? "mrk" : holdingFieldName + "__mrk")  + "\" " + "value=\"" + randomId + "\"" + "/>";
    }
}
