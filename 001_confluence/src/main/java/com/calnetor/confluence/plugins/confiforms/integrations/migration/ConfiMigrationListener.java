/*
 * Runs this app's part of a cloud migration when the migration gateway starts it, then reports
 * progress to a remote ConfiForms server. onStartAppMigration logs the migration details and runs
 * ExportTransactionCallback inside the SAL transaction template. That callback builds a progress
 * marker that posts each progress step and any fatal error to the server, and records page errors
 * in memory. It then hands the marker to MigrationRoutineService.startMigration. When the routine
 * returns, the listener logs the failed page ids and posts a final report carrying the error text
 * and the last reported page total. Every request uses the API token from the settings manager as
 * an Auth-Token header.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.migration;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormsHttpClient;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class ConfiMigrationListener implements DiscoverableListener {

    private final TransactionTemplate transactionTemplate;
    private final MigrationRoutineService migrationRoutineService;
    private final ConfiFormsSettingsManager confiFormsSettingsManager;

    /**
     * One shared Jackson mapper, used both to log the migration details and by the migration
     * routine, which receives it as an argument.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    public ConfiMigrationListener(
            MigrationRoutineService migrationRoutineService,
            @ComponentImport TransactionTemplate transactionTemplate,
            ConfiFormsSettingsManager confiFormsSettingsManager
    ) {
        this.migrationRoutineService = migrationRoutineService;
        this.transactionTemplate = transactionTemplate;
        this.confiFormsSettingsManager = confiFormsSettingsManager;
        ConfiLogger.log("ConfiForms cloud migration listener has been successfully registered with migration gateway (CCMA)");
    }


    /**
     * Failures in the progress report are caught and only logged. An IOException from serialising
     * the migration details ends the method before any export runs. Runtime exceptions from the
     * transaction pass to the caller.
     */
    @Override
    public void onStartAppMigration(AppCloudMigrationGateway migrationGateway, String transferId, MigrationDetailsV1 migrationDetails) {
        ConfiLogger.logInfo("Migration started (transferId = " + transferId + ")");

        try {
            ConfiLogger.logInfo("Migration context summary: "+this.objectMapper.writeValueAsString(migrationDetails));

            // The whole export runs inside one transaction, and the marker it returns holds the
            // collected page errors and the total.
            ProgressMarker progressMarker = this.transactionTemplate.execute(new ExportTransactionCallback(migrationGateway, transferId));
            ConfiLogger.logInfo("Migration done (transferId = " + transferId + ") " + (progressMarker.hasErrors()
                    ? "With errors: ConfiForms failed to process the following pages (IDs): " + StringUtils.join(progressMarker.getErrorPageIds().keySet(), ", ")  + ". Most probably - ConfiForms app user has insufficient permissions (no page view/edit access)"
                    : ""));

            //send progress report manually to confiforms server
            try {
                String apiKey = this.confiFormsSettingsManager.getApiToken();

                boolean hasErrors = progressMarker.hasErrors();
                // The final report URL carries the error flag and the total, e.g.
                // "/rest/api/v1/progress-report/T1?hasErrors=true&totalPages=12". The total is 0
                // if onProgress was never called.
                String uploadUrl = this.confiFormsSettingsManager.getConfiFormsServer() + "/rest/api/v1/progress-report/" + transferId + "?hasErrors=" + hasErrors + "&totalPages=" + progressMarker.getTotal();
                // With no errors the body is an empty string. Otherwise it is the marker's
                // semicolon-joined error report.
                String response = ConfiFormsHttpClient.makeRequest(uploadUrl,
                        hasErrors ? progressMarker.getErrorReport() : "",
                        "POST",
                        "Auth-Token:" + apiKey);
                ConfiLogger.log("Progress report response: " + response);
            } catch (Throwable t) {
                ConfiLogger.log("Reporting migration progress for "+transferId+" has failed", t);
            }

        } catch (IOException e) {
            ConfiLogger.log("Failed to output migration context summary", e);
        }
    }

    private class ExportTransactionCallback implements TransactionCallback<ProgressMarker> {
        private final String transferId;
        private final AppCloudMigrationGateway migrationGateway;

        public ExportTransactionCallback(AppCloudMigrationGateway migrationGateway, String transferId) {
            this.migrationGateway = migrationGateway;
            this.transferId = transferId;
        }

        /**
         * The API token is read once per migration and reused by every progress request, so a
         * token changed mid-run is not picked up.
         */
        @Override
        public ErrorAwareProgressMarker doInTransaction() {
            final String apiToken = confiFormsSettingsManager.getApiToken();

            ErrorAwareProgressMarker progressMarker = new ErrorAwareProgressMarker() {
                // Holds the last total passed to onProgress. It starts at 0.
                private int total;

                @Override
                public int getTotal() {
                    return this.total;
                }

                @Override
                public void onProgress(int current, int total) {
                    try {
                        // Each step becomes a GET to a path such as
                        // "/rest/api/v1/progress/T1/3/10" for step 3 of 10.
                        String uploadUrl = confiFormsSettingsManager.getConfiFormsServer() + "/rest/api/v1/progress/"+transferId+"/"+current+"/"+total;
                        String response = ConfiFormsHttpClient.makeRequest(uploadUrl, null, "GET", "Auth-Token:" + apiToken);
                        ConfiLogger.log("Progress report response: " + response);
                    } catch (Throwable t) {
                        ConfiLogger.log("Reporting migration progress for "+transferId+" has failed", t);
                    }
                    // Set after the request whatever its outcome, so the final report still has
                    // the total when the server can't be reached.
                    this.total = total;
                }

                // A fatal error is only posted as JSON with fatal=true. It is not added to the
                // error map, so hasErrors stays false unless page errors were also recorded.
                @Override
                public void onFatalError(String errorMessage) {
                    try {
                        String uploadUrl = confiFormsSettingsManager.getConfiFormsServer() + "/rest/api/v1/progress-report/"+transferId+"?fatal=true";
                        String response = ConfiFormsHttpClient.makeRequest(uploadUrl, new JSONObject().put("fatalError", errorMessage).toString(), "POST", "Auth-Token:" + apiToken);
                        ConfiLogger.log("Progress report response (fatal error): "+response);
                    } catch (Throwable t) {
                        ConfiLogger.log("Reporting migration progress for "+transferId+" has failed", t);
                    }
                }
            };
            ConfiLogger.logInfo("About to start migration process for transferId = " + transferId);
            // Progress, page errors and fatal errors come back through the marker passed here. The
            // marker is returned to the listener once this call ends.
            migrationRoutineService.startMigration(transferId, migrationGateway, objectMapper, true, true, progressMarker);
            return progressMarker;
        }
    }

    @Override
    public String getCloudAppKey() {
        // The same key is returned for the server and the cloud app, which is how the gateway
        // matches the two.
        return "com.calnetor.confluence.plugins.confiforms";
    }

    @Override
    public String getServerAppKey() {
        return "com.calnetor.confluence.plugins.confiforms";
    }

    @Override
    public Set<AccessScope> getDataAccessScopes() {
        // The scopes go into a new mutable HashSet on each call.
        return Stream.of(
                AccessScope.APP_DATA_OTHER,
                AccessScope.PRODUCT_DATA_OTHER,
                AccessScope.MIGRATION_TRACING_IDENTITY,
                AccessScope.MIGRATION_TRACING_PRODUCT
        ).collect(Collectors.toCollection(HashSet::new));
    }

}
