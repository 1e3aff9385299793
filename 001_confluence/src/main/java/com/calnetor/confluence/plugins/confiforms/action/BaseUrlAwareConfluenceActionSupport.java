/*
 * Action support base that exposes the application base URL through GeneralUtils and keeps a
 * LocaleManager set through a setter, which its getter returns as is.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.languages.LocaleManager;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

public class BaseUrlAwareConfluenceActionSupport extends ConfluenceActionSupport {
    private LocaleManager localeManagerLocal;

    public void setLocaleManagerLocal(LocaleManager localeManager) {
        localeManagerLocal = localeManager;
    }

    public String getBaseUrl() {
        return GeneralUtils.getBaseUrl();
    }

    public LocaleManager getLocaleManagerLocal() {
        return localeManagerLocal;
    }
}
