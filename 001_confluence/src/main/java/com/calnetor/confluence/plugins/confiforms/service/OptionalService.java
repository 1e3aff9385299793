/*
 * Each subclass names a service type, and the constructor opens a ServiceTracker for that type in
 * the bundle that contains the concrete subclass. getService returns the currently tracked
 * instance or null. When Spring disposes the bean, destroy closes the tracker.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.google.common.base.Preconditions;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;
import org.springframework.beans.factory.DisposableBean;

/**
 * Tracks an OSGi service of the given type that may or may not be present.
 */
public abstract class OptionalService<T> implements DisposableBean {

    private final Class<T> type;
    private final ServiceTracker tracker;

    public OptionalService(Class<T> type) {
        this.type = Preconditions.checkNotNull(type, "type");
        BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
        tracker = new ServiceTracker(bundleContext, type.getName(), null);
        tracker.open();
    }

    protected final T getService() {
        // type.cast keeps the generic return type checked, and a null from the tracker passes
        // through as null.
        return type.cast(tracker.getService());
    }

    @Override
    public final void destroy() {
        tracker.close();
    }
}
