/*
 * Starts a migration pre-check report as a background task for administrators. execute refuses
 * non-admins with "error". Otherwise it builds a MigrationPreCheckReportTask from the injected
 * report service, transaction template, gatekeeper and bootstrap manager, together with the
 * current user and the configured base URL. It hands the task to the long-running task manager and
 * keeps the returned task id and a fresh token for the view. The setters supply these
 * collaborators and must run before execute.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest;

import com.atlassian.confluence.security.GateKeeper;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.calnetor.confluence.plugins.confiforms.action.BaseUrlAwareConfluenceActionSupport;
import com.calnetor.confluence.plugins.confiforms.integrations.migration.MigrationPreCheckReportService;
import com.calnetor.confluence.plugins.confiforms.integrations.migration.MigrationPreCheckReportTask;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

public class MigrationPreCheckReportAction extends BaseUrlAwareConfluenceActionSupport {
	
	private TransactionTemplate transactionTemplate;
	protected GateKeeper gateKeeper;
	protected MigrationPreCheckReportService migrationPreCheckReportService;
	protected BootstrapManager bootstrapManager;

	private LongRunningTaskManager longRunningTaskManager;

	private String token;

	/**
	 * Null until execute has started the task; the view reads it through getTaskId.
	 */
	private LongRunningTaskId taskId;

	private MigrationPreCheckReportTask longRunningTask;

	public String getToken() {
		return token;
	}

	public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
		this.transactionTemplate = transactionTemplate;
	}

	public void setGateKeeper(GateKeeper gateKeeper) {
		this.gateKeeper = gateKeeper;
	}

	public void setLongRunningTaskManager(LongRunningTaskManager longRunningTaskManager) {
		this.longRunningTaskManager = longRunningTaskManager;
	}

	public void setBootstrapManager(BootstrapManager bootstrapManager) {
		this.bootstrapManager = bootstrapManager;
	}

	public void setMigrationPreCheckReportService(MigrationPreCheckReportService migrationPreCheckReportService) {
		this.migrationPreCheckReportService = migrationPreCheckReportService;
	}

	public LongRunningTaskId getTaskId() {
		return taskId;
	}

	public String execute() throws Exception {
		
		if (!MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor)) {
			return "error";
		}
		
		longRunningTask = new MigrationPreCheckReportTask(migrationPreCheckReportService, transactionTemplate, gateKeeper, bootstrapManager, AuthenticatedUserThreadLocal.get(), getGlobalSettings().getBaseUrl());
		taskId = longRunningTaskManager.startLongRunningTask(AuthenticatedUserThreadLocal.get(), longRunningTask);
		// A new token is generated on each run and exposed through getToken.
		token = GeneralUtils.generateAtlToken();
		
		return SUCCESS;
	}

	/**
	 * Fixed text, returned whether or not the task has finished.
	 */
	public String getReadyHtml() {
		return "Done. See server logs.";
	}
	
	/**
	 * Lets the view reach the action's getters through an "action" property.
	 */
	public MigrationPreCheckReportAction getAction() {
		return this;
	}

	/**
	 * Null until execute has created the task.
	 */
	public ConfluenceAbstractLongRunningTask getTask() {
		return longRunningTask;
	}
}
