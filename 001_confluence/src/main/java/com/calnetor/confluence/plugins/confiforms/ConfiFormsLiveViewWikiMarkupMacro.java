/*
 * Adapts the ConfiForms LiveView macro to wiki-markup rendering. The setters store each dependency
 * in a field. Each call to execute builds a fresh ConfiFormsLiveViewMacro, copies every stored
 * dependency into it, wraps the legacy RenderContext in a DefaultConversionContext, and returns
 * the delegate's output. Any failure is logged and rethrown as a MacroException. The macro
 * declares a body and asks for it to be processed with RenderMode.ALL before it reaches the
 * delegate.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.calnetor.confluence.plugins.confiforms.service.ConfiContentPropertyManager;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;

import java.util.Map;

/**
 * This class in case Confluence is working in wiki markup mode. So, this macro delegates everything to ConfiForms LiveView macro except fact that it provides markup mode when
 * handling body
 */
public class ConfiFormsLiveViewWikiMarkupMacro extends BaseMacro {
    /**
     * Each field below is filled by its matching setter and read only when initLiveViewMacro
     * copies it into the delegate. A field whose setter was never called is passed on as null.
     */
    protected PageManager pageManager;
    protected PermissionManager permissionManager;
    protected StorageManager storageManager;
    protected XhtmlContent xhtmlUtils;
    protected FormatSettingsManager formatSettingsManager;
    protected FormatConverter formatConverter;
    protected SettingsManager settingsManager;
    protected JiraConnectionManager jiraConnectionManager;
    protected PluginLicenseManager licenseManager;
    protected UserAccessor userAccessor;
    ConfiFormsSettingsManager confiFormsSettingsManager;
    protected UserMacroLibraryManager userMacroLibraryManager;
    protected AttachmentManager attachmentManager;
    protected LocaleManager localeManager;
    protected TimeZoneManager timeZoneManager;
    protected I18NBeanFactory i18NBeanFactory;
    protected ConfiFormsCacheManager confiFormsCacheManager;
    /**
     * Private, so it reaches the delegate only through initLiveViewMacro.
     */
    private ConfiContentPropertyManager confiContentPropertyManager;

    public void setLocaleManager(LocaleManager localeManager){
        this.localeManager = localeManager;
    }

    public void setTimeZoneManager(TimeZoneManager timeZoneManager){
        this.timeZoneManager = timeZoneManager;
    }

    public void setI18NBeanFactory(I18NBeanFactory i18NBeanFactory){
        this.i18NBeanFactory = i18NBeanFactory;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager){
        this.attachmentManager = attachmentManager;
    }

    public void setUserMacroLibraryManager(UserMacroLibraryManager userMacroLibraryManager){
        this.userMacroLibraryManager = userMacroLibraryManager;
    }

    public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager){
        this.confiFormsSettingsManager = confiFormsSettingsManager;
    }

    public void setFormatConverter(FormatConverter formatConverter){
        this.formatConverter = formatConverter;
    }

    public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager){
        this.formatSettingsManager = formatSettingsManager;
    }

    public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager){
        this.jiraConnectionManager = jiraConnectionManager;
    }

    public void setConfiFormsCacheManager(ConfiFormsCacheManager confiFormsCacheManager){
        this.confiFormsCacheManager = confiFormsCacheManager;
    }

    public void setLicenseManager(PluginLicenseManager licenseManager){
        this.licenseManager = licenseManager;
    }

    public void setPageManager(PageManager pageManager){
        this.pageManager = pageManager;
    }

    public void setPermissionManager(PermissionManager permissionManager){
        this.permissionManager = permissionManager;
    }

    public void setSettingsManager(SettingsManager settingsManager){
        this.settingsManager = settingsManager;
    }

    public void setStorageManager(StorageManager storageManager){
        this.storageManager = storageManager;
    }

    public void setUserAccessor(UserAccessor userAccessor){
        this.userAccessor = userAccessor;
    }

    public void setXhtmlUtils(XhtmlContent xhtmlUtils){
        this.xhtmlUtils = xhtmlUtils;
    }

    public void setConfiContentPropertyManager(ConfiContentPropertyManager confiContentPropertyManager){
        this.confiContentPropertyManager = confiContentPropertyManager;
    }

    /**
     * Declaring a body makes the renderer pass the macro's inner content into execute, which hands
     * it to the delegate untouched.
     */
    @Override
    public boolean hasBody(){
        return true;
    }

    @Override
    public RenderMode getBodyRenderMode(){
        // RenderMode.ALL asks the wiki renderer to apply every rendering feature to the body. The
        // delegate therefore receives rendered body content rather than raw markup.
        return RenderMode.ALL;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException{
        // A new delegate is built on every call, so it never shares state between renders; any
        // setter added to ConfiFormsLiveViewMacro must also be copied in initLiveViewMacro.
        try{
            // The delegate takes a conversion context rather than a RenderContext, so the current
            // RenderContext is wrapped in a DefaultConversionContext on each call. Parameters and
            // body pass through unchanged.
            return initLiveViewMacro().execute(parameters, body, new DefaultConversionContext(renderContext));
        }
        catch (Exception e){
            ConfiLogger.log("Error rendering wiki version of ConfiForms LiveView macro. With an exception: " + e.getMessage(), e);
            throw new MacroException(e);
        }
    }

    /**
     * Creates an unconfigured delegate and injects the dependencies through its setters one by
     * one. Dependencies are set in no particular order, because the delegate is used only after
     * this method returns.
     */
    private ConfiFormsLiveViewMacro initLiveViewMacro(){
        ConfiFormsLiveViewMacro macro = new ConfiFormsLiveViewMacro();
        macro.setFormatConverter(formatConverter);
        macro.setFormatSettingsManager(formatSettingsManager);
        macro.setJiraConnectionManager(jiraConnectionManager);

        macro.setLicenseManager(licenseManager);
        macro.setPageManager(pageManager);
        macro.setPermissionManager(permissionManager);

        macro.setSettingsManager(settingsManager);
        macro.setStorageManager(storageManager);
        macro.setUserAccessor(userAccessor);
        macro.setXhtmlUtils(xhtmlUtils);
        macro.setConfiFormsSettingsManager(confiFormsSettingsManager);
        macro.setUserMacroLibraryManager(userMacroLibraryManager);
        macro.setAttachmentManager(attachmentManager);
        macro.setLocaleManager(localeManager);
        macro.setTimeZoneManager(timeZoneManager);
        macro.setI18NBeanFactory(i18NBeanFactory);
        macro.setConfiContentPropertyManager(confiContentPropertyManager);
        macro.setConfiFormsCacheManager(confiFormsCacheManager);
        return macro;
    }

}
