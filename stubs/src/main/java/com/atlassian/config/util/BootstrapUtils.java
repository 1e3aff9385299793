// Stand-in for the Confluence host API: the bootstrap beans, taken from the host's container.
package com.atlassian.config.util;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.spring.container.ContainerManager;
import org.springframework.context.ApplicationContext;

public class BootstrapUtils {
    public static ApplicationContext getBootstrapContext() {
        return ContainerManager.getContext();
    }

    public static Object getBootstrapManager() {
        ApplicationContext context = ContainerManager.getContext();
        return context == null ? null : context.getBean(BootstrapManager.class);
    }
}
