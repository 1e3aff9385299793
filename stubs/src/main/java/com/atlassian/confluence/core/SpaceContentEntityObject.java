// Stand-in for the Confluence host API: content that belongs directly to a space.
package com.atlassian.confluence.core;

import com.atlassian.confluence.spaces.Space;

public class SpaceContentEntityObject extends ContentEntityObject {
    private Space space;

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public String getSpaceKey() {
        return space == null ? null : space.getKey();
    }
}
