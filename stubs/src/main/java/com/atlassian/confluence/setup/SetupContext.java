// Stand-in for the Confluence host API: the host's bean factory for autowiring objects it did not create.
package com.atlassian.confluence.setup;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

public class SetupContext {
    private static volatile SetupContext current;
    private final AutowireCapableBeanFactory beanFactory;

    public SetupContext(AutowireCapableBeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    public static Object get() {
        return current;
    }

    public static void set(SetupContext context) {
        current = context;
    }

    public AutowireCapableBeanFactory getBeanFactory() {
        return beanFactory;
    }
}
