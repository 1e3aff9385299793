/*
 * Hands the JsonReplaceHelperDecider bean from the Spring context to the static
 * StaticJsonReplaceHelperDecider holder when the context is supplied, so code without bean access
 * can use it.
 */
package com.ixnolin.tools.mask.starter.configuration;

import com.ixnolin.tools.mask.starter.replace.JsonReplaceHelperDecider;
import com.ixnolin.tools.mask.starter.replace.StaticJsonReplaceHelperDecider;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;

@Configuration
public class StaticBeanConfiguration implements ApplicationContextAware {

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // getBean fails if the context has no single bean of this type, which stops context
        // startup.
        StaticJsonReplaceHelperDecider.init(applicationContext.getBean(JsonReplaceHelperDecider.class));

    }
}
