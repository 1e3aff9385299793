package com.calnetor.confluence.plugins.confiforms.util;

import java.io.IOException;

/**
 * An I/O failure whose message is fit to show, with the full request/response description kept
 * apart for debug output.
 */
public class IOWithDebugException extends IOException {

    private final String debugErrorMessage;

    public IOWithDebugException(String message, String debugErrorMessage) {
        super(message);
        this.debugErrorMessage = debugErrorMessage;
    }

    public boolean hasDebugErrorMessage() {
        // Null and empty both count as no debug message, so check this before using the debug
        // text.
        return debugErrorMessage != null && !debugErrorMessage.isEmpty();
    }

    public String getDebugErrorMessage() {
        return debugErrorMessage;
    }
}
