// Stand-in for the Confluence host API: base of host actions (i18n text, errors/messages, injected services).
package com.atlassian.confluence.core;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.opensymphony.xwork2.ActionSupport;
import java.util.Locale;

public class ConfluenceActionSupport extends ActionSupport {
    protected PermissionManager permissionManager;
    protected UserAccessor userAccessor;
    protected I18NBeanFactory i18NBeanFactory;
    private I18NBean i18NBean;
    private LocaleManager localeManager;
    private SettingsManager settingsManager;

    public String doDefault() throws Exception {
        return INPUT;
    }

    @Override
    public String getText(String key) {
        return getText(key, new Object[0]);
    }

    public String getText(String key, Object[] args) {
        I18NBean bean = i18NBean != null ? i18NBean : i18NBeanFactory != null ? i18NBeanFactory.getI18NBean(getLocale()) : null;
        return bean == null ? key : bean.getText(key, args);
    }

    @Override
    public Locale getLocale() {
        return localeManager != null ? localeManager.getLocale(AuthenticatedUserThreadLocal.get()) : Locale.getDefault();
    }

    public void addActionError(String key, Object[] args) {
        addActionError(getText(key, args));
    }

    public void addActionMessage(String key, Object[] args) {
        addActionMessage(getText(key, args));
    }

    public boolean isAnonymousUser() {
        return AuthenticatedUserThreadLocal.isAnonymousUser();
    }

    public Settings getGlobalSettings() {
        return settingsManager.getGlobalSettings();
    }

    public void setSettingsManager(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public void setI18NBeanFactory(I18NBeanFactory i18NBeanFactory) {
        this.i18NBeanFactory = i18NBeanFactory;
    }

    public void setI18NBean(I18NBean i18NBean) {
        this.i18NBean = i18NBean;
    }

    public void setLocaleManager(LocaleManager localeManager) {
        this.localeManager = localeManager;
    }
}
