/*
 * Administrative action that moves a form's stored data from one owning page to another. It checks
 * administrative access and requires a non-blank formName and a positive pageId and oldPageId. It
 * then loads the target page, confirms the page holds a form macro with that name and that the
 * user has super rights on it, and only after that calls the storage manager's changeFormOwner.
 * Every outcome, success or failure, becomes a message in readyHtml and the action returns
 * SUCCESS. On success the response is also marked as JSON.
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
 * The Action to change the storage form owner
 */
@SuppressWarnings("unused")
public class ChangeStorageFormOwnerAction extends BaseStorageAction
{
	String readyHtml = "";
	SearchManager searchManager;
	private String formName;
	private long pageId;
	/**
	 * Page that currently owns the data. It is only checked to be positive and is never loaded.
	 */
	private long oldPageId;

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

	public void setOldPageId(final long oldPageId)
	{
		this.oldPageId = oldPageId;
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
			// Long parameters that the request leaves unset stay 0, so 0 counts as missing.
			if (pageId <=0 )
			{
				readyHtml = "'pageId' parameter is missing or incorrect";
				return SUCCESS;
			}
			if (oldPageId <=0 )
			{
				readyHtml = "'oldPageId' parameter is missing or incorrect";
				return SUCCESS;
			}

			// Only the new page is looked up, and the macro and rights checks apply to it, not to
			// oldPageId.
			final AbstractPage page = pageManager.getAbstractPage(pageId);
			if (page != null)
			{
				UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, page, formName));
				// An empty type array is passed here instead of the "confiform" filter used by
				// searchAndReport. The result is then counted for formName.
				final List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions(page.getBodyAsString(), xhtmlUtils, new DefaultConversionContext(page.toPageContext()), new String[0], userMacroLibraryManager.getUserMacros(), userServiceContext);
				if (MacroUtils.countConfiFormMacros(macroDefinitions, formName) > 0)
				{
					// Uses BaseAction's static check, which takes the user-macro map, not the
					// helper from BaseStorageAction.
					if (BaseAction.isWithSuperRights(page, formName, permissionManager, userAccessor, xhtmlUtils, userMacroLibraryManager.getUserMacros(), userServiceContext))
					{
						// The arguments go in the order old page, new page, form name.
						storageManager.changeFormOwner(oldPageId, pageId, formName);
						readyHtml = "Done";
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
