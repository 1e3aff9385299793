// Stand-in for the Confluence host API: kinds of migrated containers.
package com.atlassian.migration.app;

public enum ContainerType { ConfluenceSpace }
