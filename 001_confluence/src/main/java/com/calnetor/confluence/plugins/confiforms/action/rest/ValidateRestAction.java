package com.calnetor.confluence.plugins.confiforms.action.rest;

/**
 * Validate-only variant of {@link SaveOrUpdateAction}.
 */
public class ValidateRestAction extends SaveOrUpdateAction {
    /**
     * Forces validate-only mode; everything else is inherited from SaveOrUpdateAction.
     */
    @Override
    protected boolean getValidateOnly() {
        return true;
    }
}
