/*
 * Action implementation whose execute call performs no work when invoked.
 */
package com.calnetor.confluence.plugins.confiforms.service.ifttactions;

public class IFTTTSendEmail implements IFTTTAction{
    @Override
    public void execute() {
    }
}
