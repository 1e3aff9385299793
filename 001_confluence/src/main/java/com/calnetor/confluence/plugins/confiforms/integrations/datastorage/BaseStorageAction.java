/*
 * Base for the storage admin actions. It holds the Confluence and plugin services injected through
 * setters and offers helpers that build a UserServiceContext and test a user's rights on a form's
 * page. createUserServiceContext bundles those services with a ConfiFormsPage, so the setters must
 * have run first. The static isWithSuperRights grants rights in three ways, tried in order:
 * administrative access with edit permission on the page, any logged-in user with edit permission,
 * or a macro-based check of the form on that page. isSpaceAdmin also requires the content to be a
 * page that belongs to a space.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.datastorage;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.BaseUrlAwareConfluenceActionSupport;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

/**
 * The fields are protected so subclasses use the injected services directly; each one stays null
 * until its setter runs.
 */
public class BaseStorageAction extends BaseUrlAwareConfluenceActionSupport {

	protected PageManager pageManager;
	protected StorageManager storageManager;
	protected XhtmlContent xhtmlUtils;
	protected FormatSettingsManager formatSettingsManager;
	protected JiraConnectionManager jiraConnectionManager;
	protected TimeZoneManager timeZoneManager;
	protected AttachmentManager attachmentManager;
	protected UserMacroLibraryManager userMacroLibraryManager;

	public void setPageManager(PageManager pageManager) {
		this.pageManager = pageManager;
	}

	public void setStorageManager(StorageManager storageManager) {
		this.storageManager = storageManager;
	}

	public void setXhtmlUtils(XhtmlContent xhtmlUtils) {
		this.xhtmlUtils = xhtmlUtils;
	}

	public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
		this.formatSettingsManager = formatSettingsManager;
	}

	public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager) {
		this.jiraConnectionManager = jiraConnectionManager;
	}

	public void setTimeZoneManager(TimeZoneManager timeZoneManager) {
		this.timeZoneManager = timeZoneManager;
	}

	public void setAttachmentManager(AttachmentManager attachmentManager) {
		this.attachmentManager = attachmentManager;
	}

	public void setUserMacroLibraryManager(UserMacroLibraryManager userMacroLibraryManager) {
		this.userMacroLibraryManager = userMacroLibraryManager;
	}

	/**
	 * Passes the locale and the i18n bean factory from the parent action along with the injected
	 * services. Any service whose setter never ran reaches the context as null.
	 */
	public UserServiceContext createUserServiceContext(ConfiFormsPage confiFormsPage) {
		return new UserServiceContext(confiFormsPage, pageManager, storageManager, xhtmlUtils, formatSettingsManager, jiraConnectionManager, getLocaleManagerLocal(), timeZoneManager, i18NBeanFactory, attachmentManager, userMacroLibraryManager);
	}



	/**
	 * Content that is not an AbstractPage, or that has no space, returns false at once. Inside a
	 * space, either super rights or ADMINISTER permission on that space is enough.
	 */
	protected boolean isSpaceAdmin(ContentEntityObject page, String formName, UserServiceContext userServiceContext) {
		return page instanceof AbstractPage &&
				((AbstractPage) page).getSpace() != null &&
				(isWithSuperRights(page, formName, userServiceContext) ||
						permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, ((AbstractPage) page).getSpace()));
	}

	public static boolean isWithSuperRights(ContentEntityObject page, String formName,
											PermissionManager permissionManager, UserAccessor userAccessor,
											XhtmlContent xhtmlUtils,
											UserMacroLibraryManager userMacroLibraryManager, UserServiceContext userServiceContext) {
		// Because && binds tighter than ||, this reads as (admin and edit) or (logged in and edit)
		// or the macro check. The macro check, which builds a conversion context and loads the
		// user macros, runs only when both permission branches are false.
		return MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor) && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page) ||
				AuthenticatedUserThreadLocal.get() != null && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page) ||
				MacroUtils.isWithSuperRights(page, formName, xhtmlUtils, new DefaultConversionContext(page.toPageContext()), userAccessor, AuthenticatedUserThreadLocal.getUsername(), userMacroLibraryManager.getUserMacros(), userServiceContext);
	}

	/**
	 * Instance shortcut that feeds the action's own injected services into the static check.
	 */
	protected boolean isWithSuperRights(ContentEntityObject page, String formName, UserServiceContext userServiceContext) {
		return isWithSuperRights(page, formName, permissionManager, userAccessor, xhtmlUtils, userMacroLibraryManager, userServiceContext);
	}
}
