/*
 * Shows the migration assistant with the active migrations alongside the page's form names.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest.tools;

import com.calnetor.confluence.plugins.confiforms.integrations.migration.ActiveMigration;
import com.calnetor.confluence.plugins.confiforms.integrations.migration.MigrationRoutineService;

import java.util.LinkedHashSet;
import java.util.Set;

@SuppressWarnings("serial")
public class MigrationAssistantCloudAction extends CommonToolsFormAction {

	/**
	 * Insertion-ordered set filled on each execute, so the view sees migrations in the order the
	 * static collection yields them.
	 */
	private final Set<ActiveMigration> activeMigrations = new LinkedHashSet<ActiveMigration>();

	public Set<ActiveMigration> getActiveMigrations() {
		return activeMigrations;
	}

	@Override
	public String execute() throws Exception {
		// The shared static collection is copied into this action before the inherited form-name
		// scan runs.
		activeMigrations.addAll(MigrationRoutineService.activeMigrations);
		return super.execute();
	}
}
