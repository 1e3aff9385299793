/*
 * Extends the page listing with per-page form statistics. For each "page" hit it loads the page by
 * space key and title and parses the confiform macros in its body. It then counts forms, field
 * definitions by kind and IFTTT rules into that hit's PageFormStats. Services arrive through
 * setters and are bundled per page by createUserServiceContext. A failure on one page is logged
 * and that page keeps whatever counts it reached, so the listing still completes.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListPagesWithConfiFormsDetailedAction extends ListPagesWithConfiFormsAction {

	/**
	 * Setter-injected services; each stays null until its setter runs, and
	 * createUserServiceContext passes them on as they are.
	 */
	PageManager pageManager;
	UserMacroLibraryManager userMacroLibraryManager;
	XhtmlContent xhtmlUtils;
	StorageManager storageManager;
	TimeZoneManager timeZoneManager;
	AttachmentManager attachmentManager;
	FormatSettingsManager formatSettingsManager;
	JiraConnectionManager jiraConnectionManager;

	public void setPageManager(PageManager pageManager) {
		this.pageManager = pageManager;
	}

	public void setUserMacroLibraryManager(UserMacroLibraryManager userMacroLibraryManager) {
		this.userMacroLibraryManager = userMacroLibraryManager;
	}

	public void setXhtmlUtils(XhtmlContent xhtmlUtils) {
		this.xhtmlUtils = xhtmlUtils;
	}

	public void setStorageManager(StorageManager storageManager) {
		this.storageManager = storageManager;
	}

	public void setTimeZoneManager(TimeZoneManager timeZoneManager) {
		this.timeZoneManager = timeZoneManager;
	}

	public void setAttachmentManager(AttachmentManager attachmentManager) {
		this.attachmentManager = attachmentManager;
	}

	public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
		this.formatSettingsManager = formatSettingsManager;
	}

	public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager) {
		this.jiraConnectionManager = jiraConnectionManager;
	}

	/**
	 * Builds a fresh context for each call from the injected services plus the locale manager and
	 * i18n factory of the base action.
	 */
	public UserServiceContext createUserServiceContext(ConfiFormsPage confiFormsPage) {
		return new UserServiceContext(confiFormsPage, pageManager, storageManager, xhtmlUtils, formatSettingsManager, jiraConnectionManager, getLocaleManagerLocal(), timeZoneManager, i18NBeanFactory, attachmentManager, userMacroLibraryManager);
	}

	@Override
	List<PageFormStats> decorateSearchResults(List<SearchResult> searchResults) {
		// Redirects the base execute flow to the detailed version, using the injected macro
		// library.
		return decorateSearchResults(searchResults, userMacroLibraryManager);
	}

	public List<PageFormStats> decorateSearchResults(List<SearchResult> searchResults, UserMacroLibraryManager userMacroLibraryManager) {
		List<PageFormStats> decorated = new ArrayList<PageFormStats>();
		// The user macro map is read once and reused for every page in the loop.
		Map<String, UserMacroConfig> userMacroLibraryMacros = userMacroLibraryManager.getUserMacros();
		int idx=0;
		for (SearchResult searchResult : searchResults) {
			String s = String.valueOf(searchResult);
			idx++;
			ConfiLogger.log("Looking for details of " + s+", content item index = "+idx + " from "+searchResults.size());
			PageFormStats pageFormStats = PageFormStats.create(searchResult);
			// Non-page hits, and pages that can no longer be found by space and title, are still
			// added with zero counts.
			if ("page".equals(searchResult.getType())) {
				AbstractPage abstractPage = pageManager.getPage(searchResult.getSpaceKey(), searchResult.getDisplayTitle());
				if (abstractPage!=null) {
				// now, go for macro to count forms and fields
					DefaultConversionContext conversionContext = new DefaultConversionContext(abstractPage.toPageContext());
					try {
						// The page serves as both the form page and the current page, with an
						// empty form name, because counting spans all forms.
						UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(abstractPage, abstractPage, ""));

						String body = abstractPage.getBodyAsString();
						List<MacroDefinition> formDefs = MacroUtils.findMacroDefinitions("confiform", body, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
						// Each confiform macro on the page counts as one form.
						pageFormStats.setFormCount(formDefs.size());
						if (!formDefs.isEmpty()) {
							for (MacroDefinition formDef : formDefs) {
								// Field definitions are read from each form's own body text.
								List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formDef.getBodyText(), userServiceContext, true);
								//handle DB fields separately
								for (RegEntryDef def : fieldDefs) {
									// The DB, WS and smart checks are independent, so a single
									// definition can raise more than one of these counters.
									if (def.isDbDef()) {
										pageFormStats.setDbFieldsCount(pageFormStats.getDbFieldsCount()+1);
									}
									if (def.isWsDef()) {
										pageFormStats.setWsFieldsCount(pageFormStats.getWsFieldsCount()+1);
									}
									if (def.isSmartDef()) {
										pageFormStats.setSmartFieldsCount(pageFormStats.getSmartFieldsCount()+1);
									}
								}
								List<IFTTTRule> ifttts = MacroUtils.findIFTTTs(conversionContext, formDef.getBodyText(), xhtmlUtils, userMacroLibraryMacros, userServiceContext);
								pageFormStats.addIFTTTRules(ifttts);
								// The total sums over forms; forms with 3 and 4 fields give 7.
								pageFormStats.setTotalFieldsCount(fieldDefs.size() + pageFormStats.getTotalFieldsCount());
							}
						}
					} catch (Throwable e) {
						ConfiLogger.logWarn("Could not process search result '"+searchResult+"' to collect forms and fields statistics. Skipped.",e);
					}
				}
			}
			decorated.add(pageFormStats);
		}
		return decorated;
	}

}
