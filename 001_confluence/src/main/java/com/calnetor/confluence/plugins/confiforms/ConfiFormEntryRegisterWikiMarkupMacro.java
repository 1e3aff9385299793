/*
 * Adapts the legacy wiki-markup macro API to the storage-format registration macro. Confluence
 * injects services through the setters. Each execute call builds a fresh
 * ConfiFormEntryRegisterMacro, copies every injected service into it, and delegates with a
 * DefaultConversionContext wrapped around the wiki RenderContext. Any failure from the delegate is
 * logged and rethrown as a MacroException, so the wiki renderer gets an error rather than partial
 * output. The setters must have run before execute, because the delegate receives whatever these
 * fields hold, null included.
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
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;

import java.util.Map;

public class ConfiFormEntryRegisterWikiMarkupMacro extends BaseMacro {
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
	
	/**
	 * Package-private rather than protected, but it is set and handed to the delegate the same way
	 * as the other services.
	 */
	ConfiFormsSettingsManager confiFormsSettingsManager;
	
	protected UserMacroLibraryManager userMacroLibraryManager;
	
	protected AttachmentManager attachmentManager;
	
	protected LocaleManager localeManager;

	protected TimeZoneManager timeZoneManager;
	
	protected I18NBeanFactory i18NBeanFactory;
	
	/**
	 * Private, so subclasses cannot read it; its only use is being passed to the delegate macro.
	 */
	private ConfiContentPropertyManager confiContentPropertyManager;
	
	public void setLocaleManager(LocaleManager localeManager) {
		this.localeManager = localeManager;
	}
	
	public void setTimeZoneManager(TimeZoneManager timeZoneManager) {
		this.timeZoneManager = timeZoneManager;
	}
	
	public void setI18NBeanFactory(I18NBeanFactory i18NBeanFactory) {
		this.i18NBeanFactory = i18NBeanFactory;
	}
	
	public void setAttachmentManager(AttachmentManager attachmentManager) {
		this.attachmentManager = attachmentManager;
	}
	
	public void setUserMacroLibraryManager(UserMacroLibraryManager userMacroLibraryManager) {
		this.userMacroLibraryManager = userMacroLibraryManager;
	}
	
	public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) {
		this.confiFormsSettingsManager = confiFormsSettingsManager;
	}
	
	public void setFormatConverter(FormatConverter formatConverter) {
		this.formatConverter = formatConverter;
	}
	
	public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
		this.formatSettingsManager = formatSettingsManager;
	}
	
	public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager) {
		this.jiraConnectionManager = jiraConnectionManager;
	}
	
	public void setLicenseManager(PluginLicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}

	public void setPageManager(PageManager pageManager) {
		this.pageManager = pageManager;
	}
	
	public void setPermissionManager(PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}
	
	public void setSettingsManager(SettingsManager settingsManager) {
		this.settingsManager = settingsManager;
	}
	
	public void setStorageManager(StorageManager storageManager) {
		this.storageManager = storageManager;
	}
	
	public void setUserAccessor(UserAccessor userAccessor) {
		this.userAccessor = userAccessor;
	}
	
	public void setXhtmlUtils(XhtmlContent xhtmlUtils) {
		this.xhtmlUtils = xhtmlUtils;
	}
	
	public void setConfiContentPropertyManager(ConfiContentPropertyManager confiContentPropertyManager) {
		this.confiContentPropertyManager = confiContentPropertyManager;
	}

	/**
	 * The body is required because execute forwards it unchanged to the delegate.
	 */
	public boolean hasBody() {
		return true;
	}
	
	@Override
	public RenderMode getBodyRenderMode() {
		return RenderMode.ALL;
	}
	
	/**
	 * Any exception, checked or runtime, is logged with its message and wrapped, so callers only
	 * ever see a MacroException from this method.
	 */
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		try {
			// A new delegate is built per call, so no delegate state carries over from one render
			// to the next.
			return initRegistrationMacro().execute(parameters, body, new DefaultConversionContext(renderContext));
		} catch (Exception e) {
			ConfiLogger.log("Error rendering wiki version of ConfiForms Registrations Control macro (FormView). With an exception: " + e.getMessage(), e);
			throw new MacroException(e);
		}
	}
	
	/**
	 * Copies all seventeen injected services into the delegate. A service field added to this
	 * class needs a matching setter call here, or the delegate will see null for it.
	 */
	private ConfiFormEntryRegisterMacro initRegistrationMacro() {
		ConfiFormEntryRegisterMacro macro = new ConfiFormEntryRegisterMacro();
		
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
	    return macro;
	}
}
