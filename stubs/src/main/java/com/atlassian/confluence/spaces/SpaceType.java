// Stand-in for the Confluence host API: kind of space.
package com.atlassian.confluence.spaces;

public enum SpaceType {
    GLOBAL, PERSONAL
}
