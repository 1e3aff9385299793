// Stand-in for the Confluence host API: imports a host service (a bean of the host's container).
package com.atlassian.plugins.osgi.javaconfig;

import com.atlassian.spring.container.ContainerManager;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

public class OsgiServices {
    public static <T> T importOsgiService(Class<T> type, ImportOptions options) {
        if (!ContainerManager.isContainerSetup()) {
            throw new IllegalStateException("No service container for " + type.getName());
        }
        try {
            return ContainerManager.getContext().getBean(type);
        } catch (NoSuchBeanDefinitionException e) {
            if (options.isOptional()) {
                return null;
            }
            throw e;
        }
    }
}
