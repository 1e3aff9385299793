/*
 * Gathers Confluence services for the REST API code and offers small helpers: loading a page or
 * blog post by id, reading request parameters when there may be no request, building a
 * UserServiceContext from the held managers, checking whether forms may be exported, and building
 * an I18NBean for the current user's locale. The no-argument constructor leaves every manager
 * null, so only the full constructor gives a helper whose methods can reach those services.
 */
package com.calnetor.confluence.plugins.confiforms.api.rest;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.Form2Export;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

@Component
public class APIServiceHelper {

    StorageManager storageManager;
    PageManager pageManager;
    XhtmlContent xhtmlUtils;
    FormatSettingsManager formatSettingsManager;
    JiraConnectionManager jiraConnectionManager;
    TimeZoneManager timeZoneManager;
    AttachmentManager attachmentManager;
    UserMacroLibraryManager userMacroLibraryManager;
    LocaleManager localeManager;
    I18NBeanFactory i18NBeanFactory;
    PermissionManager permissionManager;
    UserAccessor userAccessor;

    public APIServiceHelper() {
    }

    public APIServiceHelper(StorageManager storageManager, PageManager pageManager, XhtmlContent xhtmlUtils, FormatSettingsManager formatSettingsManager,
                            JiraConnectionManager jiraConnectionManager, TimeZoneManager timeZoneManager, AttachmentManager attachmentManager,
                            UserMacroLibraryManager userMacroLibraryManager, LocaleManager localeManager, I18NBeanFactory i18NBeanFactory,
                            PermissionManager permissionManager, UserAccessor userAccessor) {
        this.storageManager = storageManager;
        this.pageManager = pageManager;
        this.xhtmlUtils = xhtmlUtils;
        this.formatSettingsManager = formatSettingsManager;
        this.jiraConnectionManager = jiraConnectionManager;
        this.timeZoneManager = timeZoneManager;
        this.attachmentManager = attachmentManager;
        this.userMacroLibraryManager = userMacroLibraryManager;
        this.localeManager = localeManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.permissionManager = permissionManager;
        this.userAccessor = userAccessor;
    }

    /**
     * Tries the id as a page first and falls back to a blog post. Exceptions from either lookup
     * are swallowed, so an unknown id or a failing lookup gives null rather than throwing.
     */
    protected AbstractPage getContentPage(long storagePageId) {
        AbstractPage page = null;
        try {
            page = this.pageManager.getPage(storagePageId);
        } catch (Exception e) {
            //expected
        }
        if (page == null) {
            try {
                page = this.pageManager.getBlogPost(storagePageId);
            } catch (Exception e) {
                //expected
            }
        }
        return page;
    }

    String[] getParameterValues(HttpServletRequest request, String parameterName) {
        // With no request at all these return an empty array or an empty string. When a request
        // exists but lacks the parameter, the servlet API returns null instead.
        return (request != null ? request.getParameterValues(parameterName) : new String[0]);
    }

    String getParameterValue(HttpServletRequest request, String parameterName) {
        return (request != null ? request.getParameter(parameterName) : "");
    }

    boolean hasParameterValue(HttpServletRequest request, String parameterName) {
        // Checks only for the key in the parameter map, so a parameter sent with an empty value
        // still counts as present.
        return (request != null && request.getParameterMap().containsKey(parameterName));
    }

    UserServiceContext createUserServiceContext(ConfiFormsPage confiFormsPage) {
        // Builds a new context on each call from the given page and the held managers.
        return new UserServiceContext(confiFormsPage, pageManager, storageManager, xhtmlUtils, formatSettingsManager, jiraConnectionManager, localeManager, timeZoneManager, i18NBeanFactory, attachmentManager, userMacroLibraryManager);
    }

    /**
     * Stops at the first form that fails and returns false; it returns true when every form passes
     * or the list is empty. A form passes when MacroUtils reports super rights for it on its page.
     * Otherwise its confiform macro's export parameter must parse as true. Boolean.parseBoolean
     * treats a missing parameter, or any text other than true in any case, as not allowed.
     */
    boolean isExportAllowed(UserServiceContext userServiceContext, List<Form2Export> f2e) throws XhtmlException {
        for (Form2Export form2Export : f2e) {
            ContentEntityObject page = form2Export.getPage();
            String formName = form2Export.getFormName();
            boolean admin = MacroUtils.isWithSuperRights(page, formName, userServiceContext);
            if (!admin) {
                ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
                // The confiform macro definitions are read from the page body in storage format,
                // with the user macro list passed along to the search.
                List<MacroDefinition> macroDefinitions =
                        MacroUtils.findMacroDefinitions("confiform", page.getBodyAsString(), this.xhtmlUtils, conversionContext,
                                userMacroLibraryManager.getUserMacros(), userServiceContext);
                String exportParam =
                        MacroUtils.getConfiFormParameter(macroDefinitions, formName, "export");
                boolean exportAllowed = Boolean.parseBoolean(exportParam);
                if (!exportAllowed) {
                    return false;
                }
            }
        }
        return true;
    }

    public I18NBean getI18n() {
        // Built on each call for the locale of the user on the current thread.
        return this.i18NBeanFactory.getI18NBean(getLocale());
    }

    private Locale getLocale() {
        // The user comes from AuthenticatedUserThreadLocal, so the locale follows whoever is bound
        // to the current thread.
        return localeManager.getLocale(AuthenticatedUserThreadLocal.get());
    }

}
