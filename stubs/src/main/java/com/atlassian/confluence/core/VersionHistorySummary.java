// Stand-in for the Confluence host API: one saved version of a content and who contributed it.
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.ConfluenceUser;
import java.util.Collection;

public class VersionHistorySummary {
    private final int version;
    private final Collection<ConfluenceUser> contributors;

    public VersionHistorySummary(int version, Collection<ConfluenceUser> contributors) {
        this.version = version;
        this.contributors = contributors;
    }

    public int getVersion() {
        return version;
    }

    public Collection<ConfluenceUser> getContributors() {
        return contributors;
    }
}
