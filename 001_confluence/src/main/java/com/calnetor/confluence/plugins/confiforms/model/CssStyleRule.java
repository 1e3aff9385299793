package com.calnetor.confluence.plugins.confiforms.model;

import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One "name: value" declaration of an inline style.
 */
public class CssStyleRule {

    private final String name;
    private final String value;

    private CssStyleRule(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Declarations are separated by ';' and split at the first ':'; parts without a name or value
     * are skipped.
     */
    public static List<CssStyleRule> createRules(String css) {
        List<CssStyleRule> rules = new ArrayList<>();
        // A null input gives an empty list. Empty tokens are dropped, so "a:b;;c:d" yields two
        // rules.
        for (String declaration : StringUtils.split(StringUtils.defaultString(css), ";")) {
            String name = StringUtils.substringBefore(declaration, ":").trim();
            // Splitting at the first ':' keeps later colons in the value, e.g. "background:
            // url(a:b)" gives "url(a:b)".
            String value = StringUtils.substringAfter(declaration, ":").trim();
            if (!name.isEmpty() && !value.isEmpty()) {
                rules.add(new CssStyleRule(name, value));
            }
        }
        return rules;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
