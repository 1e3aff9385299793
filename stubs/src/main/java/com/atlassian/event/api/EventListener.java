// Stand-in for the Confluence host API: marks a method EventPublisher calls with matching events.
package com.atlassian.event.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EventListener {}
