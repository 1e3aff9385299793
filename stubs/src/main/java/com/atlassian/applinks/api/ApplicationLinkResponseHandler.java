// Stand-in for the Confluence host API: handles the answer to an application-link request.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

public interface ApplicationLinkResponseHandler<T> {
    T handle(Response response) throws ResponseException;

    T credentialsRequired(Response response) throws ResponseException;
}
