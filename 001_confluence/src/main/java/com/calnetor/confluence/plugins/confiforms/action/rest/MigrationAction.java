/*
 * Starts a data migration for a given transfer id as a Confluence long-running task and exposes
 * the task id and a generated token to the view. `execute` builds a `MigrationServiceTask` from
 * the active migration gateway, the injected routine service, the transaction template, the gate
 * keeper and the transfer id, and then hands it to the task manager. The setters for these
 * collaborators must have run before `execute`. No work is started unless a transfer id is present
 * and the user has administrative access.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest;

import com.atlassian.confluence.security.GateKeeper;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.calnetor.confluence.plugins.confiforms.action.BaseUrlAwareConfluenceActionSupport;
import com.calnetor.confluence.plugins.confiforms.integrations.migration.MigrationRoutineService;
import com.calnetor.confluence.plugins.confiforms.integrations.migration.MigrationServiceTask;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import org.apache.commons.lang.StringUtils;

public class MigrationAction extends BaseUrlAwareConfluenceActionSupport {

	private MigrationRoutineService migrationRoutineService;
	
	private TransactionTemplate transactionTemplate;
	
	protected GateKeeper gateKeeper;
	
	private LongRunningTaskManager longRunningTaskManager;
	
	private String transferId;
	
	private String token;
	
	private LongRunningTaskId taskId;

	private MigrationServiceTask longRunningTask;

	public String getToken() {
		return token;
	}

	public LongRunningTaskId getTaskId() {
		return taskId;
	}

	public void setTransferId(String transferId) {
		this.transferId = transferId;
	}
	
	public void setMigrationRoutineService(MigrationRoutineService migrationRoutineService) {
		this.migrationRoutineService = migrationRoutineService;
	}

	public void setLongRunningTaskManager(LongRunningTaskManager longRunningTaskManager) {
		this.longRunningTaskManager = longRunningTaskManager;
	}
	
	public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
		this.transactionTemplate = transactionTemplate;
	}

	public void setGateKeeper(GateKeeper gateKeeper) {
		this.gateKeeper = gateKeeper;
	}

	public String execute() throws Exception {
		// Both conditions must hold. A blank transfer id or a user without administrative access
		// returns `error`, and `taskId` and `token` stay null.
		if (StringUtils.isNotBlank(transferId) && MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor)) {
			this.longRunningTask = new MigrationServiceTask(MigrationRoutineService.getActiveMigrationGateway(),
					this.migrationRoutineService, transactionTemplate, gateKeeper,
					transferId);
	    	// The task is started for the user bound to the current thread. The returned id lets
	    	// the view follow its progress.
	    	this.taskId = longRunningTaskManager.startLongRunningTask(AuthenticatedUserThreadLocal.get(), longRunningTask);
	    	// A new token is generated only after the task has been started.
	    	this.token = GeneralUtils.generateAtlToken();
	    	
	    	return "success";
		}
    	return "error";		
	}
		
	
	/**
	 * This fixed text is returned whether or not `execute` started a task.
	 */
	public String getReadyHtml() {

		return "Done. See server logs.";

	}

}
