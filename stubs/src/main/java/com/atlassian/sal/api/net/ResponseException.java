// Stand-in for the Confluence host API: failure of an outgoing HTTP request.
package com.atlassian.sal.api.net;

public class ResponseException extends Exception {
    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResponseException(Throwable cause) {
        super(cause);
    }
}
