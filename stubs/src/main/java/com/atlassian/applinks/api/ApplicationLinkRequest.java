// Stand-in for the Confluence host API: an HTTP request to an application link; the handler gets the answer
// (a 401 answer goes to credentialsRequired).
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

public class ApplicationLinkRequest extends Request {
    public ApplicationLinkRequest(MethodType methodType, String url) {
        super(methodType, url);
    }

    public <T> T execute(ApplicationLinkResponseHandler<T> handler) throws ResponseException {
        Response response = executeAndReturn();
        return response.getStatusCode() == 401 ? handler.credentialsRequired(response) : handler.handle(response);
    }
}
