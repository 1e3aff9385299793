// Stand-in for the Confluence host API: a web item condition checked against a WebInterfaceContext.
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.plugin.web.Condition;
import java.util.Map;

public abstract class BaseConfluenceCondition implements Condition {
    public void init(Map<String, String> params) {
    }

    /**
     * The context map is ignored here; the host builds the WebInterfaceContext from it.
     */
    public boolean shouldDisplay(Map<String, Object> context) {
        return shouldDisplay(new WebInterfaceContext());
    }

    protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
