/*
 * Runs a GET against a configured web service and wraps the response text in a JSONResult. An
 * application-link config sends the service path through the Jira connection manager. Any other
 * config calls the connection URL directly, with credentials, headers and the given timeout.
 */
package com.calnetor.confluence.plugins.confiforms.service.db;

import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormsHttpClient;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;

import java.io.IOException;

public class WSConnector {
	
	public static JSONResult query(WSConfig config, 
			String service, 
			JiraConnectionManager jiraConnectionManager,
			ConfiFormsCacheManager confiFormsCacheManager,
			int timeout) throws IOException {

		ConfiLogger.log("Using configuration: " + config.getId() + " " + config.getName());
		if (config.isApplink()) {
			String response = jiraConnectionManager.sendRequestToAppLinkService(config.getApplinkName(), service, "GET", null);
			return new JSONResult(response);
		} else {
			try {
				// The service is appended to the connection URL as is, so a URL ending in "/api"
				// with service "/items" requests ".../api/items"; a null service requests the bare
				// URL.
				String response = ConfiFormsHttpClient.makeRequest(config.getConnectionUrl() + (service != null ? service : ""), "", config.getUsername(), config.getPassword(), config.getHost(), config.getDomain(), "GET", config.getHeaders(), timeout);
				return new JSONResult(response);
			} finally {
				if (confiFormsCacheManager != null) {
					confiFormsCacheManager.addToCache(config.getId(), String.valueOf(System.currentTimeMillis()));
				}
			}
		}
	}
}
