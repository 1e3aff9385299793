// Stand-in for the Confluence host API: the host's bean container (a Spring context the runner sets).
package com.atlassian.spring.container;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

public class ContainerManager {
    private static volatile ApplicationContext context;

    public static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static ApplicationContext getContext() {
        return context;
    }

    public static boolean isContainerSetup() {
        return context != null;
    }

    public static void autowireComponent(Object component) {
        context.getAutowireCapableBeanFactory().autowireBeanProperties(component, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
    }
}
