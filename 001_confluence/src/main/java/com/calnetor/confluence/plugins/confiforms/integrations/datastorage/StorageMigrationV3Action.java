/*
 * Overrides execute to migrate one form's storage on one page to version 3, after the same
 * page-exists, macro-present and super-rights checks as the version 1 action. It reuses the
 * inherited form name, page id, setters and readyHtml getter, and returns "success" whether or not
 * the migration ran.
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

public class StorageMigrationV3Action extends StorageMigrationV1Action{

	@Override
	public String execute() throws Exception {
		// No range check on pageId; an id with no page ends in "Page was not found".
		AbstractPage page = this.pageManager.getAbstractPage(this.pageId);
		if (page != null) {
			UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, page, formName));
			List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions(page.getBodyAsString(),
					this.xhtmlUtils, new DefaultConversionContext(page.toPageContext()), new String[0], this.userMacroLibraryManager
							.getUserMacros(), userServiceContext);
			// A form name with no macro on the page skips the migration and reports the name and
			// page id.
			if (MacroUtils.countConfiFormMacros(macroDefinitions, this.formName) > 0) {
				if (BaseAction.isWithSuperRights(page, this.formName,
						this.permissionManager, this.userAccessor,
						this.xhtmlUtils, this.userMacroLibraryManager
								.getUserMacros(), userServiceContext)) {
					// The message is written only after migrateToV3 returns, so a failure during
					// migration propagates out with readyHtml left unset.
					this.storageManager.migrateToV3(this.formName, page);
					this.readyHtml = ("Storage for form '" + this.formName
							+ "' on page with id = '" + this.pageId
							+ "' has been migrated to version 3");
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
}
