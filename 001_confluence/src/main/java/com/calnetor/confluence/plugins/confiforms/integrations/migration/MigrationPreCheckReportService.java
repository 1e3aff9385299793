/*
 * Produces a plain-text report of Confluence pages whose macros or macro parameters are flagged as
 * problems for migration. runReport drives the process. It writes a header, searches for pages
 * using the "confiform" macro and passes those results to decorateSearchResults to count forms,
 * field kinds and IFTTT rules per page. It then appends eight sections, calling progressMarker
 * after each. Some sections come from reportIncompatibility, where a macro's presence is the
 * problem; others come from processMacroParameters, which matches parameter values on the pages
 * already found. Search and parse failures are logged and written into the report as error blocks
 * instead of being thrown.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.migration;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.query.MacroUsageQuery;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.ListPagesWithConfiFormsAction;
import com.calnetor.confluence.plugins.confiforms.action.PageFormStats;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.LicenseHelper;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MigrationPreCheckReportService
{
	/**
	 * Collaborators come from the Spring constructor or the setters. Every one except
	 * searchManager, pluginAccessor and licenseManager is handed to createUserServiceContext for
	 * each page processed.
	 */
	private SearchManager searchManager;
	private PageManager pageManager;
	private StorageManager storageManager;
	private XhtmlContent xhtmlUtils;
	private FormatSettingsManager formatSettingsManager;
	private JiraConnectionManager jiraConnectionManager;
	private TimeZoneManager timeZoneManager;
	private AttachmentManager attachmentManager;
	private UserMacroLibraryManager userMacroLibraryManager;
	private LocaleManager localeManager;
	private I18NBeanFactory i18NBeanFactory;
	protected PluginAccessor pluginAccessor;
	protected PluginLicenseManager licenseManager;

	/**
	 * Leaves every collaborator null, so all setters must be called before runReport or
	 * decorateSearchResults, or the first manager call throws a NullPointerException.
	 */
	public MigrationPreCheckReportService()
	{
	}

	@Autowired
	public MigrationPreCheckReportService(
		@ComponentImport final SearchManager searchManager,
		@ComponentImport final PageManager pageManager,
		@Autowired final StorageManager storageManager,
		@ComponentImport final XhtmlContent xhtmlUtils,
		@ComponentImport final FormatSettingsManager formatSettingsManager,
		@Autowired final JiraConnectionManager jiraConnectionManager,
		@ComponentImport final TimeZoneManager timeZoneManager,
		@ComponentImport final AttachmentManager attachmentManager,
		@Autowired final UserMacroLibraryManager userMacroLibraryManager,
		@ComponentImport final LocaleManager localeManager,
		@ComponentImport final I18NBeanFactory i18NBeanFactory,
		@ComponentImport final PluginAccessor pluginAccessor,
		@ComponentImport final PluginLicenseManager licenseManager)
	{
		this.searchManager = searchManager;
		this.pageManager = pageManager;
		this.storageManager = storageManager;
		this.xhtmlUtils = xhtmlUtils;
		this.formatSettingsManager = formatSettingsManager;
		this.jiraConnectionManager = jiraConnectionManager;
		this.timeZoneManager = timeZoneManager;
		this.attachmentManager = attachmentManager;
		this.userMacroLibraryManager = userMacroLibraryManager;
		this.localeManager = localeManager;
		this.i18NBeanFactory = i18NBeanFactory;
		this.pluginAccessor = pluginAccessor;
		this.licenseManager = licenseManager;
	}

	/**
	 * The setters overwrite the matching fields one by one and can replace what the constructor
	 * injected.
	 */
	public void setSearchManager(SearchManager searchManager)
	{
		this.searchManager = searchManager;
	}

	public void setPageManager(PageManager pageManager)
	{
		this.pageManager = pageManager;
	}

	public void setStorageManager(StorageManager storageManager)
	{
		this.storageManager = storageManager;
	}

	public void setXhtmlUtils(XhtmlContent xhtmlUtils)
	{
		this.xhtmlUtils = xhtmlUtils;
	}

	public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager)
	{
		this.formatSettingsManager = formatSettingsManager;
	}

	public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager)
	{
		this.jiraConnectionManager = jiraConnectionManager;
	}

	public void setTimeZoneManager(TimeZoneManager timeZoneManager)
	{
		this.timeZoneManager = timeZoneManager;
	}

	public void setAttachmentManager(AttachmentManager attachmentManager)
	{
		this.attachmentManager = attachmentManager;
	}

	public void setUserMacroLibraryManager(UserMacroLibraryManager userMacroLibraryManager)
	{
		this.userMacroLibraryManager = userMacroLibraryManager;
	}

	public void setLocaleManager(LocaleManager localeManager)
	{
		this.localeManager = localeManager;
	}

	public void setI18NBeanFactory(I18NBeanFactory i18NBeanFactory)
	{
		this.i18NBeanFactory = i18NBeanFactory;
	}

	public void setPluginAccessor(PluginAccessor pluginAccessor)
	{
		this.pluginAccessor = pluginAccessor;
	}

	public void setLicenseManager(PluginLicenseManager licenseManager)
	{
		this.licenseManager = licenseManager;
	}

	/**
	 * Reads the version from the plugin descriptor of the enabled plugin with this key. Catching
	 * Throwable means any failure in that chain yields "N/A" and the report header is still
	 * written.
	 */
	public String getAddOnVersion()
	{
		try
		{
			return pluginAccessor.getEnabledPlugin("com.calnetor.confluence.plugins.confiforms").getPluginInformation().getVersion();
		}
		catch (Throwable e)
		{
			return "N/A";
		}
	}

	/**
	 * Returns one PageFormStats per search result, in the same order, including non-page results
	 * and pages that failed to parse. For example, a page with two confiform macros holding 3
	 * fields (one database, one smart) and 2 plain fields ends with formCount 2, totalFieldsCount
	 * 5, dbFieldsCount 1 and smartFieldsCount 1. The parameter shadows the field of the same name;
	 * runReport passes the field.
	 */
	public List<PageFormStats> decorateSearchResults(List<SearchResult> searchResults, UserMacroLibraryManager userMacroLibraryManager)
	{
		List<PageFormStats> decorated = new ArrayList<>();
		// Fetched once before the loop and reused for every page, so all pages see the same user
		// macro map.
		Map<String, UserMacroConfig> userMacroLibraryMacros = userMacroLibraryManager.getUserMacros();

		// A one-based counter, used only in the progress log line below.
		int idx = 0;
		for (SearchResult searchResult : searchResults)
		{
			final String resultText = String.valueOf(searchResult);
			idx++;
			ConfiLogger.log("Looking for details of " + resultText + ", content item index = " + idx + " from " + searchResults.size());

			// Created before the type check so that results which are not pages still get an
			// entry, with whatever default counts PageFormStats starts with.
			PageFormStats pageFormStats = PageFormStats.create(searchResult);

			// Searching specifics only on local pages
			if ("page".equals(searchResult.getType()))
			{
				// Looks the page up by space key and display title. When nothing matches, the
				// stats keep their defaults and are still added below.
				final AbstractPage abstractPage = pageManager.getPage(searchResult.getSpaceKey(), searchResult.getDisplayTitle());
				if (abstractPage != null)
				{
					// This context is shared by the form, field and IFTTT parsing calls for the
					// page.
					DefaultConversionContext conversionContext = new DefaultConversionContext(abstractPage.toPageContext());
					try
					{
						// Bundles this page with the injected managers so the MacroUtils parsers
						// below can resolve content for it.
						final UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(abstractPage, abstractPage, ""));
						final String body = abstractPage.getBodyAsString();
						final List<MacroDefinition> formDefs = MacroUtils.findMacroDefinitions("confiform", body, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
						// Set even when zero, so pages with no parsable forms show a count of 0.
						pageFormStats.setFormCount(formDefs.size());
						if (!formDefs.isEmpty())
						{
							for (MacroDefinition formDef : formDefs)
							{
								// Fields are parsed from each form's own body text, so fields of
								// different forms on the same page are counted separately.
								final List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formDef.getBodyText(), userServiceContext, true);
								for (RegEntryDef def : fieldDefs)
								{
									// The three checks are independent, so one field can add to
									// more than one of the database, web service and smart
									// counters.
									if (def.isDbDef())
									{
										pageFormStats.setDbFieldsCount(pageFormStats.getDbFieldsCount() + 1);
									}
									if (def.isWsDef())
									{
										pageFormStats.setWsFieldsCount(pageFormStats.getWsFieldsCount() + 1);
									}
									if (def.isSmartDef())
									{
										pageFormStats.setSmartFieldsCount(pageFormStats.getSmartFieldsCount() + 1);
									}
								}
								// IFTTT rules are collected per form and appended to the page's
								// list, so a page with two forms reports the rules of both.
								List<IFTTTRule> ifttts = MacroUtils.findIFTTTs(conversionContext, formDef.getBodyText(), xhtmlUtils, userMacroLibraryMacros, userServiceContext);
								pageFormStats.addIFTTTRules(ifttts);
								// Accumulates across forms: after forms with 3 and 2 fields, the
								// total is 5.
								pageFormStats.setTotalFieldsCount(fieldDefs.size() + pageFormStats.getTotalFieldsCount());
							}
						}
					}
					catch (Throwable e)
					{
						ConfiLogger.logWarn("Could not process search result '" + searchResult + "' to collect forms and fields statistics. Skipped.", e);
					}
				}
			}
			decorated.add(pageFormStats);
		}
		return decorated;
	}

	/**
	 * Returns the whole report as text and reports progress as 1 through 8 of 8. totalActions must
	 * match the number of onProgress calls below if a section is added or removed. baseUrl is
	 * prefixed to each page's URL path in the links.
	 */
	public StringBuilder runReport(ProgressMarker progressMarker,
								   final String baseUrl)
	{
		StringBuilder reportContents = new StringBuilder();
		int totalActions = 8;
		int currentAction = 1;

		//@formatter:off
		reportContents.append("Disclaimer: This report might be incomplete and may not document all the incompatibilities and problems. " +
								  "Please consider this as a 'best effort'\n\n");
		// Uses Date's default string form, so the timestamp follows the server's time zone and
		// format.
		reportContents.append("Report was generated on ").append(new Date()).append("\n\n");
		// The license type comes from LicenseHelper using the injected license manager, and the
		// host version from GeneralUtil.
		reportContents.append("ConfiForms plugin version: ").append(getAddOnVersion()).append(" (").append(LicenseHelper.getLicenseType(licenseManager)).append(")").append(", Confluence version: ").append(GeneralUtil.getVersionNumber()).append("\n\n");

		// Filled in place by doSearch. If the search throws, an error block is written and
		// whatever the list already holds is used for the rest of the report.
		final List<SearchResult> searchResults = new ArrayList<>();
		try
		{
			// The same fixed arguments and page cap are used by reportIncompatibility, so both
			// searches behave alike.
			ListPagesWithConfiFormsAction.doSearch(searchResults, searchManager, new MacroUsageQuery("confiform"), 0, 500, MigrationPreCheckReportService.MIGRATION_MAX_PAGES_COUNT, false);
		}
		catch (InvalidSearchException e)
		{
			ConfiLogger.log("Search for 'confiform' macro has failed.", e);
			addErrorReport("confiform", reportContents, e);
		}
		// Written even after a failed search, so the report still shows the count, which may be 0.
		reportContents.append("Found ").append(searchResults.size()).append(" pages with macro '").append("confiform'\n\n");
		ConfiLogger.log("Found " + searchResults.size() + " pages with macro 'confiform'");

		// These results feed both the per-page statistics and the three parameter sections below,
		// so those sections only examine pages that contain a confiform macro.
		List<PageFormStats> decorated = decorateSearchResults(searchResults, userMacroLibraryManager);

		for (PageFormStats pageFormStats : decorated)
		{
			// One line per result, using PageFormStats' own string form followed by its IFTTT
			// summary.
			reportContents.append("Page: '").append(pageFormStats.getSearchResult().getDisplayTitle()).append("', ").append(pageFormStats).append(" IFTTT rules: ").append(pageFormStats.printIFTTTReport()).append("\n");
		}

		reportContents.append("\n\n");

		//Update pages to use ConfiForms ListView macro instead. ConfiForms will still render this on cloud for pages that are migrated. You will not be able to create new pages with a CleanView macros
		reportContents.append(reportIncompatibility("confiform-cleanview", "Update pages to use ConfiForms ListView macro instead. ConfiForms will still render this on cloud for pages that are migrated. You will not be able to create new pages with a CleanView macros", baseUrl));
		// Progress is reported after each section is appended, so the marker never runs ahead of
		// the text.
		progressMarker.onProgress(currentAction++, totalActions);
		//Gathering interest. Tell us if you need this macro in ConfiForms cloud
		reportContents.append(reportIncompatibility("confiform-table-merger", "Gathering interest. Tell us if you need this macro in ConfiForms cloud", baseUrl));
		progressMarker.onProgress(currentAction++, totalActions);
		//Confluence cloud has limited support for nesting bodied macros.
		// Please note that this macro is present in the cloud version, but only with a default layout
		reportContents.append(reportIncompatibility("confiform-entry-viewer", "Confluence cloud has limited support for nesting bodied macros. Please note that this macro is present in the cloud version, but only with a default layout", baseUrl));
		progressMarker.onProgress(currentAction++, totalActions);
		//Confluence cloud has limited support for nesting bodied macros.
		// This macro is impossible to setup with Confluence new editor
		reportContents.append(reportIncompatibility("confiform-ifmatches", "Confluence cloud has limited support for nesting bodied macros. This macro is impossible to setup with Confluence new editor", baseUrl));
		progressMarker.onProgress(currentAction++, totalActions);

		//confiform-field-definition report
		reportContents.append(processMacroParameters(
			searchResults, "confiform-field-definition", new String[0],
			Arrays.asList(
				Parameter.create("type", "captcha",
					"Use 'Enable captcha' parameter on a ConfiForms Form Definition macro instead"),
				Parameter.create("type", "currency",
					"Currency field type is not supported in ConfiForms cloud. Use number field type instead (and formatNumber/formatCurrency virtual functions)"),
				Parameter.create("type", "dbcheckbox",
					"Database (checkbox group) fields are not supported in ConfiForms cloud"),
				Parameter.create("type", "dbdynamicmultilabel",
					"Database (dynamic multi-label) fields are not supported in ConfiForms cloud"),
				Parameter.create("type", "dbdynamicselect",
					"Database (dynamic select) fields are not supported in ConfiForms cloud"),
				Parameter.create("type", "dbmultiselect",
					"Database (multi-select) fields are not supported in ConfiForms cloud"),
				Parameter.create("type", "dbradio",
					"Database (radio group) fields are not supported in ConfiForms cloud"),
				Parameter.create("type", "rowRef",
					"Database (db object ref) fields are not supported in ConfiForms cloud"),
				Parameter.create("type", "dbselect",
					"Database (dropdown) fields are not supported in ConfiForms cloud"),
				Parameter.create("type", "dbselect2",
					"Database (advanced dropdown) fields are not supported in ConfiForms cloud"),
				Parameter.create("type", "dbsmartclass",
					"Database (database classifier) fields are not supported in ConfiForms cloud"),
				Parameter.create("type", "canvas",
					"Drawing canvas field type is not supported in ConfiForms cloud"),
				Parameter.create("type", "enroll",
					"Quick enroll field type is not supported in ConfiForms cloud"),
				Parameter.create("type", "insight",
					"Insight fields (object) are not supported in ConfiForms cloud"),
				Parameter.create("type", "multiinsight",
					"Insight fields (multi-select) are not supported in ConfiForms cloud"),
				Parameter.create("type", "insightselect",
					"Insight fields (dropdown) are not supported in ConfiForms cloud"),
				Parameter.create("type", "persiandate",
					"Jalali calendar field type is not supported in ConfiForms cloud"),
				Parameter.create("type", "numberhidden",
					"Hidden number field type is not supported in ConfiForms cloud. Use simple hidden field instead"),
				Parameter.create("type", "jql",
					"Jira JQL field type is not supported in ConfiForms cloud. Let us know if you need this field type"),
				Parameter.create("type", "status",
					"Status field type is not supported in ConfiForms cloud. Use a simple dropdown field instead"),
				Parameter.create("type", "storageformat",
					"Storage format field type is not supported in ConfiForms cloud")
			),
			baseUrl
		));
		// The section above matches exact values of the "type" parameter. A field definition with
		// type "dbselect" gets the dbselect message, while "DbSelect" or any unlisted type passes
		// unreported.
		progressMarker.onProgress(currentAction++, totalActions);

		//confiform-field-definition-rules report
		reportContents.append(processMacroParameters(
			searchResults, "confiform-field-definition-rules", new String[0],
			Arrays.asList(
				Parameter.create("action", "Lookup and set DB value",
					"Lookup and set DB value is not supported. Database related actions are not supported in ConfiForms cloud"),
				Parameter.create("action", "Lookup and set Insight object data",
					"Lookup and set Insight object data is not supported in ConfiForms cloud"),
				Parameter.create("action", "Run custom JavaScript",
					"Run custom JavaScript is not supported in ConfiForms cloud due to security reasons")
			),
			baseUrl
		));
		// The rules section checks the "action" parameter instead of "type", with the same
		// exact-match rule.
		progressMarker.onProgress(currentAction++, totalActions);

		//confiform-ifttt report
		reportContents.append(processMacroParameters(
			searchResults, "confiform-ifttt", new String[0],
			Arrays.asList(
				Parameter.create("action", "Add Attachment Label",
					"Add Attachment Label is not supported in ConfiForms cloud"),
				Parameter.create("action", "AppLink service",
					"AppLink service is not supported in ConfiForms cloud, but you should be able to use the WebService Request IFTTT instead"),
				Parameter.create("action", "Copy ConfiForms Data to DB",
					"Copy ConfiForms Data to DB is not supported in ConfiForms cloud. Database field types and actions are not supported in cloud version"),
				Parameter.create("action", "Force Page Re-index",
					"Force Page Re-index is not supported in ConfiForms cloud and you dont need it there"),
				Parameter.create("action", "Make request",
					"Make request is not supported in ConfiForms cloud. Please consider switching to WebService Request rule"),
				Parameter.create("action", "Redirect to URL",
					"Redirect to URL is not supported in ConfiForms cloud. Redirecting in cloud is not really possible, as apps are rendered in iframes, which makes it impossible to control the browser/host. IFTTT action type exists in cloud version, but the redirect is possible only to local page"),
				Parameter.create("action", "Run JavaScript",
					"Run JavaScript is not supported in ConfiForms cloud due to security reasons"),
				Parameter.create("action", "Send Notification",
					"Send Notification is not supported in ConfiForms cloud. Use Send Email or Send SMS instead")
			),
			baseUrl
		));
		// The IFTTT section also checks "action". Its messages are added once per page however
		// many IFTTT macros share the same action.
		progressMarker.onProgress(currentAction++, totalActions);

		//MatrixView is currently not supported on ConfiForms cloud
		reportContents.append(reportIncompatibility("confiform-matrix", "MatrixView is currently not supported on ConfiForms cloud", baseUrl));
		// The eighth and last call, which brings the marker to 8 of 8.
		progressMarker.onProgress(currentAction++, totalActions);

		//@formatter:on

		return reportContents;
	}

	/**
	 * An immutable rule: if the macro parameter named name equals value exactly, message is
	 * recorded as a problem for the page.
	 */
	private static class Parameter
	{
		private final String name;
		private final String value;
		private final String message;

		Parameter(final String name, final String value, final String message)
		{
			this.name = name;
			this.value = value;
			this.message = message;
		}

		static Parameter create(final String name, final String value, final String message)
		{
			return new Parameter(name, value, message);
		}

		public String getName()
		{
			return name;
		}

		public String getValue()
		{
			return value;
		}

		public String getMessage()
		{
			return message;
		}
	}

	/**
	 * Writes a heading only when searchResults is non-empty, but always writes the totals line.
	 * Problems are collected per page in a LinkedHashSet, so repeated messages collapse and keep
	 * first-seen order. For example, a page with three field-definition macros all of type
	 * "dbselect" adds 3 to totalDefs but only 1 to problematicDefs.
	 */
	private StringBuilder processMacroParameters(final List<SearchResult> searchResults,
												 String macroName,
												 String[] macrosToIgnore,
												 final List<Parameter> parametersToCheck,
												 final String baseUrl)
	{
		StringBuilder reportContents = new StringBuilder();
		//@formatter:off
		try
		{
			int totalDefs = 0;
			int problematicDefs = 0;
			if (!searchResults.isEmpty())
			{
				reportContents.append(String.format("Report on '%s' macro\n", macroName));
				reportContents.append("-------------------------------------------------------------------------\n");

				for (SearchResult result : searchResults)
				{
					ConfiLogger.log("Processing search result: " + result.getSpaceKey() + ":" + result.getUrlPath() + " for macro '" + macroName + "'");

					// The type check here ignores case, unlike the exact check in
					// decorateSearchResults.
					if ("page".equalsIgnoreCase(result.getType()))
					{
						// Like decorateSearchResults, this looks the page up by space key and
						// display title. A missing page is skipped silently and adds nothing to
						// the totals.
						Page page = pageManager.getPage(result.getSpaceKey(), result.getDisplayTitle());
						if (page != null)
						{
							ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
							UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, page, ""));
							// The user macro map is taken from the per-page context rather than
							// fetched once, as decorateSearchResults does.
							Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
							// macrosToIgnore is forwarded to the finder; runReport passes an empty
							// array for every section.
							List<MacroDefinition> macroDefinitions = MacroUtils
																		 .findMacroDefinitions(macroName, page.getBodyAsString(), xhtmlUtils, conversionContext, userMacroLibraryMacros, macrosToIgnore,
																			 userServiceContext);
							Set<String> problems = new LinkedHashSet<>();
							for (MacroDefinition def : macroDefinitions)
							{
								for (Parameter parameter : parametersToCheck)
								{
									// The expected value is the receiver, so a parameter absent
									// from the macro compares as not equal instead of throwing.
									if (parameter.getValue().equals(MacroUtils.getParameter(def, parameter.getName())))
									{
										problems.add(parameter.getMessage());
									}
								}

								// Checks that apply only to the form definition macro: a name
								// check, then field-by-field validation.
								if ("confiform".equals(macroName))
								{
									String bodyText = def.getBodyText();
									String formName = def.getParameter("formName");

									//validate that formName is specified and uses only alphanumeric characters
									if (!StringUtils.isAlphanumeric(formName))
									{
										problems.add("Form: " + GeneralUtils.unnullify(formName) + " - " +
														 "ConfiForms Form name must be unique within the page " +
														 "and should be alphanumeric (preferably no accents and only Latin letters (and may have numbers))");
										// Skips field validation for a form whose name failed, so
										// that form reports only the name problem.
										continue;
									}

									try
									{
										List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, bodyText, userServiceContext, true);
										for (RegEntryDef regDef : fieldDefs)
										{
											try
											{
												// Validates each field on its own in a one-element
												// list, so an exception from one field does not hide
												// the problems of the fields after it.
												MacroUtils.validateFormDefs(Collections.nCopies(1, regDef), true);
											}
											catch (MacroExecutionException e)
											{
												// The message is prefixed with the form name, so
												// duplicate messages from different forms stay
												// distinct in the set.
												problems.add("Form: " + GeneralUtils.unnullify(formName) + " - " + e.getMessage());
											}
										}
									}
									catch (MacroExecutionException e)
									{
										//ignore, do nothing
									}
								}
							}

							// Counts every matched macro on the page, whether or not it has
							// problems.
							totalDefs += macroDefinitions.size();
							// Adds distinct messages rather than faulty macros, so this total can
							// be lower or higher than the number of problematic macros.
							problematicDefs += problems.size();
							if (!problems.isEmpty())
							{
								// All of a page's messages go into one entry, one message per
								// line.
								reportContents.append(reportPage(result, String.join("\n", problems), baseUrl));
							}
						}
					}
				}
			}
			// The page count is the size of the list passed in, the confiform search results, not
			// the number of pages that hold this macro.
			reportContents.append(String.format("Total number of '%s' macros on %s pages is %s. Problematic macros found %s\n", macroName, searchResults.size(), totalDefs, problematicDefs));
			reportContents.append("=========================================================================\n\n");
		}
		catch (XhtmlException e)
		{
			// An XhtmlException from any page ends processing of the remaining pages. The text
			// written so far stays and the error block follows it, and no totals line is written.
			ConfiLogger.log("Error generating pre-check migration report for ConfiForms...", e);
			addErrorReport(macroName, reportContents, e);
		}
		//@formatter:on
		return reportContents;
	}

	/**
	 * Frames the error with rule lines and appends the macro name followed directly by the
	 * exception's string form.
	 */
	private void addErrorReport(String macroName, StringBuilder reportContents, Exception e)
	{
		//@formatter:off
		reportContents.append("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
		reportContents.append("Error generating pre-check migration report for ConfiForms... Macro: ").append(macroName).append(e).append(" Please see server logs for details...\n");
		reportContents.append("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
		//@formatter:on
	}

	/**
	 * One page entry: "space:title : " followed by baseUrl and the result's URL path joined as-is,
	 * then the problem text and a blank line.
	 */
	private StringBuilder reportPage(SearchResult result, String message, final String baseUrl)
	{
		StringBuilder reportContents = new StringBuilder();

		//@formatter:off
		reportContents.append(result.getSpaceKey()).append(":").append(result.getDisplayTitle()).append(" : ").append(baseUrl).append(result.getUrlPath()).append("\n");
		reportContents.append("Problem: ").append(message).append("\n\n");
		//@formatter:on

		return reportContents;
	}

	/**
	 * Runs its own search for macroName, where any use of the macro is the problem. Returns an
	 * empty builder when nothing is found, and an error block when the search throws.
	 */
	private StringBuilder reportIncompatibility(String macroName, String resolutionMessage, final String baseUrl)
	{
		StringBuilder reportContents = new StringBuilder();

		try
		{
			final List<SearchResult> searchResults = new ArrayList<>();
			// Uses the same fixed arguments and page cap as the main search in runReport.
			ListPagesWithConfiFormsAction.doSearch(searchResults, searchManager, new MacroUsageQuery(macroName), 0, 500, MigrationPreCheckReportService.MIGRATION_MAX_PAGES_COUNT, false);
			ConfiLogger.log("Found " + searchResults.size() + " pages with '" + macroName + "' macro");

			if (!searchResults.isEmpty())
			{
				reportContents.append(String.format("Found %s problematic pages using '%s' macro\n", searchResults.size(), macroName));
				reportContents.append("-------------------------------------------------------------------------\n");
				for (SearchResult result : searchResults)
				{
					// Same page-line layout as reportPage, without a problem line, since the
					// resolution text is shared by all listed pages.
					reportContents.append(result.getSpaceKey()).append(":").append(result.getDisplayTitle()).append(" : ").append(baseUrl).append(result.getUrlPath()).append("\n");
				}
				reportContents.append("-------------------------------------------------------------------------\n");
				reportContents.append("Resolution: ").append(resolutionMessage).append("\n");
				reportContents.append("=========================================================================\n\n");
			}
		}
		catch (InvalidSearchException e)
		{
			ConfiLogger.log("Error generating pre-check migration report for ConfiForms...", e);
			addErrorReport(macroName, reportContents, e);
		}

		return reportContents;
	}

	/**
	 * Passed to both doSearch calls in this class as the page limit argument.
	 */
	public static final int MIGRATION_MAX_PAGES_COUNT = 20000;

	/**
	 * Builds a new context for each page. Both traversal methods call it once per page they
	 * process, so nothing is shared between pages through it.
	 */
	public UserServiceContext createUserServiceContext(ConfiFormsPage confiFormsPage)
	{
		return new UserServiceContext(
			confiFormsPage,
			this.pageManager,
			this.storageManager,
			this.xhtmlUtils,
			this.formatSettingsManager,
			this.jiraConnectionManager,
			this.localeManager,
			this.timeZoneManager,
			this.i18NBeanFactory,
			this.attachmentManager,
			this.userMacroLibraryManager
		);
	}

}
