/*
 * Administrative action that finds pages carrying form macros in one space, or in all spaces for
 * '*', and migrates each form's storage through the storage manager, building an HTML report in
 * readyHtml. searchAndReport does the shared work: it runs a text search for confiform macros,
 * optionally narrowed by space key, resolves each hit to a page by space and title, and scans the
 * page body for confiform macro definitions. It then passes each non-blank formName to an
 * OnFormFoundCallback. Subclasses change the work by overriding execute with another callback and
 * change the report heading through getSubActionName. searchAndReport resets readyHtml, so text
 * written before the search is lost.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.datastorage;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.query.MultiTextFieldQuery;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.ContentSearchHelper;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The Action automatically migrate storage to the V3 storage format
 */
public class AutoMigrationAction extends BaseStorageAction
{
	/**
	 * Report text returned to the view through getReadyHtml; it grows by one line per form
	 * processed.
	 */
	String readyHtml = "";
	SearchManager searchManager;
	/**
	 * Space to scan. A blank value is rejected, and '*' is turned into null, which means all
	 * spaces.
	 */
	String spaceKey;

	public void setSearchManager(SearchManager searchManager)
	{
		this.searchManager = searchManager;
	}

	public String getReadyHtml()
	{
		return readyHtml;
	}

	public void setSpaceKey(String spaceKey)
	{
		this.spaceKey = spaceKey;
	}

	@Override
	public String execute() throws Exception
	{
		if (MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor))
		{
			if (StringUtils.isBlank(spaceKey))
			{
				readyHtml = "'spaceKey' parameter is missing, but required. To auto-migrate all the spaces use * as spaceKey";
				return SUCCESS;
			}
			if ("*".equals(spaceKey))
			{
				// Null removes the spacekey clause in searchAndReport, which widens the search to
				// every space.
				spaceKey = null;
			}
			searchAndReport(new OnFormFoundCallback()
			{
				@Override
				public void execute(Page page, String formName)
				{
					// Runs once per form name found, so a page with two forms triggers two
					// migrations.
					storageManager.migrateToV3(formName, page);
					ConfiLogger.log("Storage for form '" + formName + "' on page with id = '" + page.getId() + "' has been migrated to version 3");
					// The form name comes from page content, so it is escaped before it goes into
					// the HTML; the page id is a number.
					readyHtml += "<br/>Storage for form '" + GeneralUtils.xssSafe(formName) + "' on page with id = '" + page.getId() + "' has been migrated to version 3";
				}
			});

		}
		else
		{
			readyHtml = "Permissions denied";
		}
		return SUCCESS;
	}

	protected void searchAndReport(final OnFormFoundCallback callback) throws InvalidSearchException, XhtmlException
	{
		final Map<String, UserMacroConfig> userMacrosLibrary = userMacroLibraryManager.getUserMacros();

		// Example: spaceKey 'DOC' gives 'macroName:confiform AND spacekey:DOC', while a null or
		// blank key gives just 'macroName:confiform'. The array lists the index fields the text is
		// matched against.
		final SearchQuery confiFormsQuery = new MultiTextFieldQuery("macroName:confiform" + (StringUtils.isNotBlank(spaceKey) ? " AND spacekey:" + spaceKey : ""),
				new String[]{
						"title",
						"labelText",
						"spacekey",
						"mention",
						"type",
						"creator",
						"modified",
						"created",
						"urlPath",
						"contentBody",
						"filename",
						"username",
						"fullName",
						"email",
						"from",
						"recipients",
						"watcher",
						"macroName"

				});

		// Passes 0 and Integer.MAX_VALUE as the result bounds, so all hits are asked for in one
		// search.
		final SearchResults resultsConfiFormsPages = searchManager.search(ContentSearchHelper.get(confiFormsQuery, 0, Integer.MAX_VALUE, false));
		// Overwrites any earlier readyHtml. The count is of search hits, which can exceed the
		// pages actually processed.
		readyHtml = "Found pages to " + getSubActionName() + ": " + resultsConfiFormsPages.size() + "<br/>";

		for (SearchResult searchResult : resultsConfiFormsPages)
		{
			final String title = searchResult.getDisplayTitle();
			final String pageSpaceKey = searchResult.getSpaceKey();
			// Each hit is looked up again by space key and display title; a hit that does not
			// resolve to a Page is skipped.
			Page page = pageManager.getPage(pageSpaceKey, title);
			if (page != null)
			{
				// The context is built with the literal "formName", because no real form name is
				// known until the macros are read.
				UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, page, "formName"));
				final List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", page.getBodyAsString(), xhtmlUtils, new DefaultConversionContext(page.toPageContext()), userMacrosLibrary, userServiceContext);
				for (MacroDefinition macroDefinition : macroDefinitions)
				{
					// Macros without a formName parameter are ignored.
					final String formName = MacroUtils.getParameter(macroDefinition, "formName");
					if (StringUtils.isNotBlank(formName))
					{
						callback.execute(page, formName);
					}
				}
			}
		}
	}

	String getSubActionName()
	{
		return "migrate";
	}
	
	/**
	 * Package-private hook called for each page and form name found. Implementations may read and
	 * change the enclosing action's fields.
	 */
	interface OnFormFoundCallback
	{

		void execute(Page page, String formName);
	}
}
