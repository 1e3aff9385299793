/*
 * Holds a redirect URL as given. getRedirectUrl returns it with XML entities unescaped, so "&amp;"
 * becomes "&", and returns "" for null. toString, equals and hashCode all use the raw stored
 * string.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import java.util.Objects;

import org.apache.commons.lang.StringEscapeUtils;

public class RedirectInstruction {

    private final String redirectUrl;

    public RedirectInstruction(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl == null ? "" : StringEscapeUtils.unescapeXml(redirectUrl);
    }

    @Override
    public String toString() {
        return redirectUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RedirectInstruction that = (RedirectInstruction) o;
        return Objects.equals(redirectUrl, that.redirectUrl);
    }

    @Override
    public int hashCode() {
        return redirectUrl != null ? redirectUrl.hashCode() : 0;
    }
}
