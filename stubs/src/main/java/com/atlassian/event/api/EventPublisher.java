// Stand-in for the Confluence host API: hands each published event to the registered listeners' matching @EventListener methods.
package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.slf4j.LoggerFactory;

public class EventPublisher {
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    /**
     * Any object is registered here, even one with no listener methods, which atlassian-event's
     * publisher rejects with an IllegalArgumentException.
     */
    public void register(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        LoggerFactory.getLogger(EventPublisher.class).error("Listener " + method + " failed", e instanceof InvocationTargetException ? e.getCause() : e);
                    }
                }
            }
        }
    }
}
