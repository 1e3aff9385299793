// Stand-in for the Confluence host API: a link to another application, reached over HTTP at its base URL.
package com.atlassian.applinks.api;

import java.net.URI;

public class ApplicationLink {
    private final String name;
    private final URI url;

    public ApplicationLink(String name, URI url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public URI getRpcUrl() {
        return url;
    }

    public URI getDisplayUrl() {
        return url;
    }

    /**
     * Always true here; the host reports whether this link is the primary one.
     */
    public boolean isPrimary() {
        return true;
    }

    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
        return new ApplicationLinkRequestFactory(this);
    }
}
