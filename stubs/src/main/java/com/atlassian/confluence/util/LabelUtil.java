// Stand-in for the Confluence host API: adds a label by name (lower case; "my:" makes it the current user's).
package com.atlassian.confluence.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

public class LabelUtil {
    public static void addLabel(String labelName, LabelManager labelManager, ContentEntityObject content) {
        String name = labelName.trim().toLowerCase();
        labelManager.addLabel(content, name.startsWith("my:")
                ? new Label(name.substring(3), AuthenticatedUserThreadLocal.getUsername()) : new Label(name));
    }
}
