/*
 * Wraps a JiraConnectionManager so that every call first goes to the primary manager and, on
 * failure, can be retried over plain HTTP against a list of web-service connection configs. Each
 * fallback request is built from the config's connection URL, credentials, host and domain.
 * createIssue, updateIssue, createInsightObject and sendRequestToAppLinkService fall back only for
 * a JiraStorageException marked unauthorized, forbidden or bad request. They try the configs in
 * order and return the first non-blank JSON reply. uploadFile falls back on any failure. When no
 * fallback succeeds, the primary call's original exception is rethrown. The timeout for every
 * fallback request comes from the settings manager.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormsHttpClient;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.JiraIssue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * A manager that firstly uses the default connection.
 * If this connection attempt fails with 400 (bad request), 401 (unauthorized) or 403 (forbidden) response codes then the manager
 * attempts to use the list of fallback WS connections.
 *
 */
public class FallbackAwareJiraConnectionManager {

	private final JiraConnectionManager jiraConnectionManager;
	private final ConfiFormsSettingsManager confiFormsSettingsManager;

	private final List<WSConfig> configs;
	public FallbackAwareJiraConnectionManager(JiraConnectionManager jiraConnectionManager, ConfiFormsSettingsManager confiFormsSettingsManager, List<WSConfig> configs) {
		this.jiraConnectionManager = jiraConnectionManager;
		this.confiFormsSettingsManager = confiFormsSettingsManager;
		// The list is copied, so later changes to the caller's list have no effect here; a null
		// list becomes an empty one.
		this.configs = configs == null ? new ArrayList<WSConfig>() : new ArrayList<>(configs);
		ConfiLogger.log("Found fallback connections: " + this.configs.size());
	}

	/**
	 * True when at least one fallback config was supplied.
	 */
	public boolean hasFallbackConnection() {
		return !configs.isEmpty();
	}

	/**
	 * Unlike the other calls, any failure triggers fallback here, and the upload stops at the
	 * first fallback connection that succeeds; a fallback failure propagates at once.
	 */
	public void uploadAttachment(String jiraAppLink, String issueKey, FileAttachment fileAttachment) throws IOException {
		try {
			jiraConnectionManager.uploadAttachment(jiraAppLink, issueKey, fileAttachment);
		} catch (Throwable e) {
			// With no fallback configs, the primary failure is rethrown unchanged.
			if (!hasFallbackConnection()) {
				throw e;
			}
			// The return inside the loop means only the first config is ever contacted.
			for (WSConfig config : configs) {
				// The request goes to the config's URL plus
				// /rest/api/latest/issue/{issueKey}/attachments, sends the
				// X-Atlassian-Token:nocheck header, and uses "file" as the form field name.
				ConfiFormsHttpClient.uploadAttachment(
						GeneralUtils.concatUrl(config.getConnectionUrl(), "/rest/api/latest/issue/" + issueKey + "/attachments"),
						fileAttachment,
						config.getUsername(),
						config.getPassword(),
						config.getHost(),
						config.getDomain(),
						"POST",
						"X-Atlassian-Token:nocheck",
						"file",
						getConnectionTimeout());
				return;
			}
		}
	}

	public JiraIssue createIssue(String jiraAppLink, String jiraIssueJSON, Collection<Participant> userParticipating) throws IOException {
		try {
			return jiraConnectionManager.createIssue(jiraAppLink, jiraIssueJSON, userParticipating);
		} catch (Throwable e) {
			// The payload is converted with GeneralUtils.toJSON before it is logged, and that
			// converted form is what the fallbacks post.
			jiraIssueJSON = GeneralUtils.toJSON(jiraIssueJSON);
			ConfiLogger.log("Create Jira: " + e + ", JSON posted: " + jiraIssueJSON);

			if (e instanceof JiraConnectionManager.JiraStorageException) {
				JiraConnectionManager.JiraStorageException jiraEx = (JiraConnectionManager.JiraStorageException) e;

				if (configs.isEmpty()) {
					ConfiLogger.log("No fallback connection to Jira defined...");
				} else {
					ConfiLogger.log("Found " + configs.size() + " fallback connections");
				}

				// Other JiraStorageException states, and any exception of another type, skip the
				// fallbacks and go straight to the rethrow below.
				if (jiraEx.isUnauthorized() || jiraEx.isForbidden() || jiraEx.isBadRequest()) {
					
					if (!configs.isEmpty()) {
						ConfiLogger.log("Will retry with a web-service fallback connection...");
					}

					// Each config is tried in turn; a failure or a non-JSON reply is logged and
					// the next config is tried.
					for (WSConfig config : configs) {
						try {
							String result = ConfiFormsHttpClient.makeRequest(
									GeneralUtils.concatUrl(config.getConnectionUrl(), "/rest/api/latest/issue/"),
									jiraIssueJSON,
									config.getUsername(),
									config.getPassword(),
									config.getHost(),
									config.getDomain(),
									"POST",
									"Content-Type:application/json;",
									getConnectionTimeout());
							// A reply counts as success only if it is non-blank JSON. If it lacks
							// a "key" field, getString throws a JSONException, which the catch
							// below logs before moving to the next config.
							if (StringUtils.isNotBlank(result) && GeneralUtils.isJSON(result)) {
								return JiraIssue.create(new JSONObject(result).getString("key"));
							} else {
								ConfiLogger.log("Fallback connection '" + config.getId() + " " + config.getName() + "' response: " + result);
							}
						} catch(Throwable ex) {
							ConfiLogger.log("Request to Jira (createIssue) using the connection '" + config.getId() + " " + config.getName() + "' has failed... JSON posted: " + jiraIssueJSON, ex);
						}
					}

				}
			}
			// The primary call's exception is rethrown, not the last fallback error, so callers
			// always see the original failure.
			throw e;
		}
	}

	/**
	 * Follows the same fallback rules as createIssue. It posts to
	 * /rest/api/latest/issue/{issueKey} and returns the "key" field of the reply.
	 */
	public String updateIssue(String jiraAppLink, String jiraIssueJSON, String issueKey, Collection<Participant> userParticipating) throws JiraConnectionManager.JiraStorageException {
		try {
			return jiraConnectionManager.updateIssue(jiraAppLink, jiraIssueJSON, issueKey, userParticipating);
		} catch (Throwable e) {
			jiraIssueJSON = GeneralUtils.toJSON(jiraIssueJSON);
			ConfiLogger.log("Update Jira: " + e + ", JSON posted: " + jiraIssueJSON);
			if (e instanceof JiraConnectionManager.JiraStorageException) {
				
				if (configs.isEmpty()) {
					ConfiLogger.log("No fallback connection to Jira defined...");
				} else {
					ConfiLogger.log("Found " + configs.size() + " fallback connections");
				}
				
				JiraConnectionManager.JiraStorageException jiraEx = (JiraConnectionManager.JiraStorageException) e;

				if (jiraEx.isUnauthorized() || jiraEx.isForbidden() || jiraEx.isBadRequest()) {
					
					if (!configs.isEmpty()) {
						ConfiLogger.log("Will retry with a web-service fallback connection...");
					}
					
					for (WSConfig config: configs) {
						try {
							String result = ConfiFormsHttpClient.makeRequest(GeneralUtils.concatUrl(config.getConnectionUrl(), "/rest/api/latest/issue/" + issueKey), 
									jiraIssueJSON,
									config.getUsername(),
									config.getPassword(),
									config.getHost(),
									config.getDomain(),
									"POST",
									"Content-Type:application/json;",
									getConnectionTimeout());
							if (StringUtils.isNotBlank(result) && GeneralUtils.isJSON(result)) {
								return new JSONObject(result).getString("key");
							} else {
								ConfiLogger.log("Fallback connection '" + config.getId() + " " + config.getName() + "' response: " + result);
							}
						} catch(Throwable ex) {
							ConfiLogger.log("Request to Jira (updateIssue) using the connection '" + config.getId() + " " + config.getName() + "' has failed... JSON posted: " + jiraIssueJSON, ex);
						}
					}
				}
			}
			throw e;
		}
	}

	/**
	 * Follows the same fallback rules as createIssue. It posts to /rest/insight/1.0/object/create
	 * and returns the "id" field of the reply instead of a key.
	 */
	public String createInsightObject(String jiraAppLink, String insightObjectJSON) throws JiraConnectionManager.JiraStorageException {
		try {
			return jiraConnectionManager.createInsightObject(jiraAppLink, insightObjectJSON);
		} catch (Throwable e) {
			insightObjectJSON = GeneralUtils.toJSON(insightObjectJSON);
			ConfiLogger.log("Create Insight: " + e + ", JSON posted: " + insightObjectJSON);
			if (e instanceof JiraConnectionManager.JiraStorageException) {
				
				if (configs.isEmpty()) {
					ConfiLogger.log("No fallback connection to Jira defined...");
				} else {
					ConfiLogger.log("Found " + configs.size() + " fallback connections");
				}
				
				JiraConnectionManager.JiraStorageException jiraEx = (JiraConnectionManager.JiraStorageException) e;

				if (jiraEx.isUnauthorized() || jiraEx.isForbidden() || jiraEx.isBadRequest()) {
					
					if (!configs.isEmpty()) {
						ConfiLogger.log("Will retry with a web-service fallback connection...");
					}
					
					for (WSConfig config: configs) {
						try {
							String result = ConfiFormsHttpClient.makeRequest(GeneralUtils.concatUrl(config.getConnectionUrl(), "/rest/insight/1.0/object/create"), 
									insightObjectJSON,
									config.getUsername(), 
									config.getPassword(), 
									config.getHost(), 
									config.getDomain(), 
									"POST",
									"Content-Type:application/json;",
									getConnectionTimeout());

							if (StringUtils.isNotBlank(result) && GeneralUtils.isJSON(result)) {
								return new JSONObject(result).getString("id");
							} else {
								ConfiLogger.log("Fallback connection '" + config.getId() + " " + config.getName() + "' response: " + result);
							}
						} catch(Throwable ex) {
							ConfiLogger.log("Request to Jira (createInsightObject) using the connection '" + config.getId() + " " + config.getName() + "' has failed... JSON posted: " + insightObjectJSON, ex);
						}
					}
				}
			}
			throw e;
		}
	}

	/**
	 * Unlike the JSON calls, any failure of the primary upload triggers the fallbacks, with no
	 * status check. The first config whose upload does not throw supplies the returned string,
	 * whatever it contains.
	 */
	public String uploadFile(String appLink, String serviceUrl, FileAttachment fileAttachment) throws IOException {
		try {
			return jiraConnectionManager.uploadFile(appLink, serviceUrl, fileAttachment);
		} catch (Throwable e) {
			// serviceUrl is appended to each config's connection URL, so the same relative path is
			// used on every fallback server.
			for (WSConfig config : configs) {
				try {
					return ConfiFormsHttpClient.uploadAttachment(GeneralUtils.concatUrl(config.getConnectionUrl(), serviceUrl),
							fileAttachment,
							config.getUsername(),
							config.getPassword(),
							config.getHost(),
							config.getDomain(),
							"POST",
							"X-Atlassian-Token:nocheck",
							"file",
							getConnectionTimeout());
				} catch(Throwable ex) {
					ConfiLogger.log("Request to Jira (uploadFile) using the connection '" + config.getId() + " " + config.getName() + "' has failed...", ex);
				}
			}
			// The rethrow is reached only when there are no configs or every one of them threw.
			throw e;
		}
	}

	public String sendRequestToAppLinkService(String appLink, String serviceUrl, String method, String content) throws IOException {
		try {
			// The content is re-serialised through JSONObject to normalise it. If parsing fails
			// for any reason, the warning is logged and the original content is sent unchanged.
			content = new JSONObject(content).toString();
		} catch(Throwable e) {
			ConfiLogger.logWarn("Could not transform '" + content + "' to JSON...", e);
		}

		try {
			return jiraConnectionManager.sendRequestToAppLinkService(appLink, serviceUrl, method, content);
		} catch (Throwable e) {
			ConfiLogger.log("Send to AppLink: " + e + (StringUtils.isNotBlank(content) ? ", contents posted: " + content : ""));
			if (e instanceof JiraConnectionManager.JiraStorageException) {
				
				if (configs.isEmpty()) {
					ConfiLogger.log("No fallback connection to Jira defined...");
				} else {
					ConfiLogger.log("Found " + configs.size() + " fallback connections");
				}

				JiraConnectionManager.JiraStorageException jiraEx = (JiraConnectionManager.JiraStorageException) e;
				if (jiraEx.isUnauthorized() || jiraEx.isForbidden() || jiraEx.isBadRequest()) {
					
					if (!configs.isEmpty()) {
						ConfiLogger.log("Will retry with a web-service fallback connection...");
					}
					
					// Fallbacks reuse the caller's HTTP method and relative serviceUrl, and return
					// the raw reply text rather than one extracted field.
					for (WSConfig config : configs) {
						try {
							String result = ConfiFormsHttpClient.makeRequest(GeneralUtils.concatUrl(config.getConnectionUrl(), serviceUrl),
									content,
									config.getUsername(),
									config.getPassword(),
									config.getHost(),
									config.getDomain(),
									method,
									"Content-Type:application/json;",
									getConnectionTimeout());
							
							if (StringUtils.isNotBlank(result) && GeneralUtils.isJSON(result)) {
								return result;
							} else {
								ConfiLogger.log("Fallback connection '" + config.getId() + " " + config.getName() + "' response: " + result);
							}
						} catch(Throwable ex) {
							ConfiLogger.log("Request to Jira (sendRequestToAppLinkService) using the connection '" + config.getId() + " " + config.getName() + "' has failed..." + (StringUtils.isNotBlank(content) ? " Content posted: " + content : ""), ex);
						}
					}
				}
			}
			throw e;
		}
	}

	private int getConnectionTimeout() {
		// The setting is in seconds and converted to milliseconds, so a setting of 20 gives 20000;
		// with no settings manager the timeout is 30000 ms.
		return confiFormsSettingsManager != null ? confiFormsSettingsManager.getConnectionTimeout() * 1000 : 30000;
	}
}
