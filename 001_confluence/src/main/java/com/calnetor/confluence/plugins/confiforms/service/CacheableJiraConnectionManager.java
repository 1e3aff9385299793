/*
 * Puts a short-lived cache in front of JiraConnectionManager for single issues, issue counts and
 * Insight objects, keeping CachedEntry values in the map from ConfiLocalCache.getCache(). Each
 * cache key joins the app link name (through GeneralUtils.unnullify), a kind-specific constant and
 * the issue key, JQL or id, with no separators. Every entry is created with the lifetime value
 * 60000. A read uses an entry only if it exists, is not expired and holds the expected type;
 * otherwise it calls Jira and stores the result. preloadIssues fills the issue cache with one JQL
 * query, and getIssues, lookupJiraAppLinks and findAppLink delegate without caching.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.applinks.api.ApplicationLink;
import com.calnetor.confluence.plugins.confiforms.service.db.cache.CachedEntry;
import com.calnetor.confluence.plugins.confiforms.service.db.cache.ConfiLocalCache;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.InsightObject;
import com.calnetor.confluence.plugins.confiforms.util.JiraIssue;
import com.calnetor.confluence.plugins.confiforms.util.JiraIssues;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class CacheableJiraConnectionManager {
    public static final String ISSUES_CACHE_ATTRIBUTENAME = "issuesCache";
    public static final String IO_CACHE_ATTRIBUTENAME = "ioCache";
    /**
     * Holds the same text as IO_CACHE_ATTRIBUTENAME, so single-object and by-type entries share a
     * prefix. The instanceof checks in the two Insight lookups keep each from returning the
     * other's kind of value.
     */
    public static final String IO_CACHE_BYSCHEMA_ATTRIBUTENAME = "ioCache";
    public static final String ISSUES_COUNT_CACHE_ATTRIBUTENAME = "issuesCountCache";

    private final JiraConnectionManager jiraConnectionManager;

    public CacheableJiraConnectionManager(JiraConnectionManager jiraConnectionManager)
    {
        this.jiraConnectionManager = jiraConnectionManager;
    }

    public JiraIssue getIssue(String appLinkName, String key, Set<String> fields)
            throws JiraConnectionManager.JiraStorageException {
        return lookupIssue(appLinkName, key, fields);
    }

    private JiraIssue lookupIssue(String appLinkName, String key, Set<String> fields)
    {
        Map<String, CachedEntry> localCache = ConfiLocalCache.getCache();

        // For app link "JIRA" and key "ABC-1" the cache key is "JIRAissuesCacheABC-1", the same
        // form preloadIssues writes.
        String cacheKey = GeneralUtils.unnullify(appLinkName) + ISSUES_CACHE_ATTRIBUTENAME + key;
        CachedEntry cachedEntry = localCache.get(cacheKey);
        if (cachedEntry != null && !cachedEntry.isExpired() && cachedEntry.get() instanceof JiraIssue)
        {
            ConfiLogger.log("Retrieved Issue, by key = " + key + " from local cache");
            return (JiraIssue) cachedEntry.get();
        }
        else
        {
            ConfiLogger.log("Loading Jira issue directly, not using cache. Key = " + key);

            JiraIssue issue = null;
            try
            {
                issue = this.jiraConnectionManager.getIssue(appLinkName, key, fields);
                ConfiLogger.log("Loaded Jira issue by key = " + key);
                // A null result is not cached, so the next call asks Jira again.
                if (issue != null)
                    localCache.put(cacheKey, CachedEntry.create(issue, 60000));
            }
            catch (JiraConnectionManager.JiraStorageException e)
            {
                // We return plain JIRA object in this case to ensure that we do not retry to call JIRA each time for object which cannot be loaded
                // This will also allow us to ensure valid scripts even if JIRA is not connected
                ConfiLogger.logWarn("Failed to load issue by key = " + key, e);
                // On failure a placeholder built from the key alone is cached with the same
                // lifetime as a real issue. Repeated calls within that window get the placeholder
                // without contacting Jira, and the storage failure never reaches the caller.
                issue = JiraIssue.create(key);
                localCache.put(cacheKey, CachedEntry.create(issue, 60000));
            }
            return issue;
        }
    }

    public List<JiraIssue> getIssues(String appLinkName, String jql, Set<String> fields, boolean ignoreErrors)
            throws JiraConnectionManager.JiraStorageException {
        return jiraConnectionManager.getIssues(appLinkName, jql, fields, ignoreErrors);
    }

    public void preloadIssues(String appLinkName, Set<String> keys, Set<String> fields)
            throws JiraConnectionManager.JiraStorageException {
        if (keys != null && !keys.isEmpty())
        {
            try
            {
                // we should do the preloading of issues. we would like to use this trick to minimize amount of request to JIRA
                keys.removeIf(key -> !key.contains("-"));
                // Both the JQL and the cache probes use the upper-cased copy. A later getIssue
                // call hits a preloaded entry only when it passes the key in the form Jira
                // returns.
                List<String> keyCopyUpper = new ArrayList<>();
                for (String key : keys)
                    keyCopyUpper.add(key.toUpperCase());

                Map<String, CachedEntry> localCache = ConfiLocalCache.getCache();

                Iterator<String> iterator = keyCopyUpper.iterator();
                while (iterator.hasNext())
                {
                    String issueKey = iterator.next();
                    String cacheKey = GeneralUtils.unnullify(appLinkName) + ISSUES_CACHE_ATTRIBUTENAME + issueKey;
                    // containsKey ignores expiry, so a key with an expired entry is not preloaded
                    // here; lookupIssue reloads it when asked.
                    if (localCache.containsKey(cacheKey))
                        iterator.remove();
                }

                if (!keyCopyUpper.isEmpty())
                {
                    ConfiLogger.log("Pre-loading the Jira issues... Keys count = " + keyCopyUpper.size());

                    // Keys {"ABC-1", "abc-2"} give the JQL "key IN (ABC-1,ABC-2)", with
                    // ignoreErrors set to true.
                    List<JiraIssue> issues = jiraConnectionManager.getIssues(appLinkName, "key IN (" + StringUtils.join(keyCopyUpper.iterator(), ",") + ")", fields, true);
                    for (JiraIssue issue : issues)
                        if (issue != null)
                        {
                            // Stores each issue under the key Jira returned in issue.getKey(), not
                            // the requested text.
                            String cacheKey = GeneralUtils.unnullify(appLinkName) + ISSUES_CACHE_ATTRIBUTENAME + issue.getKey();
                            localCache.put(cacheKey, CachedEntry.create(issue, 60000));
                        }

                    ConfiLogger.log("Jira issues were pre-loaded. Count = " + issues.size() + " Keys = " + keyCopyUpper);
                }
            }
            catch (JiraConnectionManager.JiraStorageException e)
            {
                ConfiLogger.log("Jira issues pre-loading has failed. ", e);
                // Unlike lookupIssue, preload failures are logged and rethrown.
                throw e;
            }
        }
    }

    public Iterable<ApplicationLink> lookupJiraAppLinks() {
        return jiraConnectionManager.lookupJiraAppLinks();
    }

    public JiraIssues countIssues(String appLinkName, String jql) throws JiraConnectionManager.JiraStorageException {
        int issuesCount = 0;
        try
        {
            Map<String, CachedEntry> localCache = ConfiLocalCache.getCache();

            String cacheKey = GeneralUtils.unnullify(appLinkName) + ISSUES_COUNT_CACHE_ATTRIBUTENAME + jql;
            CachedEntry cachedEntry = localCache.get(cacheKey);
            // A cached count is used only when the stored value is an Integer.
            if (cachedEntry != null && !cachedEntry.isExpired() && cachedEntry.get() instanceof Integer)
                issuesCount = Integer.parseInt(cachedEntry.get().toString());
            else {
                // If this throws, the catch block calls getIssuesCount once more without caching,
                // and a second failure propagates to the caller.
                issuesCount = jiraConnectionManager.getIssuesCount(appLinkName, jql);
                localCache.put(cacheKey, CachedEntry.create(issuesCount, 60000));
            }
        }
        catch (Exception e)
        {
            // In case of exceptions, we directly load issuesCount
            issuesCount = jiraConnectionManager.getIssuesCount(appLinkName, jql);
        }

        return JiraIssues.create(jql, issuesCount);
    }

    public ApplicationLink findAppLink(String appLinkName) {
        return jiraConnectionManager.lookupAppLink(appLinkName);
    }

    public InsightObject getInsightObject(String appLinkName, String id) throws JiraConnectionManager.JiraStorageException {
        Map<String, CachedEntry> localCache = ConfiLocalCache.getCache();
        String cacheKey = GeneralUtils.unnullify(appLinkName) + IO_CACHE_ATTRIBUTENAME + id;

        CachedEntry cachedEntry = localCache.get(cacheKey);
        if (cachedEntry != null && !cachedEntry.isExpired() && cachedEntry.get() instanceof InsightObject) {
            ConfiLogger.log("Retrieved Insight object, by id = " + id + " from local cache");
            return (InsightObject) cachedEntry.get();
        }
        else
        {
            ConfiLogger.log("Loading Insight object, id = " + id);
            InsightObject io = jiraConnectionManager.getInsightObject(appLinkName, id);
            ConfiLogger.log("Loaded Insight object by id = " + id);
            // A null object is returned but not cached, so each call retries.
            if (io != null)
                localCache.put(cacheKey, CachedEntry.create(io, 60000));
            return io;
        }
    }

    public List<InsightObject> getInsightObjects(String appLinkName, String objectType) throws JiraConnectionManager.JiraStorageException {
        Map<String, CachedEntry> localCache = ConfiLocalCache.getCache();
        String cacheKey = GeneralUtils.unnullify(appLinkName) + IO_CACHE_BYSCHEMA_ATTRIBUTENAME + objectType;

        CachedEntry cachedEntry = localCache.get(cacheKey);
        // The check tests only for a List, so the cast below is unchecked on element type.
        if (cachedEntry != null && !cachedEntry.isExpired() && cachedEntry.get() instanceof List) {
            ConfiLogger.log("Retrieved Insight objects, by schema = " + objectType + " from local cache");
            return (List<InsightObject>) cachedEntry.get();
        }
        else
        {
            ConfiLogger.log("Loading Insight objects, by schema = " + objectType);
            List<InsightObject> ios = jiraConnectionManager.getInsightObjectsByObjectType(appLinkName, objectType);
            // A null list is logged as count 0, left uncached and returned as null.
            ConfiLogger.log("Loaded Insight objects, by schema = " + objectType + ", count = " + (ios == null ? 0 : ios.size()));
            if (ios != null)
                localCache.put(cacheKey, CachedEntry.create(ios, 60000));
            return ios;
        }
    }
}
