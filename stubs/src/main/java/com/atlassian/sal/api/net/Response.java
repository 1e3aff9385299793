// Stand-in for the Confluence host API: the answer to an outgoing HTTP request.
package com.atlassian.sal.api.net;

import java.util.Map;
import java.util.TreeMap;

public class Response {
    private final int statusCode;
    private final String statusText;
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final String body;

    public Response(int statusCode, String statusText, Map<String, String> headers, String body) {
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.headers.putAll(headers);
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public String getResponseBodyAsString() throws ResponseException {
        return body;
    }

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }
}
