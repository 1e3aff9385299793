/*
 * Collects the validation output of one action in three stores that start empty and only grow
 * through the add methods, apart from clearActionErrors. hasErrors reads the action error list and
 * the field error map together, while messages never count as errors.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Action errors, field errors and messages of an action. The getters return the live collections,
 * so callers may clear them.
 */
public class ConfiValidationAwareSupport {

    private final List<String> actionErrors = new ArrayList<>();
    private final List<String> actionMessages = new ArrayList<>();
    /**
     * A LinkedHashMap keeps field names in the order their first error arrived, and each list
     * keeps that field's errors in the order they were added.
     */
    private final Map<String, List<String>> fieldErrors = new LinkedHashMap<>();

    public void addActionError(String error) {
        actionErrors.add(error);
    }

    public void addActionMessage(String message) {
        actionMessages.add(message);
    }

    public void addFieldError(String fieldName, String error) {
        // computeIfAbsent creates the list on a field's first error, so a second error for the
        // same field is appended to it rather than replacing the first.
        fieldErrors.computeIfAbsent(fieldName, name -> new ArrayList<>()).add(error);
    }

    public void clearActionErrors() {
        actionErrors.clear();
    }

    public Collection<String> getActionErrors() {
        return actionErrors;
    }

    public Collection<String> getActionMessages() {
        return actionMessages;
    }

    public Map<String, List<String>> getFieldErrors() {
        return fieldErrors;
    }

    public boolean hasActionErrors() {
        return !actionErrors.isEmpty();
    }

    public boolean hasErrors() {
        return hasActionErrors() || !fieldErrors.isEmpty();
    }
}
