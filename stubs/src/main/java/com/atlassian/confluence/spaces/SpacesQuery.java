// Stand-in for the Confluence host API: a filter over spaces (type, status, sort).
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.user.ConfluenceUser;

public class SpacesQuery {
    private SpaceType spaceType;
    private SpaceStatus spaceStatus;
    private String sortBy;

    public static Builder newQuery() {
        return new Builder();
    }

    public SpaceType getSpaceType() {
        return spaceType;
    }

    public SpaceStatus getSpaceStatus() {
        return spaceStatus;
    }

    public String getSortBy() {
        return sortBy;
    }

    public static class Builder {
        private final SpacesQuery query = new SpacesQuery();

        public Builder withSpaceType(SpaceType spaceType) {
            query.spaceType = spaceType;
            return this;
        }

        public Builder withSpaceStatus(SpaceStatus spaceStatus) {
            query.spaceStatus = spaceStatus;
            return this;
        }

        /**
         * The user is ignored here, so no space is hidden; Confluence limits results to spaces
         * that user can view.
         */
        public Builder forUser(ConfluenceUser user) {
            return this;
        }

        public Builder sortBy(String sortBy) {
            query.sortBy = sortBy;
            return this;
        }

        public SpacesQuery build() {
            return query;
        }
    }
}
