// Stand-in for the Confluence host API: how a content save is done (notifications, last modifier, events).
package com.atlassian.confluence.core;

public class DefaultSaveContext {
    private final boolean updateLastModifier;

    /**
     * Only updateLastModifier is kept; Confluence also honours the other two flags.
     */
    public DefaultSaveContext(boolean suppressNotifications, boolean updateLastModifier, boolean suppressEvents) {
        this.updateLastModifier = updateLastModifier;
    }

    public boolean isUpdateLastModifier() {
        return updateLastModifier;
    }
}
