// Stand-in for the Confluence host API: a cloud-migration listener the host finds among the plug-in's services.
package com.atlassian.migration.app.listener;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import java.util.Set;

public interface DiscoverableListener {
    String getCloudAppKey();

    String getServerAppKey();

    Set<AccessScope> getDataAccessScopes();

    void onStartAppMigration(AppCloudMigrationGateway gateway, String transferId, MigrationDetailsV1 details);
}
