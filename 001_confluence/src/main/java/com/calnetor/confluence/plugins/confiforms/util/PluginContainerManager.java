/*
 * Looks up named container beans by type, and injects dependencies into objects that already
 * exist.
 */
package com.calnetor.confluence.plugins.confiforms.util;

public interface PluginContainerManager {
    public <T> T getComponent(String componentName, Class<T> requiredType);
    public void autowireComponent(Object object);
}
