/*
 * Migrates the ConfiForms data of the current page to a cloud instance through
 * MigrationRoutineService, for administrators only. execute runs the migration for this single
 * page with a progress marker, then looks up the matching cloud page id for the transfer. It
 * reports the outcome as a message in readyHtml and always returns SUCCESS. The migration service
 * must be injected through its setter before execute runs.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest.tools;

import com.atlassian.xwork.ParameterSafe;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.integrations.migration.ErrorAwareProgressMarker;
import com.calnetor.confluence.plugins.confiforms.integrations.migration.MigrationRoutineService;
import com.calnetor.confluence.plugins.confiforms.integrations.migration.ProgressMarker;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import java.util.Collections;

import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings("serial")
public class MigratePageAction extends BaseAction {
	/**
	 * Message shown to the user, set on every path through execute.
	 */
	private String readyHtml;
	/**
	 * Transfer id bound from the request, used both to start the migration and to find the cloud
	 * page afterwards.
	 */
	private String transferId;
	private MigrationRoutineService migrationRoutineService;

	public void setMigrationRoutineService(MigrationRoutineService migrationRoutineService) {
		this.migrationRoutineService = migrationRoutineService;
	}

	public String getReadyHtml() {
		return readyHtml;
	}

	@ParameterSafe
	public void setTransferId(String transferId) {
		this.transferId = transferId;
	}

	@Override
	public String execute() throws Exception {
		if (MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor)) {
			// Progress and fatal-error callbacks do nothing here; the outcome is read from
			// hasErrors after the migration has run.
			ProgressMarker progressMarker = new ErrorAwareProgressMarker() {
				@Override
				public void onProgress(int current, int total) {
				}

				@Override
				public void onFatalError(String errorMessage) {
				}

				@Override
				public int getTotal() {
					// One, because exactly one page is migrated.
					return 1;
				}
			};
			// Migrates only the current page, passing an empty set as the last argument.
			migrationRoutineService.startMigration(transferId, MigrationRoutineService.getActiveMigrationGateway(), new ObjectMapper(), false, false,
					Collections.singletonList(getPage()), progressMarker, Collections.emptySet());
			// Looked up after the migration, so both the success and the error message can name
			// the target page.
			String cloudPageId = migrationRoutineService.lookupCloudPageId(transferId, MigrationRoutineService.getActiveMigrationGateway(), getPage().getId());
			if (progressMarker.hasErrors()) {
				readyHtml = "There was an error migrating ConfiForms data to page with id = " + cloudPageId
						+ " (on your Confluence cloud instance). Most probably ConfiForms (app user) has no access to this page";
			} else {
				readyHtml = "ConfiForms forms data has been migrated to page with id = " + cloudPageId + " (on your Confluence cloud instance)";
			}
		} else {
			readyHtml = "This task could be performed by administrators only";
		}
		return SUCCESS;
	}
}
