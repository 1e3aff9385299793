// Stand-in for the Confluence host API: makes requests to an application link.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request.MethodType;

public class ApplicationLinkRequestFactory {
    final ApplicationLink link;

    public ApplicationLinkRequestFactory(ApplicationLink link) {
        this.link = link;
    }

    /**
     * The url is used as given, not resolved against the link's URL as the host does.
     */
    public ApplicationLinkRequest createRequest(MethodType methodType, String url) {
        return new ApplicationLinkRequest(methodType, url);
    }
}
