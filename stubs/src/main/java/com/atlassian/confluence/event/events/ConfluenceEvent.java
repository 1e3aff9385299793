// Stand-in for the Confluence host API: base of host events (the source is the protected field of EventObject).
package com.atlassian.confluence.event.events;

import java.util.EventObject;

public class ConfluenceEvent extends EventObject {
    public ConfluenceEvent(Object source) {
        super(source);
    }
}
