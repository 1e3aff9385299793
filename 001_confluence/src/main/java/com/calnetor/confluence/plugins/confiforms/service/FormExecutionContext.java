/*
 * Carries three fixed flags that control how a form run behaves: whether reindexing is disabled,
 * whether debug mode is on, and whether the attachment-create permission is bypassed. Instances
 * come only from the static create factory. Equality and hashing compare all three flags, so any
 * two contexts with the same flags are interchangeable as values.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import java.util.Objects;

/**
 * <p><b>Usage</b>: The record holding context info about form execution.
 */
public class FormExecutionContext {

    private final boolean disableReindex;
    private final boolean isDebug;
    private final boolean bypassAttachmentCreatePermission;

    /**
     * Private so that callers go through create; all fields are final, so a context cannot change
     * after it is built.
     */
    private FormExecutionContext(boolean disableReindex, boolean isDebug, boolean bypassAttachmentCreatePermission) {
        this.disableReindex = disableReindex;
        this.isDebug = isDebug;
        this.bypassAttachmentCreatePermission = bypassAttachmentCreatePermission;
    }

    public static FormExecutionContext create(
            boolean disableReindex,
            boolean isDebug,
            boolean bypassAttachmentCreatePermission) {
        return new FormExecutionContext(disableReindex, isDebug, bypassAttachmentCreatePermission);
    }

    public boolean isDisableReindex() {
        return disableReindex;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public boolean isBypassAttachmentCreatePermission() {
        return bypassAttachmentCreatePermission;
    }

    @Override
    public String toString() {
        return "FormExecutionContext{" +
                "disableReindex=" + disableReindex +
                ", isDebug=" + isDebug +
                ", bypassAttachmentCreatePermission=" + bypassAttachmentCreatePermission +
                '}';
    }

    /**
     * Two contexts are equal only when all three flags match, and the exact class check means a
     * subclass instance never equals a base instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FormExecutionContext that = (FormExecutionContext) o;
        return disableReindex == that.disableReindex &&
                isDebug == that.isDebug &&
                bypassAttachmentCreatePermission == that.bypassAttachmentCreatePermission;
    }

    @Override
    public int hashCode() {
        return Objects.hash(disableReindex, isDebug, bypassAttachmentCreatePermission);
    }
}
