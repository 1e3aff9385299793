// Stand-in for the Confluence host API: the application links; one Jira link at the base URL setting
// "confluence.applink.url" (a 127.0.0.1 stand-in; name from "confluence.applink.name"), none when unset.
package com.atlassian.applinks.api;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import org.apache.commons.lang.StringUtils;

public class ApplicationLinkService {
    public Iterable<ApplicationLink> getApplicationLinks() {
        ApplicationLink link = getPrimaryApplicationLink(null);
        return link == null ? Collections.emptyList() : List.of(link);
    }

    /**
     * Ignores the type, unlike the host, which filters links by application type.
     */
    public Iterable<ApplicationLink> getApplicationLinks(Class<?> type) {
        return getApplicationLinks();
    }

    public ApplicationLink getPrimaryApplicationLink(Class<?> type) {
        String url = System.getProperty("confluence.applink.url");
        return StringUtils.isBlank(url) ? null : new ApplicationLink(System.getProperty("confluence.applink.name", "Jira"), URI.create(url));
    }
}
