// Stand-in for the Confluence host API: whether a space is current or archived.
package com.atlassian.confluence.spaces;

public enum SpaceStatus {
    CURRENT, ARCHIVED
}
