// Stand-in for the Confluence host API: data scopes a cloud-migration listener asks for.
package com.atlassian.migration.app;

public enum AccessScope { APP_DATA_OTHER, PRODUCT_DATA_OTHER, MIGRATION_TRACING_IDENTITY, MIGRATION_TRACING_PRODUCT }
