// Stand-in for the Confluence host API: a container (e.g. a space) in a cloud migration.
package com.atlassian.migration.app;

public class ContainerV1 {
}
