/*
 * Success page action that returns the current page's URL as its redirect target. When a custom
 * redirect is pending, execute clears it and returns "toredirect" instead. View permission is not
 * required, and access is always permitted.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

@UnrestrictedAccess
public class SuccessAction extends BaseAction {
    
    public String getRedirectToPage() {
        return GeneralUtils.getPageUrl(getPage());
    }
    
    public String execute() throws Exception {
        if (hasToRedirectToCustomUrl()) {
            removeActiveRedirect();
            return "toredirect";
        }
        return SUCCESS;
    }

    public boolean isViewPermissionRequired() {
        return false;
    }

    public boolean isPermitted() {
        return true;
    }

}
