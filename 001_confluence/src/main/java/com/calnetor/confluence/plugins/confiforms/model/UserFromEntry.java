/*
 * Carries one user for display in entries. The constructor stores its argument as the username and
 * as the initial full name. Every other text starts null and both flags start false until the
 * setters fill them.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import java.io.Serializable;

/**
 * A user as shown in entries: name given at construction, the rest filled in by the storage
 * manager's lookup.
 */
public class UserFromEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Holds the constructor argument unchanged, whether the caller passed a name or a key.
     */
    private final String username;
    private String key;
    private String fullName;
    private String email;
    private String picture;
    private boolean exists;
    private boolean deactivated;

    public UserFromEntry(String usernameOrKey) {
        this.username = usernameOrKey;
        // The full name falls back to the constructor argument until setFullName replaces it.
        // Display code therefore gets text even when no lookup filled the user in.
        this.fullName = usernameOrKey;
    }

    public String getUsername() {
        return username;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public boolean isDeactivated() {
        return deactivated;
    }

    public void setDeactivated(boolean deactivated) {
        this.deactivated = deactivated;
    }

    @Override
    public String toString() {
        // A null username gives "" rather than "null".
        return username == null ? "" : username;
    }
}
