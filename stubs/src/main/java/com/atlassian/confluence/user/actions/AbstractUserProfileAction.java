// Stand-in for the Confluence host API: base of user-profile actions (user services come from ConfluenceActionSupport).
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public abstract class AbstractUserProfileAction extends ConfluenceActionSupport {
}
