// Stand-in for the Confluence host API: the linked application wants the user to authorise access (at the link's URL).
package com.atlassian.applinks.api;

import java.net.URI;

public class CredentialsRequiredException extends Exception {
    private final URI authorisationURI;

    public CredentialsRequiredException(ApplicationLinkRequestFactory factory, String message) {
        super(message);
        this.authorisationURI = factory == null ? null : factory.link.getDisplayUrl();
    }

    public URI getAuthorisationURI() {
        return authorisationURI;
    }
}
