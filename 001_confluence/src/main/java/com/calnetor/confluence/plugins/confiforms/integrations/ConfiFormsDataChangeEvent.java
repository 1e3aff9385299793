/*
 * Carries a ConfiForms entry change as a Confluence event: the entry data map becomes the event
 * source, and the form name, page id and event type string are held alongside it. toString shows
 * only the event type and the source.
 */
package com.calnetor.confluence.plugins.confiforms.integrations;

import com.atlassian.confluence.event.events.ConfluenceEvent;

import java.util.Map;
import java.util.StringJoiner;

public class ConfiFormsDataChangeEvent extends ConfluenceEvent {

  private final String formName;
  private final long pageId;
  private final String eventType;

  public ConfiFormsDataChangeEvent(String formName, long pageId, String eventType, Map<String, String> entryData) {
    super(entryData);
    this.formName = formName;
    this.pageId = pageId;
    this.eventType = eventType;
  }

  public String getFormName() {
    return formName;
  }

  public long getPageId() {
    return pageId;
  }

  public String getEventType() {
    return eventType;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", ConfiFormsDataChangeEvent.class.getSimpleName() + "[", "]")
        .add("eventType='" + eventType + "'")
        .add("source=" + source)
        .toString();
  }
}
