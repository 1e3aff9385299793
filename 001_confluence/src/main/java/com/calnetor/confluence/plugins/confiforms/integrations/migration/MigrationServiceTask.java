/*
 * Runs the app's cloud migration for one transfer ID as a long-running task inside a transaction.
 * The progress marker copies counts into the task's progress and forwards fatal errors to onError
 * with page ID 0. After startMigration returns, success is derived from whether the marker holds
 * any errors, the current count is forced up to the total, and the status carries either the
 * marker's error report or "No errors".
 */
package com.calnetor.confluence.plugins.confiforms.integrations.migration;

import com.atlassian.confluence.security.GateKeeper;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import org.codehaus.jackson.map.ObjectMapper;

public class MigrationServiceTask extends ConfluenceAbstractLongRunningTask {

    AppCloudMigrationGateway migrationGateway;
    MigrationRoutineService migrationRoutineService;
    TransactionTemplate transactionTemplate;
    GateKeeper gateKeeper;
    String transferId;

    public MigrationServiceTask(AppCloudMigrationGateway migrationGateway, MigrationRoutineService migrationRoutineService, TransactionTemplate transactionTemplate, GateKeeper gateKeeper, String transferId) {
        this.migrationGateway = migrationGateway;
        this.migrationRoutineService = migrationRoutineService;
        this.transactionTemplate = transactionTemplate;
        this.gateKeeper = gateKeeper;
        this.transferId = transferId;
    }

    @Override
    protected void runInternal() {
        progress.setPercentage(0);
        // The transfer ID is passed into the callback explicitly rather than read from the outer
        // field.
        this.transactionTemplate.execute(new ExportTransactionCallback<Void>(transferId));
    }

    private class ExportTransactionCallback<Void> implements TransactionCallback<Void> {
        private final String transferId;

        public ExportTransactionCallback(String transferId) {
            this.transferId = transferId;
        }

        @Override
        public Void doInTransaction() {
            ProgressMarker progressMarker = new ErrorAwareProgressMarker() {
                @Override
                public void onProgress(int current, int total) {
                    progress.setCurrentCount(current);
                    progress.setTotalObjects(total);
                }

                @Override
                public void onFatalError(String errorMessage) {
                    // A fatal error has no page, so it is recorded through onError under page ID
                    // 0, alongside the per-page errors.
                    onError(0, errorMessage);
                }

                @Override
                public int getTotal() {
                    return progress.getTotal();
                }
            };

            // A new ObjectMapper is created for each run; the two boolean flags are passed through
            // to startMigration unchanged.
            migrationRoutineService.startMigration(
                    transferId,
                    migrationGateway,
                    new ObjectMapper(),
                    false,
                    true,
                    progressMarker);

            // The task counts as successful only when the marker collected no errors during
            // startMigration.
            progress.setCompletedSuccessfully(!progressMarker.hasErrors());
            progress.setPercentage(100);
            // Forcing the current count to the total makes the progress display show all objects
            // processed, even if the last onProgress call reported less.
            progress.setCurrentCount(progress.getTotal());
            progress.setStatus("Finished. " + (progressMarker.hasErrors() ? "ConfiForms has failed to process these pages: " + progressMarker.getErrorReport() : "No errors"));

            return null;
        }
    }

    @Override
    public String getName() {
        return "ConfiForms cloud migration task";
    }

}
