/*
 * Runs the storage manager's integrity check for one form on one page and exposes the result as
 * text through getReadyHtml. The caller must first have administrative access. Then the page must
 * exist, hold a macro for the form, and the caller must have super rights on that form. Each
 * failed step leaves a message in readyHtml instead, and every path returns SUCCESS.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.datastorage;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class StorageIntegrityCheckAction extends BaseStorageAction {

	String readyHtml = "";
	/**
	 * Injected through setSearchManager; execute does not read it.
	 */
	SearchManager searchManager;
	private long pageId;
	private String formName;

	public void setSearchManager(SearchManager searchManager) {
		this.searchManager = searchManager;
	}

	public String getReadyHtml() {
		return readyHtml;
	}

	public void setPageId(long pageId) {
		this.pageId = pageId;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public String execute() throws Exception {

		// Administrative access is checked before the parameters, so a caller without it gets
		// "Permissions denied" even when parameters are missing.
		if (MacroUtils.isHasAdministrativeAccess(this.permissionManager,
				this.userAccessor)) {
			if (StringUtils.isBlank(this.formName)) {
				this.readyHtml = "'formName' parameter is missing, but required";
				return SUCCESS;
			}
			if (this.pageId <= 0L) {
				this.readyHtml = "'pageId' parameter is missing or incorrect";
				return SUCCESS;
			}
			AbstractPage page = pageManager.getAbstractPage(pageId);
			if (page != null) {
				UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, page, formName));
				
				List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions(page.getBodyAsString(),
						xhtmlUtils, new DefaultConversionContext(page.toPageContext()), new String[0], userMacroLibraryManager
								.getUserMacros(), userServiceContext);
				if (MacroUtils.countConfiFormMacros(macroDefinitions, this.formName) > 0) {
					if (BaseAction.isWithSuperRights(page, formName,
							this.permissionManager, this.userAccessor,
							this.xhtmlUtils, userMacroLibraryManager
									.getUserMacros(), userServiceContext)) {
						// The check result is turned into text with toString, and JSON headers are
						// set only after it succeeds.
						this.readyHtml = storageManager
								.integrityCheck(page, this.formName).toString();
						setHeaders();
					} else {
						this.readyHtml = "Insufficient permissions";
					}
				} else {
					this.readyHtml = ("Form with a name '" + this.formName + "' was not found on the page id = " + this.pageId);
				}
			} else {
				this.readyHtml = "Page was not found";
			}
		} else {
			this.readyHtml = "Permissions denied";
		}
		return SUCCESS;
	}

	protected void setHeaders() {
		HttpServletResponse response = AppActionContext.getResponse();
		if (response != null) {
			// Headers are written only if no Content-Type is already present, so an earlier choice
			// on the same response is kept. The body is shown inline rather than downloaded.
			if (response.containsHeader("Content-Type") == false) {
				response.setHeader("Content-Type", "application/json");
				response.setHeader("Content-Disposition", "inline");
			}
		}
	}
}
