// Stand-in for the Confluence host API: an action support object bound to a space.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;

public class SpaceActionForDecorating extends ConfluenceActionSupport {
    private final Space space;

    public SpaceActionForDecorating(Space space) {
        this.space = space;
    }

    public Space getSpace() {
        return space;
    }
}
