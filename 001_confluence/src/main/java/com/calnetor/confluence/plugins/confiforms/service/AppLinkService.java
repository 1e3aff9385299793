package com.calnetor.confluence.plugins.confiforms.service;

/**
 * An application link offered in a selection list, by name, and whether it is the selected one.
 */
public class AppLinkService {
    /**
     * The name and selection cannot change after construction; instances compare by identity.
     */
    private final String name;
    private final boolean selected;

    public AppLinkService(String name, boolean selected) {
        this.name = name;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }
}
