/*
 * Administrative action that re-runs migration of one form's stored data on request. It checks
 * administrative access and requires a non-blank formName and a positive pageId. It then loads the
 * page, confirms the page holds a form macro with that name and that the user has super rights on
 * it, and calls the storage manager's fixStorage. Each outcome becomes a message in readyHtml and
 * the action returns SUCCESS; after a successful fix the response is also marked as JSON.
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

/**
 * The Action that fixing the Data storage - re-migration on demand
 */
@SuppressWarnings("unused")
public class FixStorageAction extends BaseStorageAction
{
	String readyHtml = "";
	SearchManager searchManager;
	private String formName;
	/**
	 * Stays 0 when the request omits pageId, which execute treats as missing.
	 */
	private long pageId;

	public void setSearchManager(SearchManager searchManager)
	{
		this.searchManager = searchManager;
	}

	public String getReadyHtml()
	{
		return readyHtml;
	}

	public void setPageId(final long pageId)
	{
		this.pageId = pageId;
	}

	public void setFormName(String formName)
	{
		this.formName = formName;
	}

	@Override
	public String execute() throws Exception
	{
		if (MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor))
		{
			if (StringUtils.isBlank(formName))
			{
				readyHtml = "'formName' parameter is missing, but required";
				return SUCCESS;
			}
			if (pageId <=0 )
			{
				readyHtml = "'pageId' parameter is missing or incorrect";
				return SUCCESS;
			}

			final AbstractPage page = pageManager.getAbstractPage(pageId);
			if (page != null)
			{
				UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, page, formName));
				// An empty type array is passed here, and the macros found are then counted for
				// formName.
				final List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions(page.getBodyAsString(), xhtmlUtils, new DefaultConversionContext(page.toPageContext()), new String[0], userMacroLibraryManager.getUserMacros(), userServiceContext);
				if (MacroUtils.countConfiFormMacros(macroDefinitions, formName) > 0)
				{
					if (BaseAction.isWithSuperRights(page, formName, permissionManager, userAccessor, xhtmlUtils, userMacroLibraryManager.getUserMacros(), userServiceContext))
					{
						// Reached only when the page exists, holds the named form and the user has
						// super rights on it.
						storageManager.fixStorage(page, formName);
						readyHtml = "Dataset has been re-migrated";
						setHeaders();
					}
					else
					{
						readyHtml = "Insufficient permissions";
					}
				}
				else
				{
					readyHtml = "Form with a name '" + formName + "' was not found on the page id = " + pageId;
				}
			}
			else
			{
				readyHtml = "Page was not found";
			}
		}
		else
		{
			readyHtml = "Permissions denied";
		}
		return SUCCESS;
	}

	protected void setHeaders()
	{
		// JSON one
		final HttpServletResponse response = AppActionContext.getResponse();
		// Headers are set only when a response exists and has no Content-Type yet, so a type set
		// earlier is kept.
		if (response != null && !response.containsHeader("Content-Type"))
		{
			response.setHeader("Content-Type", "application/json");
			response.setHeader("Content-Disposition", "inline");
		}
	}
}
