// Stand-in for the Confluence host API: the setup wizard's bean context; this host starts set up, so there is none.
package com.atlassian.confluence.setup;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

public class SetupContext {
    public static Object get() {
        return null;
    }

    public AutowireCapableBeanFactory getBeanFactory() {
        return null;
    }
}
