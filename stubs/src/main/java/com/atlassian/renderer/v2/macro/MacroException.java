// Stand-in for the Confluence host API: failure of a wiki-markup macro.
package com.atlassian.renderer.v2.macro;

public class MacroException extends Exception {
    public MacroException(Throwable cause) {
        super(cause);
    }
}
