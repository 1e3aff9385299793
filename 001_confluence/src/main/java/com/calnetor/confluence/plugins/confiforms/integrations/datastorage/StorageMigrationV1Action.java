/*
 * Migrates the stored data of one form on one page to storage version 1 through the storage
 * manager. It first confirms that the page exists, contains a macro for the form, and that the
 * caller has super rights on it. The outcome is reported as text in readyHtml, and execute returns
 * "success" on every path. The form name and page id are protected so the version 2 and version 3
 * subclasses can reuse them along with the setters and the getter.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.datastorage;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.List;

public class StorageMigrationV1Action extends BaseStorageAction {

	/**
	 * Starts null and holds the outcome message once execute returns normally.
	 */
	String readyHtml;
	protected String formName;
	protected long pageId;

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public void setPageId(long pageId) {
		this.pageId = pageId;
	}

	public String execute() throws Exception {
		// pageId is not range-checked here, so zero or an unknown id goes straight to the page
		// manager and ends in "Page was not found" when it returns null.
		AbstractPage page = this.pageManager.getAbstractPage(this.pageId);
		if (page != null) {
			UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, page, formName));
			List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions(page.getBodyAsString(),
					this.xhtmlUtils, new DefaultConversionContext(page.toPageContext()), new String[0], this.userMacroLibraryManager
							.getUserMacros(), userServiceContext);
			// Zero matching macros means the form is not on this page, and nothing is migrated.
			if (MacroUtils.countConfiFormMacros(macroDefinitions, this.formName) > 0) {
				if (BaseAction.isWithSuperRights(page, this.formName,
						this.permissionManager, this.userAccessor,
						this.xhtmlUtils, this.userMacroLibraryManager
								.getUserMacros(), userServiceContext)) {
					// The migration runs before the message is set, so an exception from it leaves
					// readyHtml unset and propagates out of execute.
					this.storageManager.migrateToV1(this.formName, page);
					this.readyHtml = ("Storage for form '" + this.formName
							+ "' on page with id = '" + this.pageId
							+ "' has been migrated to version 1");
				} else {
					this.readyHtml = "Insufficient permissions";
				}
			} else {
				this.readyHtml = ("Form with a name '" + this.formName
						+ "' was not found on the page id = " + this.pageId);
			}
		} else {
			this.readyHtml = "Page was not found";
		}
		return "success";
	}

	public String getReadyHtml() {
		return this.readyHtml;
	}
}
