/*
 * A checked exception that carries a cause with the IFTTT events involved; its message is the
 * cause's when one exists, and getEvent returns the first event, or null for a null or empty list.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;

import java.util.List;

public class ConfiFormsEventsAwareException extends Exception
{
    private final List<IFTTTEvent> events;

    ConfiFormsEventsAwareException(Throwable e, List<IFTTTEvent> events)
    {
        super(e);
        this.events = events;
    }

    @Override
    public String getMessage() {
        return getCause() != null ? getCause().getMessage() : super.getMessage();
    }

    public IFTTTEvent getEvent()
    {
        return this.events != null && !this.events.isEmpty() ? this.events.iterator().next() : null;
    }
}
