/*
 * Lists content that uses the confiform macro. execute runs a paged macro-usage search and wraps
 * each hit in a PageFormStats through decorateSearchResults. It then renders pages.vm into
 * readyHtml with the base URL and those stats. Subclasses override decorateSearchResults to add
 * per-page detail. Users without administrative access get permission-checked search results.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.query.MacroUsageQuery;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.ContentSearchHelper;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListPagesWithConfiFormsAction extends BaseUrlAwareConfluenceActionSupport {

	/**
	 * The template path is derived from the package of ConfiFormMacro, with dots turned into
	 * slashes, so it resolves under that package's templates folder on the classpath.
	 */
	static final String TEMPLATE_PAGES = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.","/") + "/templates/pages.vm";
	public static final int MAX_RESULTS_COUNT = 5000;
	SearchManager searchManager;
    private String readyHtml;

    public String getReadyHtml() {
        return readyHtml;
    }

    public void setSearchManager(SearchManager searchManager) {
		this.searchManager = searchManager;
	}

	/**
	 * Appends one batch and then recurses while the unfiltered total exceeds startIndex+limit and
	 * startIndex is below maxResults. With 1200 hits and limit 500 it fetches at 0, 500 and 1000,
	 * then stops because 1200 > 1500 is false. With many hits and max 5000, the last batch starts
	 * at 5000, since the check runs on the current index.
	 */
	public static void doSearch(List<SearchResult> totalResults, SearchManager searchManager, SearchQuery query, int startIndex, int limit, int maxResults, boolean withPermissionsCheck) throws InvalidSearchException {
		SearchResults sr = searchManager.search(ContentSearchHelper.get(query, startIndex, limit, withPermissionsCheck));
		totalResults.addAll(sr.getAll());
		int unfilteredResultsCount = sr.getUnfilteredResultsCount();
		ConfiLogger.log("Total results count = "+unfilteredResultsCount+" for query = '"+query+"'");
		if (unfilteredResultsCount>startIndex+limit && startIndex<maxResults) {
			doSearch(totalResults, searchManager, query,startIndex+limit, limit, maxResults, withPermissionsCheck);
		}
	}

	@Override
	public String execute() throws Exception {
		boolean hasAdministrativeAccess = MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor);
		List<SearchResult> searchResults = new ArrayList<SearchResult>();
		// Batches of 500 from index 0. The permission check is skipped only for users with
		// administrative access.
		doSearch(searchResults, searchManager,new MacroUsageQuery("confiform"), 0, 500, MAX_RESULTS_COUNT, !hasAdministrativeAccess);

		Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
		context.put("baseUrl", GeneralUtils.getBaseUrl());
		context.put("searchResults", decorateSearchResults(searchResults));
        readyHtml = PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_PAGES, context);
		return SUCCESS;
	}

	/**
	 * The base version adds no counts, so every stats entry keeps zero forms and fields.
	 */
	List<PageFormStats> decorateSearchResults(List<SearchResult> searchResults) {
		List<PageFormStats> decorated = new ArrayList<PageFormStats>();
		for (SearchResult searchResult : searchResults) {
			decorated.add(PageFormStats.create(searchResult));
		}
		return decorated;
	}

}
