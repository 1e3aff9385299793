/*
 * Wraps a script string stored with XML escaping and hands it back unescaped.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import org.apache.commons.lang.StringEscapeUtils;

public class JavaScriptSnippet {

    private final String script;


    public JavaScriptSnippet(String script) {
        this.script = script;
    }

    public String getScript() {
        // Null becomes an empty string, and XML entities are decoded, e.g. "a &lt; b" gives "a <
        // b".
        return script == null ? "" : StringEscapeUtils.unescapeXml(script);
    }

    @Override
    public String toString() {
        return script;
    }

    /**
     * Compares the stored text, so "&lt;" and "<" differ even though getScript returns the same
     * for both.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JavaScriptSnippet that = (JavaScriptSnippet) o;

        return script != null ? script.equals(that.script) : that.script == null;

    }

    @Override
    public int hashCode() {
        return script != null ? script.hashCode() : 0;
    }
}
