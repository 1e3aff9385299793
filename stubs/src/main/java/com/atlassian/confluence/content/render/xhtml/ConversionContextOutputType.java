// Stand-in for the Confluence host API: the output types a conversion can target.
package com.atlassian.confluence.content.render.xhtml;

public enum ConversionContextOutputType {
    EMAIL, PDF, WORD;

    public String value() {
        return name().toLowerCase();
    }
}
