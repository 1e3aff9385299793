/*
 * Common contract for actions that run through one no-argument execute call.
 */
package com.calnetor.confluence.plugins.confiforms.service.ifttactions;

public interface IFTTTAction {
    void execute();
}
