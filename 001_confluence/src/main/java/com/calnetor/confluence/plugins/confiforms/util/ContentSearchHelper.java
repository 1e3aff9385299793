/*
 * Builds a content search that sorts results by last-modified time, newest first, and pages them
 * from offset start for up to max hits. Which constructor arguments are passed depends on the
 * platform version string, and the constructor is found by reflection at run time. Any failure
 * along the way comes back as an IllegalStateException, so the method never returns null.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.ModifiedSort;
import com.atlassian.confluence.util.GeneralUtil;

import org.apache.commons.lang.reflect.ConstructorUtils;

public class ContentSearchHelper {
	public static ISearch get(SearchQuery query, int start, int max, boolean forHierarchyUse) {
		ISearch search = null;
		try {
			// When the version string starts with 8., 9. or 7.20., only query, sort, start and max
			// are passed, and forHierarchyUse is ignored.
			if (GeneralUtil.getVersionNumber().startsWith("8.")|| GeneralUtil.getVersionNumber().startsWith("9.") || GeneralUtil.getVersionNumber().startsWith("7.20.")) {
				search = (ISearch) ConstructorUtils.invokeConstructor(
						ContentSearch.class, 
						new Object[] {
								query, 
								new ModifiedSort(SearchSort.Order.DESCENDING), 
								start, 
								max, 
						}
				);
			} else {
				// Otherwise a filter goes in as the third argument. It comes from a static factory
				// on a class loaded by name through the query's class loader: the site permissions
				// filter when forHierarchyUse is true, else the default content status filter.
				search = (ISearch) ConstructorUtils.invokeConstructor(
						ContentSearch.class, 
						new Object[] {
								query, 
								new ModifiedSort(SearchSort.Order.DESCENDING), 
								forHierarchyUse ? 
										query.getClass().getClassLoader().
											loadClass("com.atlassian.confluence.search.v2.searchfilter.SiteSearchPermissionsSearchFilter").
											getMethod("getInstance").invoke(null) 
									:  query.getClass().getClassLoader().
										loadClass("com.atlassian.confluence.search.v2.searchfilter.ContentStatusFilter").
										getMethod("getDefaultStatusInstance").invoke(null),
								start, 
								max 
						}
				);
			}
		} catch (Throwable t) {
			throw new IllegalStateException("Cannot create content search parameter. ", t);
		}
		return search;
	}
}
