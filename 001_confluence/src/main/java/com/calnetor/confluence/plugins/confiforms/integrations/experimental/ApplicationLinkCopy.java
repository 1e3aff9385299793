/*
 * Wraps an application link so its name can be read as-is or URL-encoded in UTF-8, even when no
 * link is present.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.experimental;

import com.atlassian.applinks.api.ApplicationLink;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ApplicationLinkCopy {
    ApplicationLink appLink;
    
    ApplicationLinkCopy(ApplicationLink appLink) {
        
        this.appLink = appLink;
        
    }
    
    public static ApplicationLinkCopy create(ApplicationLink appLink) {
        return new ApplicationLinkCopy(appLink);
    }
    
    public String getName() {
        // A null link yields an empty name instead of a NullPointerException, which also keeps
        // getNameEncoded from failing.
        return appLink == null ? "" : appLink.getName();
    }
    
    public String getNameEncoded() throws UnsupportedEncodingException {
        return URLEncoder.encode(getName(), "UTF-8");
    }
    
    
}
