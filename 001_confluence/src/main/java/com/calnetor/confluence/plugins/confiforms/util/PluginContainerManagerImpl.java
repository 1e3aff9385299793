/*
 * Spring component that serves bean lookups and autowiring from the ApplicationContext it is built
 * with. The constructor stores the instance in a static field, so code outside Spring can reach it
 * through getInstance. That field is null until the first instance is built, and the last instance
 * built replaces it.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component("pluginContainerManager")
public class PluginContainerManagerImpl implements PluginContainerManager {

    private static PluginContainerManager instance;

    private ApplicationContext applicationContext;

    public PluginContainerManagerImpl(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        instance = this;
    }

    @Override
    public <T> T getComponent(String componentName, Class<T> requiredType) {
        return applicationContext.getBean(componentName, requiredType);
    }

    @Override
    public void autowireComponent(Object object) {
        applicationContext.getAutowireCapableBeanFactory().autowireBean(object);
    }

    public static PluginContainerManager getInstance() {
        return instance;
    }
}
